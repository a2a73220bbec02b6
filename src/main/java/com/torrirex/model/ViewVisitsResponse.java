/*
 * Holds one server answer that lists visits, filled by Gson from JSON: a status flag and a list of
 * entries, each with an id, a company name and a date, all kept as strings. The getters only read
 * what Gson set.
 */
package com.torrirex.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson target for a page of visits. The list sits under the key "visit".
 */
public class ViewVisitsResponse {

    @SerializedName("status")
    @Expose
    private Boolean status;
    /**
     * Null unless the JSON carries a "visit" array, so callers check it before iterating.
     */
    @SerializedName("visit")
    @Expose
    private List<Visit> visit = null;

    public Boolean getStatus() {
        return status;
    }

    public List<Visit> getVisit() {
        return visit;
    }

    public class Visit {

        @SerializedName("id")
        @Expose
        private String id;
        @SerializedName("company_name")
        @Expose
        private String companyName;
        @SerializedName("date")
        @Expose
        private String date;

        public String getId() {
            return id;
        }

        public String getCompanyName() {
            return companyName;
        }

        public String getDate() {
            return date;
        }
    }
}
