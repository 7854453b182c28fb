/*
 * Mutable static fields shared app-wide, readable and writable from anywhere.
 */
package com.brametor.utils;

public class GlobalVariables {

    /**
     * Starts at -1 until some code assigns a program id.
     */
    public static long selectedProgramId = -1;

    public static boolean fromPCDialogOnTouch = false;

    /**
     * Null until some code assigns it.
     */
    public static String selectedPvrItemId;
}
