/*
 * Models one scheduled broadcast on a channel, with its times, rating, genre and recording state.
 * The full constructor takes epoch seconds and stores Dates in milliseconds, and clone converts
 * back to seconds so it can reuse that constructor. The int constants give the values kept in
 * recording and the recording type names, and VodBanner extends this class and fills its fields
 * directly.
 */
package com.brametor.domain;

import java.util.Date;

// -------------------------------------------------------------------------
/**
 * Represents a channel's 'Program'
 *
 */
public class Program {

    public static final String RECORDING_NVR = "NVR";
    public static final String RECORDING_PVR = "PVR";
    public static final String RECORDING_NPVR = "nPVR";
    /**
     * Numeric codes for the PVR and nPVR types; this class never converts between these and the
     * recordingType strings.
     */
    public static final int RECORDING_PVR_VALUE = 0;
    public static final int RECORDING_NPVR_VALUE = 1;

    public static final int NOT_RECORDED = 0;
    public static final int SCHEDULED = 1;
    public static final int RECORDED = 2;

    public long   id;
    public int    channelId;
    public String name;
    public String description;

    public Date   startTime;
    public Date   endTime;

    public String rating;
    public int    ratingAge;
    public String genre;

    public int    recording;   // 0, 1(scheduled), 2(recorded)
    public int    recordingId;
    public String recordingType;

    // -------------------------------------------------------------------------
    /**
     *
     * @param id
     * @param channelId
     * @param name  name of program
     * @param description
     * @param startTimeSec in seconds (not milliseconds)
     * @param stopTimeSec in seconds (not milliseconds)
     * @param rating
     * @param ratingAge
     * @param genre
     * @param recording
     * @param recordingId
     * @param recordingType
     */
    public Program(long id, int channelId, String name, String description, long startTimeSec, long stopTimeSec, String rating, int ratingAge, String genre, int recording, int recordingId, String recordingType) {
        this.id          = id;
        this.channelId   = channelId;
        this.name        = name;
        this.description = description;

        // Seconds are scaled to milliseconds, e.g. 1,500 s becomes 1,500,000 ms; the arguments are
        // long, so the product does not wrap at the int limit.
        this.startTime = new Date(startTimeSec * 1000);
        this.endTime   = new Date(stopTimeSec * 1000);

        this.rating    = rating;
        this.ratingAge = ratingAge;
        this.genre     = genre;

        this.recording     = recording;
        this.recordingId   = recordingId;
        this.recordingType = recordingType;
    }


    /**
     * Leaves every field at its default, with null times; VodBanner relies on it and sets the
     * fields afterwards.
     */
    public Program() {

    }

    /**
     * Get a cloned object from provided object
     */
    @Override
    public Program clone() {
        // Dividing by 1000 drops sub-second milliseconds, so a time of 1,500 ms comes back as
        // 1,000 ms in the copy; a null time becomes 0 and so a Date at the epoch, not null.
        Program clone =
                new Program(id, channelId, name, description, (startTime == null) ? 0 : startTime.getTime() / 1000,
                        (endTime == null) ? 0 : endTime.getTime() / 1000, rating, ratingAge, genre, recording,
                        recordingId, recordingType);

        return clone;
    }

    @Override
    public String toString() {
        return "Program [ProgramId=" + this.id + ", ChannelId=" + this.channelId + ", Name=" + this.name
                + ", Description=" + this.description + ", StartTime=" + this.startTime + ", EndTime=" + this.endTime
                + ", Rating=" + this.rating + ", Genre=" + this.genre + ", Recording=" + this.recording
                + ", RecordingId=" + this.recordingId + ", RecordingType=" + this.recordingType + "]";
    }

}
