package com.zalneren.callsautoresponder.request;

/**
 * One in-app product of the remote menu file.
 */
public class InAppItem {
    /**
     * Gson maps by name, so field names must match the JSON keys.
     */
    public String appFeature;
    public String name;
    public String subname;
    public String categoryId;
    public String icon;
    public String sku;
}
