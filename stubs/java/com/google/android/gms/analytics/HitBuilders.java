// Stand-in for Google Analytics' HitBuilders: each builder collects the values set on it into a plain map
// (Measurement Protocol parameter names: t, ec, ea, pa, pr1nm, pr1pr...).
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HitBuilders {

    @SuppressWarnings("rawtypes")
    public static class HitBuilder<T extends HitBuilder> {

        private final Map<String, String> values = new HashMap<>();
        private final List<Product> products = new ArrayList<>();
        private ProductAction productAction;

        protected HitBuilder() {
        }

        @SuppressWarnings("unchecked")
        protected final T set(String name, String value) {
            values.put(name, value);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T addProduct(Product product) {
            products.add(product);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setProductAction(ProductAction action) {
            this.productAction = action;
            return (T) this;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>(values);
            if (productAction != null) {
                hit.put("pa", productAction.getAction());
            }
            for (int i = 0; i < products.size(); i++) {
                Product product = products.get(i);
                String prefix = "pr" + (i + 1);
                if (product.getName() != null) {
                    hit.put(prefix + "nm", product.getName());
                }
                if (product.getPrice() != null) {
                    hit.put(prefix + "pr", String.valueOf(product.getPrice()));
                }
            }
            return hit;
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {

        public ScreenViewBuilder() {
            set("t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {

        public EventBuilder() {
            set("t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("ea", action);
        }
    }
}
