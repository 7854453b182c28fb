/*
 * Couples an int image with a tag string; the tags come in on and off pairs for four toggles, cc,
 * pc, dv and fav.
 */
package com.brametor.domain;

public class ReplayPlaybarItem {

    public static final String TAG_CC_ON = "cc-on";
    public static final String TAG_CC_OFF = "cc-off";
    public static final String TAG_PC_ON = "pc-on";
    public static final String TAG_PC_OFF = "pc-off";
    public static final String TAG_DV_ON = "dv-on";
    public static final String TAG_DV_OFF = "dv-off";
    public static final String TAG_FAV_ON = "fav-on";
    public static final String TAG_FAV_OFF = "fav-off";

    public int image;
    public String tag;

    public ReplayPlaybarItem(int image, String tag) {
        this.image = image;
        this.tag = tag;
    }
}
