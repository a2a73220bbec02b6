/*
 * Holds one visit record as plain String fields: who made the visit, the company and contact
 * person, a note, and start and end points with their times and addresses. Callers fill it either
 * through the thirteen-argument constructor or through the no-argument constructor plus setters,
 * then read it back with getters. No method here checks, converts or links any two fields.
 */
package com.torrirex.model;

/**
 * Every field is a String, so times, locations and the photo reference are kept exactly as given,
 * with no parsing or format check. A malformed value is stored as it is.
 */
public class AddVisitModel {

    private String id;
    private String executive_id;
    private String company_name;
    private String address;
    private String person_name;
    private String person_mobile;
    private String note;
    private String visit_start;
    /**
     * location_start and location_start_address are stored separately, and nothing here derives
     * one from the other. A caller that changes one must change the other itself, and the same
     * holds for the end pair.
     */
    private String location_start;
    private String location_start_address;
    private String visit_end;
    private String location_end;
    private String location_end_address;
    private String photo;

    public AddVisitModel() {
    }


    /**
     * All thirteen parameters are Strings, so the compiler cannot catch two arguments passed in
     * swapped order, for example person_name and person_mobile. Callers must follow this exact
     * order. The constructor takes no id, so id gets a value only through setId.
     */
    public AddVisitModel(String executive_id, String company_name, String address, String person_name, String person_mobile, String note, String visit_start, String location_start, String location_start_address, String visit_end, String location_end, String location_end_address, String photo) {
        this.id = id;
        this.executive_id = executive_id;
        this.company_name = company_name;
        this.address = address;
        this.person_name = person_name;
        this.person_mobile = person_mobile;
        this.note = note;
        this.visit_start = visit_start;
        this.location_start = location_start;
        this.location_start_address = location_start_address;
        this.visit_end = visit_end;
        this.location_end = location_end;
        this.location_end_address = location_end_address;
        this.photo = photo;
    }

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

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPerson_name() {
        return person_name;
    }

    public void setPerson_name(String person_name) {
        this.person_name = person_name;
    }

    public String getPerson_mobile() {
        return person_mobile;
    }

    public void setPerson_mobile(String person_mobile) {
        this.person_mobile = person_mobile;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getVisit_start() {
        return visit_start;
    }

    public void setVisit_start(String visit_start) {
        this.visit_start = visit_start;
    }

    public String getLocation_start() {
        return location_start;
    }

    public void setLocation_start(String location_start) {
        this.location_start = location_start;
    }

    public String getLocation_start_address() {
        return location_start_address;
    }

    public void setLocation_start_address(String location_start_address) {
        this.location_start_address = location_start_address;
    }

    public String getVisit_end() {
        return visit_end;
    }

    public void setVisit_end(String visit_end) {
        this.visit_end = visit_end;
    }

    public String getLocation_end() {
        return location_end;
    }

    public void setLocation_end(String location_end) {
        this.location_end = location_end;
    }

    public String getLocation_end_address() {
        return location_end_address;
    }

    public void setLocation_end_address(String location_end_address) {
        this.location_end_address = location_end_address;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

}
