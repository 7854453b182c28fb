/*
 * Holds a VOD entry with two ids, relatedVodId and vodId, plus metadata, price, stream URI and two
 * image sets. The full constructor removes apostrophes from name and description and turns both
 * image paths into absolute URIs by adding a fixed host prefix. The Vod constructor that takes a
 * RelatedVod copies these already-prefixed fields as they are.
 */
package com.brametor.domain;

public class RelatedVod {

    public Integer relatedVodId;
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
    public String streamingUri;
    public Integer vodId;

    public Img_720 img_720;
    public Img_1080 img_1080;

    /**
     * No-arg form leaves every field null or zero, with no prefix on the image URIs.
     */
    public RelatedVod() {
    }

    public RelatedVod(Integer relatedVodId, String name, String description, String director, String actors, String productionYear,
                      String duration, String quality, String rating, String bigImageUri, String smallImageUri,
                      double price, String expirationDate, String streamingUri, Integer vodId,
                      Img_720 img_720, Img_1080 img_1080) {
        this.relatedVodId = relatedVodId;
        // Every apostrophe is removed, e.g. Ocean's Eleven becomes Oceans Eleven; null stays null,
        // and text without an apostrophe is kept as the same string.
        this.name = (name != null && name.contains("'")) ? name.replace("'","") : name;
        this.description = (description != null && description.contains("'")) ? description.replace("'","") : description;
        this.director = director;
        this.actors = actors;
        this.productionYear = productionYear;
        this.duration = duration;
        this.quality = quality;
        this.rating = rating;
        // Image arguments are paths relative to the host and are prefixed here, so a caller
        // passing a full URI would get the host twice.
        this.bigImageUri = "http://tools.media.example/json/" + bigImageUri;
        this.smallImageUri = "http://tools.media.example/json/" + smallImageUri;
        this.price = price;
        this.expirationDate = expirationDate;
        this.streamingUri = streamingUri;

        this.img_720 = img_720;
        this.img_1080 = img_1080;

        this.vodId = vodId;
    }

    @Override
    public String toString() {
        return "RelatedVod{" +
                "relatedVodId='" + relatedVodId + '\'' +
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
                ", vodId='" + vodId + '\'' +
                '}';
    }
}
