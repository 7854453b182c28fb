package com.brametor.domain;

/**
 * All fields are public and mutable, so a row's value can be refreshed in place.
 */
public class ItemSettings {

    public String name;
    public String value;
    public int drawable;

    public ItemSettings(String name, String value, int drawable) {
        this.name = name;
        this.value = value;
        this.drawable = drawable;
    }
}
