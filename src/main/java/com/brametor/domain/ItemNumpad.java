/*
 * Pairs a key label with its Android Drawable icon, both public and set by the constructor.
 */
package com.brametor.domain;

import android.graphics.drawable.Drawable;

public class ItemNumpad {

    public String name;
    public Drawable icon;

    public ItemNumpad(String name, Drawable icon) {
        this.name = name;
        this.icon = icon;
    }
}
