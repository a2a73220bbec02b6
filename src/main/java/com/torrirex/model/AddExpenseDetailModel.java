package com.torrirex.model;

import com.google.gson.annotations.SerializedName;

/**
 * One item of an expense saved offline. Gson writes a list of these as the "item_detail" field,
 * with the same keys as Expense.
 */
public class AddExpenseDetailModel {

    /**
     * The row id of the expense this item belongs to. Transient, so Gson leaves it out of the
     * JSON sent to the server.
     */
    private transient int expense_id;
    @SerializedName("description")
    private String description;
    @SerializedName("date")
    private String date;
    @SerializedName("amount")
    private String amount;

    public AddExpenseDetailModel(int expense_id, String description, String date, String amount) {
        this.expense_id = expense_id;
        this.description = description;
        this.date = date;
        this.amount = amount;
    }

    public int getExpense_id() {
        return expense_id;
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    public String getAmount() {
        return amount;
    }
}
