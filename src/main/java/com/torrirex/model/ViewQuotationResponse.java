/*
 * Maps the reply for a single quotation: a status flag and one object under "quotation", which
 * Gson reads into Quotation. Quotation holds company and contact details, the executive id,
 * several document links, an attachment list and bookkeeping fields. All of them are Strings
 * except the list. Nothing here parses, validates or converts the values, so callers see the
 * reply's text unchanged.
 */
package com.torrirex.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ViewQuotationResponse {

    /**
     * This is a primitive boolean, so a missing key reads as false, the same as an explicit false.
     */
    @SerializedName("status")
    private boolean status;

    /**
     * Unlike QuotationListResponse, the "quotation" key here holds one object, not an array. It is
     * null when the key is absent, so check it for null before use whatever status says.
     */
    @SerializedName("quotation")
    private Quotation quotation;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public Quotation getQuotation() {
        return quotation;
    }

    public void setQuotation(Quotation quotation) {
        this.quotation = quotation;
    }

    public class Quotation {

        /**
         * The *_date keys, like quotation_form_data, hold the URL of a section's PDF. date and
         * add_date are raw date Strings, and Gson does no date parsing on them.
         */
        @SerializedName("labor_contractor_date")
        private String labor_contractor_date;

        @SerializedName("id")
        private String id;

        @SerializedName("work_order_date")
        private String work_order_date;

        @SerializedName("executive_id")
        private String executive_id;

        @SerializedName("service_contract_date")
        private String service_contract_date;

        @SerializedName("com_name")
        private String com_name;

        /**
         * is_deleted and send_email are Strings, so any flag value arrives as text. Callers must
         * compare it as a string rather than treat it as a boolean.
         */
        @SerializedName("is_deleted")
        private String is_deleted;

        @SerializedName("add_date")
        private String add_date;

        @SerializedName("com_address")
        private String com_address;

        @SerializedName("send_email")
        private String send_email;

        @SerializedName("person_name")
        private String person_name;

        @SerializedName("com_mobile_no")
        private String com_mobile_no;

        /**
         * This is null when the key is absent and an empty list when the array is empty. Each
         * entry is kept as a raw String.
         */
        @SerializedName("attachments")
        private ArrayList<String> attachments;

        @SerializedName("com_email")
        private String com_email;

        @SerializedName("date")
        private String date;

        /**
         * The URL of the provision PDF.
         */
        @SerializedName("quotation_form_data")
        private String quotation_form_data;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getExecutive_id() {
            return executive_id;
        }

        public void setExecutive_id(String executive_id) {
            this.executive_id = executive_id;
        }

        public String getCom_name() {
            return com_name;
        }

        public void setCom_name(String com_name) {
            this.com_name = com_name;
        }

        public String getCom_address() {
            return com_address;
        }

        public void setCom_address(String com_address) {
            this.com_address = com_address;
        }

        public String getPerson_name() {
            return person_name;
        }

        public void setPerson_name(String person_name) {
            this.person_name = person_name;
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

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getQuotation_form_data() {
            return quotation_form_data;
        }

        public void setQuotation_form_data(String quotation_form_data) {
            this.quotation_form_data = quotation_form_data;
        }

        public String getLabor_contractor_date() {
            return labor_contractor_date;
        }

        public void setLabor_contractor_date(String labor_contractor_date) {
            this.labor_contractor_date = labor_contractor_date;
        }

        public String getWork_order_date() {
            return work_order_date;
        }

        public void setWork_order_date(String work_order_date) {
            this.work_order_date = work_order_date;
        }

        public String getService_contract_date() {
            return service_contract_date;
        }

        public void setService_contract_date(String service_contract_date) {
            this.service_contract_date = service_contract_date;
        }

        /**
         * Returns the stored list itself, so changes a caller makes to it show up in this object.
         */
        public ArrayList<String> getAttachments() {
            return attachments;
        }

        /**
         * Stores the given list reference rather than a copy, so later changes through the
         * caller's reference also affect this object.
         */
        public void setAttachments(ArrayList<String> attachments) {
            this.attachments = attachments;
        }

        public String getSend_email() {
            return send_email;
        }

        public void setSend_email(String send_email) {
            this.send_email = send_email;
        }

        public String getAdd_date() {
            return add_date;
        }

        public void setAdd_date(String add_date) {
            this.add_date = add_date;
        }

        public String getIs_deleted() {
            return is_deleted;
        }

        public void setIs_deleted(String is_deleted) {
            this.is_deleted = is_deleted;
        }
    }
}
