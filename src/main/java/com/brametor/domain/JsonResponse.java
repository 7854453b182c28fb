/*
 * Gson target whose only field reads the JSON object under the key nameValuePairs into a
 * JsonClientResponse, exposed through a plain getter and setter.
 */
package com.brametor.domain;

import com.google.gson.annotations.SerializedName;

public class JsonResponse {

    @SerializedName("nameValuePairs")
    private JsonClientResponse response;

    public JsonClientResponse getResponse() {
        return response;
    }

    public void setResponse(JsonClientResponse response) {
        this.response = response;
    }
}
