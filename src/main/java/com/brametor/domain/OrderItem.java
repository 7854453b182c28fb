/*
 * Holds one offer row of the order screen as plain properties that the screen sets and reads
 * through accessors. The class does no checking or conversion of its own, so every value, the
 * price included, is exactly what the caller last set.
 */
package com.brametor.domain;

/**
 * A channel (type 1) or package (type 3) offered on the order screen. alreadyBought marks what
 * the user owns; checked is the state shown in the list.
 */
public class OrderItem {

    private int id;
    private int type;
    private int number;
    private String name;
    private String description;
    private String image;
    /**
     * A plain double, so prices added together can carry binary rounding; format the value before
     * showing a sum.
     */
    private double price;
    private String quality;
    private boolean alreadyBought;
    private boolean checked;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public boolean isAlreadyBought() {
        return alreadyBought;
    }

    public void setAlreadyBought(boolean alreadyBought) {
        this.alreadyBought = alreadyBought;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Only the shown state changes; alreadyBought is set apart, and nothing in this class keeps
     * the two flags in step.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
