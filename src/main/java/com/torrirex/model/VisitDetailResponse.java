/*
 * Maps the reply for one visit: a status flag, a message, and a LeadData object read from
 * "lead_data". LeadData holds the company, contact and executive names, the start and end
 * addresses and times, a visit date, and a list of Image entries with full and thumbnail
 * references. Every field carries @Expose as well as @SerializedName, so the mapping still holds
 * when a Gson instance is set to skip fields that lack @Expose.
 */
package com.torrirex.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VisitDetailResponse {

    /**
     * This is a boxed Boolean, unlike the primitive status in the quotation replies. An absent key
     * gives null, and then if (getStatus()) throws NullPointerException on unboxing, so
     * Boolean.TRUE.equals(getStatus()) is the form that tolerates null.
     */
    @SerializedName("status")
    @Expose
    private Boolean status;
    @SerializedName("message")
    @Expose
    private String message;
    /**
     * This is null when "lead_data" is absent, so check it before reading any of its fields.
     */
    @SerializedName("lead_data")
    @Expose
    private LeadData leadData;

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public LeadData getLeadData() {
        return leadData;
    }

    public void setLeadData(LeadData leadData) {
        this.leadData = leadData;
    }

    public class LeadData {

        /**
         * The Java names here are camelCase while the JSON keys are snake_case. The annotation
         * string alone links each pair, so a Java field can be renamed without effect on parsing.
         */
        @SerializedName("company_name")
        @Expose
        private String companyName;
        @SerializedName("address")
        @Expose
        private String address;
        @SerializedName("person_name")
        @Expose
        private String personName;
        @SerializedName("executive_name")
        @Expose
        private String executiveName;
        @SerializedName("person_mobile")
        @Expose
        private String personMobile;
        /**
         * The JSON key is exactly "not". Changing the key here breaks the mapping.
         */
        @SerializedName("not")
        @Expose
        private String note;
        /**
         * The key string is "viait_start". visitStart is filled only when the reply uses that
         * exact spelling; otherwise it stays null.
         */
        @SerializedName("viait_start")
        @Expose
        private String visitStart;
        @SerializedName("location_start_address")
        @Expose
        private String locationStartAddress;
        @SerializedName("visit_end")
        @Expose
        private String visitEnd;
        @SerializedName("location_end_address")
        @Expose
        private String locationEndAddress;
        /**
         * visitDate is kept separately from visitStart and visitEnd. All three are raw Strings
         * with no date parsing, so any comparison or formatting is left to the caller.
         */
        @SerializedName("visit_date")
        @Expose
        private String visitDate;

        public String getCompanyName() {
            return companyName;
        }

        public void setCompanyName(String companyName) {
            this.companyName = companyName;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPersonName() {
            return personName;
        }

        public void setPersonName(String personName) {
            this.personName = personName;
        }

        public String getPersonMobile() {
            return personMobile;
        }

        public void setPersonMobile(String personMobile) {
            this.personMobile = personMobile;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public String getVisitStart() {
            return visitStart;
        }

        public void setVisitStart(String visitStart) {
            this.visitStart = visitStart;
        }

        public String getLocationStartAddress() {
            return locationStartAddress;
        }

        public void setLocationStartAddress(String locationStartAddress) {
            this.locationStartAddress = locationStartAddress;
        }

        public String getVisitEnd() {
            return visitEnd;
        }

        public void setVisitEnd(String visitEnd) {
            this.visitEnd = visitEnd;
        }

        public String getLocationEndAddress() {
            return locationEndAddress;
        }

        public void setLocationEndAddress(String locationEndAddress) {
            this.locationEndAddress = locationEndAddress;
        }

        /**
         * The field starts as null, and Gson replaces it only when "photo" is present. An absent
         * key leaves null, while an empty JSON array gives an empty list, so callers must handle
         * both cases.
         */
        @SerializedName("photo")
        @Expose
        private List<VisitDetailResponse.LeadData.Image> photo = null;

        public List<VisitDetailResponse.LeadData.Image> getPhoto() {
            return photo;
        }

        public void setPhoto(List<VisitDetailResponse.LeadData.Image> photo) {
            this.photo = photo;
        }

        /**
         * Each Image pairs a full image reference with a thumbnail reference. Either one can be
         * null on its own when its key is missing.
         */
        public class Image {

            @SerializedName("image")
            @Expose
            private String  image;
            @SerializedName("thumb_img")
            @Expose
            private String thumbImg;

            public String getThumbImg() {
                return thumbImg;
            }

            public void setThumbImg(String thumbImg) {
                this.thumbImg = thumbImg;
            }

            public String getImage() {
                return image;
            }

            public void setImage(String image) {
                this.image = image;
            }

        }


        public String getVisitDate() {
            return visitDate;
        }

        public void setVisitDate(String visitDate) {
            this.visitDate = visitDate;
        }

        public String getExecutiveName() {
            return executiveName;
        }

        public void setExecutiveName(String executiveName) {
            this.executiveName = executiveName;
        }

    }
}
