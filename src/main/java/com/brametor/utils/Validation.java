package com.brametor.utils;

public class Validation {

    /**
     * True when the text is a whole number that fits an int; false for null, empty or other text.
     */
    public static boolean isInteger(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
