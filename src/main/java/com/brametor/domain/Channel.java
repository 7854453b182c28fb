/*
 * Mutable holder for one channel's listing, stream and user-state data, filled field by field
 * since it has no constructor; toString prints only id, name, description, number, both image
 * fields and quality.
 */
package com.brametor.domain;

import java.util.Date;

public class Channel {

    public int id;
    public String name;
    public String description;
    public int number;
    public String image;
    public String imageUri;
    public double price;
    public String quality;
    public String uri;
    public String backupUri;
    public String epgVersion;
    public Date epgUpdated;

    public boolean isFavorite;
    /**
     * rating starts at 0 and both track selectors start at -1 rather than 0, so a new channel
     * reports -1 until a track is assigned.
     */
    public int rating = 0;
    public int audioTrack = -1;
    public int subtitleTrack = -1;
    public int privateCh = 0;

    @Override
    public String toString() {
        return "Channel [ChannelId=" + this.id + ", Name=" + this.name + ", Description=" + this.description
                + ", Number=" + this.number + ", Image=" + this.image + ", imageUri=" + this.imageUri + ", Quality="
                + this.quality + "]";
    }
}
