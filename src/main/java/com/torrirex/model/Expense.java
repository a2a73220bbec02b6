package com.torrirex.model;

import com.google.gson.annotations.SerializedName;

/**
 * One expense item as typed in the form. Gson writes a list of these as the "item_detail" field.
 */
public class Expense {

    @SerializedName("description")
    private String description;
    @SerializedName("amount")
    private String amount;
    @SerializedName("date")
    private String date;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
