package com.torrirex.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson target for the answers that carry only a status and a message. update_profile also sends
 * the new photo URL under "photo".
 */
public class CommonResponse {

    @SerializedName("status")
    @Expose
    private Boolean status;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("photo")
    @Expose
    private String photo;

    public Boolean getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getPhoto() {
        return photo;
    }
}
