/*
 * Holds a VOD category's package id, name and description; the no-arg constructor leaves pkgId at
 * 0 and the strings null.
 */
package com.brametor.domain;

public class VodCategory {

    public int pkgId;
    public String name;
    public String description;

    public VodCategory() {
    }

    public VodCategory(int pkgId, String name, String description) {
        this.pkgId = pkgId;
        this.name = name;
        this.description = description;
    }

    @Override
    public String toString() {
        return "VodCategory{" +
                "pkgId=" + pkgId +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
