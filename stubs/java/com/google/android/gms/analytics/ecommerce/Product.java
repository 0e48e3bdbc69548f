// Stand-in for Google Analytics' ecommerce Product: holds the name and price a hit reports.
package com.google.android.gms.analytics.ecommerce;

public class Product {

    private String name;
    private Double price;

    public Product() {
    }

    public Product setName(String name) {
        this.name = name;
        return this;
    }

    public Product setPrice(double price) {
        this.price = price;
        return this;
    }

    public String getName() {
        return name;
    }

    /** The price set, or null when none was. */
    public Double getPrice() {
        return price;
    }
}
