/*
 * Holds a name, two string values and an int drawable, assigned once in the constructor and left
 * public for direct reads.
 */
package com.brametor.domain;

public class ItemAccount {

    public String name;
    public String value;
    public String value2;
    public int drawable;

    public ItemAccount(String name, String value, String value2, int drawable) {
        this.name = name;
        this.value = value;
        this.value2 = value2;
        this.drawable = drawable;
    }
}
