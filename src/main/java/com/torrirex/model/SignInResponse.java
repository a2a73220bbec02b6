/*
 * Carries the login answer parsed by Gson: a status flag, the server's message and a Data object
 * with the user's token, id, name, mobile, address and photo, which LoginActivity copies into
 * preferences when the status is true.
 */
package com.torrirex.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson target for the login answer: the status, a message and the signed-in user under "data".
 */
public class SignInResponse {

    @SerializedName("status")
    @Expose
    private Boolean status;
    @SerializedName("message")
    @Expose
    private String message;
    /**
     * Null when the answer has no "data" key; LoginActivity reads it only after a true status.
     */
    @SerializedName("data")
    @Expose
    private Data data;

    public Boolean getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    /**
     * The signed-in user and the token to send with later calls.
     */
    public class Data {

        /**
         * Saved under TOKEN; the other fields go to id, NAME, MOBILE_NUMBER, ADDRESS and PROFILE.
         */
        @SerializedName("token")
        @Expose
        private String token;
        @SerializedName("id")
        @Expose
        private String id;
        @SerializedName("name")
        @Expose
        private String name;
        @SerializedName("mobile")
        @Expose
        private String mobile;
        @SerializedName("address")
        @Expose
        private String address;
        @SerializedName("photo")
        @Expose
        private String photo;

        public String getToken() {
            return token;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getMobile() {
            return mobile;
        }

        public String getAddress() {
            return address;
        }

        public String getPhoto() {
            return photo;
        }
    }
}
