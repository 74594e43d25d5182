// Stand-in for IGAWorks' IgawCommerceProductModel: keeps the product values the app sets.
package com.igaworks.commerce;

public class IgawCommerceProductModel {

    public String productID;
    public String productName;
    public double price;
    public double discount;
    public int quantity;
    public IgawCommerce.Currency currency;
    public IgawCommerceProductCategoryModel category;

    public IgawCommerceProductModel setProductID(String productID) {
        this.productID = productID;
        return this;
    }

    public IgawCommerceProductModel setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    public IgawCommerceProductModel setPrice(double price) {
        this.price = price;
        return this;
    }

    public IgawCommerceProductModel setDiscount(double discount) {
        this.discount = discount;
        return this;
    }

    public IgawCommerceProductModel setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public IgawCommerceProductModel setCurrency(IgawCommerce.Currency currency) {
        this.currency = currency;
        return this;
    }

    public IgawCommerceProductModel setCategory(IgawCommerceProductCategoryModel category) {
        this.category = category;
        return this;
    }
}
