package com.zalneren.callsautoresponder.request;

import java.util.List;

/**
 * The remote menu file: web menu items and in-app products, read by Gson.
 */
public class ProductCatalog {
    /**
     * Gson leaves a list null when its key is absent from the JSON.
     */
    public List<MenuItem2> menus;
    public List<InAppItem> inAppItems;
}
