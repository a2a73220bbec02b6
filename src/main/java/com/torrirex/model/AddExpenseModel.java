package com.torrirex.model;

/**
 * An expense saved on the phone while offline, one database row.
 */
public class AddExpenseModel {

    private String id;
    private String executive_id;
    private String add_date;
    private String amount;
    /**
     * The image paths joined by commas, each followed by one, for example "a.jpg,b.jpg,".
     */
    private String image;

    /**
     * id has no parameter here; the database sets it with setId when it reads the row back.
     */
    public AddExpenseModel(String executive_id, String add_date, String amount, String image) {
        this.executive_id = executive_id;
        this.add_date = add_date;
        this.amount = amount;
        this.image = image;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAdd_date() {
        return add_date;
    }

    public String getAmount() {
        return amount;
    }

    public String getImage() {
        return image;
    }
}
