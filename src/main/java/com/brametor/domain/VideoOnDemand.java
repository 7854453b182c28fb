/*
 * Plain holder of one VOD title's metadata, stream URI and favorite flag, filled by a
 * sixteen-argument constructor. Unlike Vod, duration is an int, expirationDate is a Date, and the
 * film rating is a double kept apart from the parental rating string.
 */
package com.brametor.domain;

import java.util.Date;

public class VideoOnDemand {
    public int vodId;
    public String title;
    public String description;
    public String director;
    public String actors;
    public String productionYear;
    public int duration;
    public String quality;
    public double filmRating;
    public String parentalRating;
    public String bigImageUri;
    public String smallImageUri;
    public double price;
    public Date expirationDate;
    public String streamingUri;

    public boolean isFavorite;

    /**
     * Stores every argument unchanged: image URIs get no host prefix and the title keeps its
     * apostrophes, unlike Vod and RelatedVod.
     */
    public VideoOnDemand(int vodId, String title, String description, String director, String actors,
                         String productionYear, int duration, String quality, double filmRating, String parentalRating,
                         String bigImageUri, String smallImageUri, double price, Date expirationDate,
                         String streamingUri, boolean isFavorite) {
        this.vodId           = vodId;
        this.title           = title;
        this.description     = description;
        this.director        = director;
        this.actors          = actors;
        this.productionYear  = productionYear;
        this.duration        = duration;
        this.quality         = quality;
        this.filmRating      = filmRating;
        this.parentalRating  = parentalRating;
        this.bigImageUri     = bigImageUri;
        this.smallImageUri   = smallImageUri;
        this.price           = price;
        this.expirationDate  = expirationDate;
        this.streamingUri    = streamingUri;
        this.isFavorite      = isFavorite;
    }

}
