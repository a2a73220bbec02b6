/*
 * Maps a quotation list reply from JSON through Gson: a status flag, the array under "quotation"
 * read into Quotation objects, and a row count. Gson writes the fields directly by their annotated
 * key names. A key missing from the reply therefore leaves its field at the Java default rather
 * than failing the parse.
 */
package com.torrirex.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class QuotationListResponse {


    /**
     * This is a primitive, so an absent "status" key reads as false and cannot be told apart from
     * an explicit false.
     */
    @SerializedName("status")
    private boolean status;

    /**
     * This is null when the reply has no "quotation" key, so callers must check it before
     * iterating.
     */
    @SerializedName("quotation")
    private ArrayList<Quotation> quotationList;

    /**
     * The count is held as text, so a caller that needs a number must parse it and handle a
     * non-numeric or null value.
     */
    @SerializedName("total_row")
    private String total_row;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public ArrayList<Quotation> getQuotationList() {
        return quotationList;
    }

    public void setQuotationList(ArrayList<Quotation> quotationList) {
        this.quotationList = quotationList;
    }

    public String getTotal_row() {
        return total_row;
    }

    public void setTotal_row(String total_row) {
        this.total_row = total_row;
    }

    /**
     * Each element maps a smaller set of keys than ViewQuotationResponse.Quotation. send_email is
     * a String here, so any flag it carries arrives as text rather than a boolean.
     */
    public class Quotation {

        @SerializedName("id")
        private String id;

        @SerializedName("date")
        private String date;

        @SerializedName("com_name")
        private String com_name;

        @SerializedName("com_mobile_no")
        private String com_mobile_no;

        @SerializedName("com_email")
        private String com_email;

        @SerializedName("send_email")
        private String send_email;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getCom_name() {
            return com_name;
        }

        public void setCom_name(String com_name) {
            this.com_name = com_name;
        }

        public String getCom_mobile_no() {
            return com_mobile_no;
        }

        public void setCom_mobile_no(String com_mobile_no) {
            this.com_mobile_no = com_mobile_no;
        }

        public String getCom_email() {
            return com_email;
        }

        public void setCom_email(String com_email) {
            this.com_email = com_email;
        }

        public String getSend_email() {
            return send_email;
        }

        public void setSend_email(String send_email) {
            this.send_email = send_email;
        }
    }



}
