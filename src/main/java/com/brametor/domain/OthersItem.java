package com.brametor.domain;

/**
 * A help page: its name in the list and the address of its full-size image.
 */
public class OthersItem {

    public int id;
    public String name;
    public String image;

    public OthersItem(int id, String name, String image) {
        this.id = id;
        this.name = name;
        this.image = image;
    }
}
