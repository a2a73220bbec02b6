/*
 * Receives one expense's details from the server through Gson: a status flag plus a Detail object
 * with the date, the total, the list of items and the list of images. The nested classes are
 * inner, not static, and only hold values behind getters; nothing here is sent back to the server.
 */
package com.torrirex.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson target for one expense: its date, total, items and images under "detail".
 */
public class ExpenseDetailResponse {

    @SerializedName("status")
    @Expose
    private Boolean status;
    @SerializedName("detail")
    @Expose
    private Detail detail;

    /**
     * Boolean rather than boolean, so a missing "status" key gives null.
     */
    public Boolean getStatus() {
        return status;
    }

    public Detail getDetail() {
        return detail;
    }

    public class Detail {

        @SerializedName("date")
        @Expose
        private String date;
        @SerializedName("amount")
        @Expose
        private String amount;
        /**
         * The items as they were sent in the "item_detail" field.
         */
        @SerializedName("item_detail")
        @Expose
        private List<ItemDetail> itemDetail = null;
        /**
         * Stays null, not empty, when the answer has no "image" key.
         */
        @SerializedName("image")
        @Expose
        private List<Image> image = null;

        public String getDate() {
            return date;
        }

        public String getAmount() {
            return amount;
        }

        public List<ItemDetail> getItemDetail() {
            return itemDetail;
        }

        public List<Image> getImage() {
            return image;
        }

        public class ItemDetail {

            /**
             * Dates and amounts stay strings as sent; nothing here parses them.
             */
            @SerializedName("date")
            @Expose
            private String date;
            @SerializedName("amount")
            @Expose
            private String amount;
            @SerializedName("description")
            @Expose
            private String description;

            public String getDate() {
                return date;
            }

            public String getAmount() {
                return amount;
            }

            public String getDescription() {
                return description;
            }
        }

        /**
         * One image, holding the full image under "image" and its thumbnail under "thumb_img".
         */
        public class Image {

            @SerializedName("image")
            @Expose
            private String image;
            @SerializedName("thumb_img")
            @Expose
            private String thumbImg;

            public String getImage() {
                return image;
            }

            public String getThumbImg() {
                return thumbImg;
            }
        }
    }
}
