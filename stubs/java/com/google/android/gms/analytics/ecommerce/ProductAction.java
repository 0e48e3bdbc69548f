// Stand-in for Google Analytics' ecommerce ProductAction: names the action ("purchase") a hit reports.
package com.google.android.gms.analytics.ecommerce;

public class ProductAction {

    public static final String ACTION_PURCHASE = "purchase";

    private final String action;

    public ProductAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
