package com.brametor.domain;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of vod_ad_select, JSON keys: status, message, btn_txt, btn_url, vod (the Vod under it in nameValuePairs).
 */
public class JsonClientResponse {

    @SerializedName("status")
    private int status;

    @SerializedName("message")
    private String message;

    @SerializedName("btn_txt")
    private String btnText;

    @SerializedName("btn_url")
    private String btnUrl;

    @SerializedName("vod")
    private VodRoot vodRoot;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getBtnText() {
        return btnText;
    }

    public String getBtnUrl() {
        return btnUrl;
    }

    public VodRoot getVodRoot() {
        return vodRoot;
    }

    /**
     * The vod object as Gson writes an org.json JSONObject: its fields under nameValuePairs.
     */
    public static class VodRoot {

        @SerializedName("nameValuePairs")
        private Vod vod;

        public Vod getVod() {
            return vod;
        }
    }
}
