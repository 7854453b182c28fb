/*
 * Bean holding three image paths for the 1080 size: slideshow, poster and playscreen, set through
 * the constructor or the setters. The Vod constructor that takes Integer category ids reads
 * getPoster from this type to build its big image URI, so the poster should be set before that
 * call.
 */
package com.brametor.domain;

public class Img_1080 {

    private String slideshow;
    private String poster;
    private String playscreen;

    public Img_1080() {
    }

    /**
     * Paths are stored exactly as given; the host prefix is added later by Vod, not here.
     */
    public Img_1080(String slideshow, String poster, String playscreen) {
        this.slideshow = slideshow;
        this.poster = poster;
        this.playscreen = playscreen;
    }

    public String getSlideshow() {
        return slideshow;
    }

    public void setSlideshow(String slideshow) {
        this.slideshow = slideshow;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public String getPlayscreen() {
        return playscreen;
    }

    public void setPlayscreen(String playscreen) {
        this.playscreen = playscreen;
    }

    @Override
    public String toString() {
        return "Img_1080{" +
                "slideshow='" + slideshow + '\'' +
                ", poster='" + poster + '\'' +
                ", playscreen='" + playscreen + '\'' +
                '}';
    }
}
