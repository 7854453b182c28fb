/*
 * Receives each settings change as one typed value: integer choices such as channel switching,
 * audio channel, bandwidth, EPG and recording type, boolean switches, and parental control
 * password strings and rating.
 */
package com.brametor.callbacks;

public interface SettingsCallback {

    void setChannelSwitch(int value);

    void setDefaultAudioChannel(int value);

    void setClosedCaptions(boolean value);

    void setTrafficSavingTime(int value);

    void setTrafficSavingTimeLC(int value);

    void setDefaultVideoBandwidth(int value);

    void setDeafultEpgSettings(int value);

    void setRecordingType(int value);

    void setDisplayTechnicalInfo(boolean value);

    void setShowParentalControlProgram(boolean value);

    void setParentalControlPassword(String password);

    void setEnteredParentalControlPassword(String password);

    void setParentalControlRating(int rating);
}
