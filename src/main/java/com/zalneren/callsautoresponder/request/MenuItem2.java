package com.zalneren.callsautoresponder.request;

/**
 * One web menu item of the remote menu file.
 */
public class MenuItem2 {
    /**
     * Gson maps by name, so field names must match the JSON keys.
     */
    public String name;
    public String icon;
    public String image;
    public String categoryId;
    public String link;
}
