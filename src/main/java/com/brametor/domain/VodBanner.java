/*
 * A Program subtype that places a VOD banner in a channel's schedule. getNewBanner builds a fresh
 * banner from a template, reusing the template's vod id as the program id and giving the new
 * banner a slot that starts at the given time.
 */
package com.brametor.domain;

import com.brametor.utils.Helper;

import java.util.Date;

public class VodBanner extends Program {

    public String banner_img;
    public long vod_id;

    public long getVodId() {
        return vod_id;
    }

    public void setVodId(long vod_id) {
        this.vod_id = vod_id;
    }

    public String getBannerImage() {
        return banner_img;
    }

    public void setBannerImage(String banner_img) {
        this.banner_img = banner_img;
    }

    @Override
    public String toString() {
        return "VodBanner{" +
                "vod_id=" + vod_id +
                ", banner_img='" + banner_img + '\'' +
                '}';
    }

    /**
     * time is in milliseconds, as Date expects; the template's own channel and times are not
     * copied, and name, recording and the other Program fields stay at their defaults.
     */
    public static VodBanner getNewBanner(VodBanner vodBanner, int channelId, long time) {
        VodBanner clone = new VodBanner();
        clone.vod_id     = vodBanner.vod_id;
        clone.banner_img = vodBanner.banner_img;

        clone.id = vodBanner.vod_id;
        clone.channelId = channelId;
        clone.startTime = new Date(time);
        clone.endTime   = new Date(time + Helper.minutes(30L)); // show for 30 minutes
        return clone;
    }
}
