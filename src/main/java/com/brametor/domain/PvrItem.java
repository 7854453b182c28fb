/*
 * Describes one recorded item, either a program or a VOD according to the TYPE constants, with its
 * channel, timing and display data. The constructor copies every argument and then builds a fixed
 * list of five PvrSubItem entries in info, name, time, status, delete order. getRatingAge turns
 * the rating text into a minimum age, while the program, vod and channel links are left null for
 * callers to attach.
 */
package com.brametor.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PvrItem {

    public static final String TYPE_PROGRAM = "program";
    public static final String TYPE_VOD = "vod";

    public String id;
    public String type;
    public String name;
    public String description;
    public String url;
    public int recordingId;
    public String recordingType;
    public int channelId;
    public String playTime;
    public Date startTime;
    public Date endTime;
    public int duration;
    public int channelNumber;
    public String channelName;
    public String channelLogo;
    public Long order;

    public String rating;
    public List<PvrSubItem> subItems;
    public Program program;
    public Vod vod;
    public Channel channel;

    public PvrItem(String id, String type, String name, String description, String url, int recordingId,
                   String recordingType, int channelId, String playTime, Date startTime, Date endTime, int duration,
                   int channelNumber, String channelName, String channelLogo, Long order, String rating) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.description = description;
        this.url = url;
        this.recordingId = recordingId;
        this.recordingType = recordingType;
        this.channelId = channelId;
        this.playTime = playTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.channelNumber = channelNumber;
        this.channelName = channelName;
        this.channelLogo = channelLogo;
        this.order = order;
        this.rating = rating;

        // Each construction makes a fresh list whose order matches the PvrSubItem tag values 0 to
        // 4, so a sub-item's index in the list equals its tag.
        subItems = new ArrayList<PvrSubItem>();
        subItems.add(new PvrSubItem(PvrSubItem.TAG_INFO));
        subItems.add(new PvrSubItem(PvrSubItem.TAG_NAME));
        subItems.add(new PvrSubItem(PvrSubItem.TAG_TIME));
        subItems.add(new PvrSubItem(PvrSubItem.TAG_STATUS));
        subItems.add(new PvrSubItem(PvrSubItem.TAG_DELETE));
    }

    /**
     * Maps four rating strings to ages; a null, empty or unlisted rating such as TV-G gives 0. For
     * example TV-PG gives 13, not the 14 of TV-14.
     */
    public int getRatingAge() {
        int age = 0;

        // The null check has to come first, since a switch on a null String throws
        // NullPointerException.
        if (rating != null && !rating.isEmpty())
            switch (rating) {
            case "TV-14":
                age = 14;
                break;

            case "TV-Y7":
                age = 7;
                break;

            case "TV-PG":
                age = 13;
                break;

            case "TV-MA":
                age = 18;
                break;

            }
        return age;
    }

    /**
     * Leaves out order, rating and the linked sub-items, program, vod and channel.
     */
    @Override
    public String toString() {
        return "PvrItem{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", url='" + url + '\'' +
                ", recordingId=" + recordingId +
                ", recordingType='" + recordingType + '\'' +
                ", channelId=" + channelId +
                ", playTime='" + playTime + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", duration=" + duration +
                ", channelNumber=" + channelNumber +
                ", channelName='" + channelName + '\'' +
                ", channelLogo='" + channelLogo + '\'' +
                '}';
    }
}
