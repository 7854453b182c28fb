/*
 * Central VOD model, read from JSON by Gson through its SerializedName keys and marked
 * Serializable. Several constructors adapt other shapes into it: a RelatedVod, a continue-watching
 * item, a slideshow item, and two raw field lists that differ in how category ids are chosen and
 * how image URIs are built. Category, sub-category and smart-category ids default to -1, and the
 * three copy constructors leave all three at -1.
 */
package com.brametor.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Vod implements Serializable {

    public static final String CATEGORY = "_cat_";
    public static final String SUB_CATEGORY = "_sub_";
    public static final String SMART_CATEGORY = "_smart_";

    /**
     * Gson fills vodId from vod_id, categoryId from cat_id, name from name and streamingUri from
     * url; the other fields use their own names as JSON keys.
     */
    @SerializedName("vod_id")
    public Integer vodId;

    @SerializedName("cat_id")
    public int categoryId = -1;
    /**
     * -1 means the id was not set; the flag-based constructor fills at most one of the three.
     */
    public int subCategoryId = -1;
    public int smartCategoryId = -1;

    /**
     * Start at -1 until a track is chosen.
     */
    public int audioTrack = -1;
    public int subtitleTrack = -1;

    @SerializedName("name")
    public String name;
    public String description;
    public String director;
    public String actors;
    public String productionYear;
    public String duration;
    public String quality;
    public String rating;
    public String bigImageUri;
    public String smallImageUri;
    public double price;
    public String expirationDate;

    @SerializedName("url")
    public String streamingUri;

    public int order;
    public Img_720 img_720;
    public Img_1080 img_1080;

    public int pause_sec; // for continue watching

    /**
     * Gson uses this form and then sets fields from JSON, so keys that are absent keep their
     * defaults, such as -1 for the category ids.
     */
    public Vod() {
    }

    /**
     * Takes vodId from relatedVodId, not from the RelatedVod's own vodId, and copies its image
     * URIs as they are, since RelatedVod has already added the host prefix; category ids stay -1
     * and order is 0.
     */
    public Vod(RelatedVod vod) {
        this.vodId          = vod.relatedVodId;
        this.name           = vod.name;
        this.description    = vod.description;
        this.director       = vod.director;
        this.actors         = vod.actors;
        this.productionYear = vod.productionYear;
        this.duration       = vod.duration;
        this.quality        = vod.quality;
        this.rating  = vod.rating;
        this.bigImageUri    = vod.bigImageUri;
        this.smallImageUri  = vod.smallImageUri;
        this.price          = vod.price;
        this.expirationDate = vod.expirationDate;
        this.streamingUri   = vod.streamingUri;

        this.order = 0;

        this.img_720  = vod.img_720;
        this.img_1080 = vod.img_1080;
    }

    /**
     * Copies the continue-watching fields including pause_sec; expirationDate and both image sets
     * are not copied and stay null.
     */
    public Vod(VodContinueWatchingItem vod) {
        this.vodId          = vod.vodId;
        this.name           = vod.name;
        this.description    = vod.description;
        this.director       = vod.director;
        this.actors         = vod.actors;
        this.bigImageUri    = vod.bigImageUri;
        this.smallImageUri  = vod.smallImageUri;
        this.streamingUri   = vod.streamingUri;
        this.price          = vod.price;
        this.rating  = vod.rating;
        this.duration       = vod.duration;
        this.productionYear = vod.productionYear;
        this.quality        = vod.quality;
        this.order = vod.order;

        this.pause_sec = vod.pause_sec;
    }

    /**
     * Same copy as the continue-watching form, but it copies img_720 and img_1080 instead of
     * pause_sec; expirationDate stays null.
     */
    public Vod(VodSlideshowItem vod) {
        this.vodId          = vod.vodId;
        this.name           = vod.name;
        this.description    = vod.description;
        this.director       = vod.director;
        this.actors         = vod.actors;
        this.bigImageUri    = vod.bigImageUri;
        this.smallImageUri  = vod.smallImageUri;
        this.streamingUri   = vod.streamingUri;
        this.price          = vod.price;
        this.rating  = vod.rating;
        this.duration       = vod.duration;
        this.productionYear = vod.productionYear;
        this.quality        = vod.quality;
        this.order = vod.order;

        this.img_720  = vod.img_720;
        this.img_1080 = vod.img_1080;
    }

    public Vod(Integer vodId, String name, String description, String director, String actors, String productionYear,
               String duration, String quality, String rating, String bigImageUri, String smallImageUri,
               double price, String expirationDate, String streamingUri, int catId,
               boolean isCategory, boolean isSubCategory, boolean isSmartCategory,
               int order, Img_720 img_720, Img_1080 img_1080) {

        // Only the first true flag receives catId, checked in category, sub-category, smart order.
        // E.g. flags false, true, true with catId 12 set subCategoryId to 12 and leave the other
        // two at -1; all flags false leave all three at -1.
        if (isCategory) this.categoryId = catId;
        else if (isSubCategory) this.subCategoryId = catId;
        else if (isSmartCategory) this.smartCategoryId = catId;

        this.vodId          = vodId;
        // Apostrophes are stripped from name and description just as in RelatedVod; null stays
        // null.
        this.name = (name != null && name.contains("'")) ? name.replace("'","") : name;
        this.description = (description != null && description.contains("'")) ? description.replace("'","") : description;
        this.director       = director;
        this.actors         = actors;
        this.productionYear = productionYear;
        this.duration       = duration;
        this.quality        = quality;
        this.rating  = rating;
        // The image arguments are relative paths, and the host prefix is added here.
        this.bigImageUri    = "http://tools.media.example/json/" + bigImageUri;
        this.smallImageUri  = "http://tools.media.example/json/" + smallImageUri;
        this.price          = price;
        this.expirationDate = expirationDate;
        this.streamingUri   = streamingUri;
        this.order = order;

        this.img_720  = img_720;
        this.img_1080 = img_1080;
    }

    public Vod(Integer vodId, String name, String description, String director, String actors, String productionYear,
               String duration, String quality, String rating, String bigImageUri, String smallImageUri,
               double price, String expirationDate, String streamingUri, Integer categoryId,
               Integer subCategoryId, Integer smartCategoryId, int order, Img_720 img_720, Img_1080 img_1080) {
        // This form copies name and description as given, without stripping apostrophes.
        this.vodId              = vodId;
        // The Integer ids are unboxed into int fields, so a null id throws NullPointerException
        // instead of keeping -1.
        this.categoryId         = categoryId;
        this.subCategoryId      = subCategoryId;
        this.smartCategoryId    = smartCategoryId;
        this.name               = name;
        this.description        = description;
        this.director           = director;
        this.actors             = actors;
        this.productionYear     = productionYear;
        this.duration           = duration;
        this.quality            = quality;
        this.rating      = rating;
        // Image URIs come from the posters of img_1080 and img_720, and the bigImageUri and
        // smallImageUri arguments are not read; both image objects must be non-null, or getPoster
        // throws NullPointerException.
        this.bigImageUri = "http://tools.media.example/json/" + img_1080.getPoster();
        this.smallImageUri = "http://tools.media.example/json/" + img_720.getPoster();
        this.price          = price;
        this.expirationDate = expirationDate;
        this.streamingUri   = streamingUri;
        this.order = order;

        this.img_720  = img_720;
        this.img_1080 = img_1080;
    }

    public Integer getVodId() {
        return vodId;
    }

    /**
     * Leaves out order, the track choices, both image sets and pause_sec.
     */
    @Override
    public String toString() {
        return "Vod{" +
                "vodId='" + vodId + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", director='" + director + '\'' +
                ", actors='" + actors + '\'' +
                ", productionYear='" + productionYear + '\'' +
                ", duration='" + duration + '\'' +
                ", quality='" + quality + '\'' +
                ", rating='" + rating + '\'' +
                ", bigImageUri='" + bigImageUri + '\'' +
                ", smallImageUri='" + smallImageUri + '\'' +
                ", price=" + price +
                ", expirationDate='" + expirationDate + '\'' +
                ", streamingUri='" + streamingUri + '\'' +
                ", categoryId=" + categoryId +
                ", subCategoryId=" + subCategoryId +
                ", smartCategoryId=" + smartCategoryId +
                '}';
    }
}
