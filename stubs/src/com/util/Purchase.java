// Stand-in for the Play in-app billing helper's purchase: the product id it is for (the stand-in never makes one).
package com.util;

public class Purchase {
    private String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
