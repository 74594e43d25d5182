// Stand-in for IGAWorks' IgawCommerceProductCategoryModel: keeps the category names, top level first.
package com.igaworks.commerce;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class IgawCommerceProductCategoryModel {

    public final List<String> categories;

    private IgawCommerceProductCategoryModel(String[] categories) {
        this.categories = Collections.unmodifiableList(Arrays.asList(categories.clone()));
    }

    public static IgawCommerceProductCategoryModel create(String... categories) {
        return new IgawCommerceProductCategoryModel(categories);
    }
}
