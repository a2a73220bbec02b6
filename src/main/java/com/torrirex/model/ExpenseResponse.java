package com.torrirex.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson target for a page of expenses. The list sits under the key "expense".
 */
public class ExpenseResponse {

    @SerializedName("status")
    @Expose
    private Boolean status;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("expense")
    @Expose
    private List<Expense> expense = null;

    public Boolean getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<Expense> getExpense() {
        return expense;
    }

    public class Expense {

        @SerializedName("id")
        @Expose
        private String id;
        @SerializedName("date")
        @Expose
        private String date;
        /**
         * The expense's total, kept as the String the server sends.
         */
        @SerializedName("amount")
        @Expose
        private String amount;

        public String getId() {
            return id;
        }

        public String getDate() {
            return date;
        }

        public String getAmount() {
            return amount;
        }
    }
}
