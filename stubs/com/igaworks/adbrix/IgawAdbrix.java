// Stand-in for IGAWorks' IgawAdbrix: keeps every commerce event the app reports.
package com.igaworks.adbrix;

import android.content.Context;

import com.igaworks.commerce.IgawCommerce;
import com.igaworks.commerce.IgawCommerceProductCategoryModel;
import com.igaworks.commerce.IgawCommerceProductModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IgawAdbrix {

    /** Every commerce event reported, in order. */
    public static final List<Event> events = new CopyOnWriteArrayList<Event>();

    /** One reported event: its name (the Commerce method's) and the values it carried. */
    public static class Event {
        public final String name;
        /** The user id (login), deep link (deeplinkOpen) or order id (purchaseBulk, refundBulk). */
        public String id;
        public IgawCommerceProductCategoryModel category;
        public List<IgawCommerceProductModel> products = Collections.emptyList();
        public IgawCommerce.IgawSharingChannel channel;
        public IgawCommerce.IgawPaymentMethod paymentMethod;
        public Double discount;
        /** The delivery charge (purchaseBulk) or the penalty charge (refundBulk). */
        public Double charge;

        Event(String name) {
            this.name = name;
        }
    }

    private static Event record(String name, String id, IgawCommerceProductModel product) {
        Event event = new Event(name);
        event.id = id;
        if (product != null) {
            event.products = Collections.singletonList(product);
        }
        events.add(event);
        return event;
    }

    public static class Commerce {

        public static void login(Context context, String userId) {
            record("login", userId, null);
        }

        public static void deeplinkOpen(Context context, String deeplink) {
            record("deeplinkOpen", deeplink, null);
        }

        public static void categoryView(Context context, IgawCommerceProductCategoryModel category) {
            Event event = new Event("categoryView");
            event.category = category;
            events.add(event);
        }

        public static void productView(Context context, IgawCommerceProductModel product) {
            record("productView", null, product);
        }

        public static void addToCart(Context context, IgawCommerceProductModel product) {
            record("addToCart", null, product);
        }

        public static void addToWishList(Context context, IgawCommerceProductModel product) {
            record("addToWishList", null, product);
        }

        public static void share(Context context, IgawCommerce.IgawSharingChannel channel, IgawCommerceProductModel product) {
            Event event = new Event("share");
            event.channel = channel;
            event.products = Collections.singletonList(product);
            events.add(event);
        }

        public static void purchaseBulk(Context context, String orderId, List<IgawCommerceProductModel> products, Double discount, Double deliveryCharge, IgawCommerce.IgawPaymentMethod paymentMethod) {
            Event event = new Event("purchaseBulk");
            event.id = orderId;
            event.products = new ArrayList<IgawCommerceProductModel>(products);
            event.discount = discount;
            event.charge = deliveryCharge;
            event.paymentMethod = paymentMethod;
            events.add(event);
        }

        public static void refundBulk(Context context, String orderId, List<IgawCommerceProductModel> products, Double penaltyCharge) {
            Event event = new Event("refundBulk");
            event.id = orderId;
            event.products = new ArrayList<IgawCommerceProductModel>(products);
            event.charge = penaltyCharge;
            events.add(event);
        }
    }
}
