/*
 * Stores offline visits, expenses and expense items in a local SQLite database with three tables.
 * Visits and expenses are saved with the user id and read back per user; an expense is saved first
 * and its returned row id is then stored in each of its items. getAllExpenseDetails returns items
 * for all users together, and callers match them through expense_id. Every method opens the
 * database and closes it before returning, and the delete methods clear whole tables. All values
 * but the ids are kept as TEXT.
 */
package com.torrirex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torrirex.model.AddExpenseDetailModel;
import com.torrirex.model.AddExpenseModel;
import com.torrirex.model.AddVisitModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps visits and expenses saved while offline until they are uploaded. Rows are read back in
 * the order they were added.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops
     * every table.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "torrirex.db";

    /**
     * These names are built into the SQL strings below, so renaming one changes the schema;
     * databases already on a phone keep the old names until onUpgrade runs.
     */
    private static final String TABLE_VISIT = "visit";
    private static final String TABLE_EXPENSE = "expense";
    private static final String TABLE_EXPENSE_DETAIL = "expense_detail";

    /**
     * id is the AUTOINCREMENT key of all three tables; user_id is set on visits and expenses only.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_USER_ID = "user_id";

    // Visit columns, named as the AddVisitModel fields
    private static final String KEY_EXECUTIVE_ID = "executive_id";
    private static final String KEY_COMPANY_NAME = "company_name";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_PERSON_NAME = "person_name";
    private static final String KEY_PERSON_MOBILE = "person_mobile";
    private static final String KEY_NOTE = "note";
    private static final String KEY_VISIT_START = "visit_start";
    private static final String KEY_LOCATION_START = "location_start";
    private static final String KEY_LOCATION_START_ADDRESS = "location_start_address";
    private static final String KEY_VISIT_END = "visit_end";
    private static final String KEY_LOCATION_END = "location_end";
    private static final String KEY_LOCATION_END_ADDRESS = "location_end_address";
    private static final String KEY_PHOTO = "photo";

    // Expense and expense item columns
    private static final String KEY_ADD_DATE = "add_date";
    /**
     * Shared by the expense and the expense item tables for their amount column.
     */
    private static final String KEY_AMOUNT = "amount";
    /**
     * Holds the comma-joined image paths string from AddExpenseModel as one value.
     */
    private static final String KEY_IMAGE = "image";
    private static final String KEY_EXPENSE_ID = "expense_id";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_DATE = "date";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not yet exist, or from onUpgrade after the drops.
        db.execSQL("CREATE TABLE " + TABLE_VISIT + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_USER_ID + " TEXT, " + KEY_EXECUTIVE_ID + " TEXT, " + KEY_COMPANY_NAME + " TEXT, "
                + KEY_ADDRESS + " TEXT, " + KEY_PERSON_NAME + " TEXT, " + KEY_PERSON_MOBILE + " TEXT, "
                + KEY_NOTE + " TEXT, " + KEY_VISIT_START + " TEXT, " + KEY_LOCATION_START + " TEXT, "
                + KEY_LOCATION_START_ADDRESS + " TEXT, " + KEY_VISIT_END + " TEXT, " + KEY_LOCATION_END + " TEXT, "
                + KEY_LOCATION_END_ADDRESS + " TEXT, " + KEY_PHOTO + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_EXPENSE + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_USER_ID + " TEXT, " + KEY_ADD_DATE + " TEXT, " + KEY_AMOUNT + " TEXT, " + KEY_IMAGE + " TEXT)");
        // expense_id is declared INTEGER with no foreign key, so SQLite does not check that the
        // expense row exists.
        db.execSQL("CREATE TABLE " + TABLE_EXPENSE_DETAIL + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_EXPENSE_ID + " INTEGER, " + KEY_DESCRIPTION + " TEXT, " + KEY_DATE + " TEXT, " + KEY_AMOUNT + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every row, uploaded or not, is lost on a version change; onCreate then rebuilds the
        // tables empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VISIT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EXPENSE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EXPENSE_DETAIL);
        onCreate(db);
    }

    /**
     * Returns the new row id, or -1 when the insert failed.
     */
    public long addVisit(AddVisitModel model, String userId) {
        // On first use getWritableDatabase creates the tables through onCreate.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // userId comes from the parameter, not the model, and is what getAllVisit filters on
        // later.
        values.put(KEY_USER_ID, userId);
        values.put(KEY_EXECUTIVE_ID, model.getExecutive_id());
        values.put(KEY_COMPANY_NAME, model.getCompany_name());
        values.put(KEY_ADDRESS, model.getAddress());
        values.put(KEY_PERSON_NAME, model.getPerson_name());
        values.put(KEY_PERSON_MOBILE, model.getPerson_mobile());
        values.put(KEY_NOTE, model.getNote());
        values.put(KEY_VISIT_START, model.getVisit_start());
        values.put(KEY_LOCATION_START, model.getLocation_start());
        values.put(KEY_LOCATION_START_ADDRESS, model.getLocation_start_address());
        values.put(KEY_VISIT_END, model.getVisit_end());
        values.put(KEY_LOCATION_END, model.getLocation_end());
        values.put(KEY_LOCATION_END_ADDRESS, model.getLocation_end_address());
        values.put(KEY_PHOTO, model.getPhoto());
        // insert returns -1 instead of throwing when the row cannot be written; the connection is
        // closed before the id is returned.
        long id = db.insert(TABLE_VISIT, null, values);
        db.close();
        return id;
    }

    /**
     * The visits saved for this user, oldest first.
     */
    public List<AddVisitModel> getAllVisit(String userId) {
        List<AddVisitModel> visitList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Null columns select all of them. AUTOINCREMENT ids only grow and are never reused, so
        // sorting by id is what gives insertion order, even after earlier rows were deleted.
        Cursor cursor = db.query(TABLE_VISIT, null, KEY_USER_ID + " = ?", new String[]{userId}, null, null, KEY_ID);
        while (cursor.moveToNext()) {
            AddVisitModel model = new AddVisitModel();
            // getString on the INTEGER id returns its text form, for example 7 becomes "7".
            model.setId(cursor.getString(cursor.getColumnIndex(KEY_ID)));
            model.setExecutive_id(cursor.getString(cursor.getColumnIndex(KEY_EXECUTIVE_ID)));
            model.setCompany_name(cursor.getString(cursor.getColumnIndex(KEY_COMPANY_NAME)));
            model.setAddress(cursor.getString(cursor.getColumnIndex(KEY_ADDRESS)));
            model.setPerson_name(cursor.getString(cursor.getColumnIndex(KEY_PERSON_NAME)));
            model.setPerson_mobile(cursor.getString(cursor.getColumnIndex(KEY_PERSON_MOBILE)));
            model.setNote(cursor.getString(cursor.getColumnIndex(KEY_NOTE)));
            model.setVisit_start(cursor.getString(cursor.getColumnIndex(KEY_VISIT_START)));
            model.setLocation_start(cursor.getString(cursor.getColumnIndex(KEY_LOCATION_START)));
            model.setLocation_start_address(cursor.getString(cursor.getColumnIndex(KEY_LOCATION_START_ADDRESS)));
            model.setVisit_end(cursor.getString(cursor.getColumnIndex(KEY_VISIT_END)));
            model.setLocation_end(cursor.getString(cursor.getColumnIndex(KEY_LOCATION_END)));
            model.setLocation_end_address(cursor.getString(cursor.getColumnIndex(KEY_LOCATION_END_ADDRESS)));
            model.setPhoto(cursor.getString(cursor.getColumnIndex(KEY_PHOTO)));
            visitList.add(model);
        }
        // The cursor is closed before the database that produced it.
        cursor.close();
        db.close();
        return visitList;
    }

    /**
     * Deletes every saved visit; called once all of them have been uploaded.
     */
    public void deleteAllVisits() {
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause removes the rows of all users, not just the signed-in one.
        db.delete(TABLE_VISIT, null, null);
        db.close();
    }

    /**
     * Returns the new row id, which the expense's items keep as their expense_id.
     */
    public long addExpense(AddExpenseModel model, String userId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_USER_ID, userId);
        values.put(KEY_ADD_DATE, model.getAdd_date());
        values.put(KEY_AMOUNT, model.getAmount());
        values.put(KEY_IMAGE, model.getImage());
        // On failure this is -1; the items' expense_id is taken from this value.
        long id = db.insert(TABLE_EXPENSE, null, values);
        db.close();
        return id;
    }

    /**
     * Meant to run after addExpense, with the id it returned set as expense_id on the model.
     */
    public void addExpenseDetail(AddExpenseDetailModel model) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_EXPENSE_ID, model.getExpense_id());
        values.put(KEY_DESCRIPTION, model.getDescription());
        values.put(KEY_DATE, model.getDate());
        values.put(KEY_AMOUNT, model.getAmount());
        db.insert(TABLE_EXPENSE_DETAIL, null, values);
        db.close();
    }

    /**
     * The expenses saved for this user, oldest first, each with its row id set.
     */
    public List<AddExpenseModel> getAllExpenses(String userId) {
        List<AddExpenseModel> expenseList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Same user filter and id order as getAllVisit.
        Cursor cursor = db.query(TABLE_EXPENSE, null, KEY_USER_ID + " = ?", new String[]{userId}, null, null, KEY_ID);
        while (cursor.moveToNext()) {
            // The token passed in as executive_id is not kept: uploads send the current one.
            AddExpenseModel model = new AddExpenseModel(null,
                    cursor.getString(cursor.getColumnIndex(KEY_ADD_DATE)),
                    cursor.getString(cursor.getColumnIndex(KEY_AMOUNT)),
                    cursor.getString(cursor.getColumnIndex(KEY_IMAGE)));
            // Set after construction because the constructor has no id parameter; items point to
            // this value through expense_id.
            model.setId(cursor.getString(cursor.getColumnIndex(KEY_ID)));
            expenseList.add(model);
        }
        cursor.close();
        db.close();
        return expenseList;
    }

    /**
     * Every saved expense item, of all expenses, oldest first.
     */
    public List<AddExpenseDetailModel> getAllExpenseDetails() {
        List<AddExpenseDetailModel> detailList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // No selection, so items of every user's expenses come back; callers pair them with
        // expenses by expense_id.
        Cursor cursor = db.query(TABLE_EXPENSE_DETAIL, null, null, null, null, null, KEY_ID);
        while (cursor.moveToNext()) {
            // expense_id is read with getInt to fit the model's int field; description, date and
            // amount stay strings.
            detailList.add(new AddExpenseDetailModel(
                    cursor.getInt(cursor.getColumnIndex(KEY_EXPENSE_ID)),
                    cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)),
                    cursor.getString(cursor.getColumnIndex(KEY_DATE)),
                    cursor.getString(cursor.getColumnIndex(KEY_AMOUNT))));
        }
        cursor.close();
        db.close();
        return detailList;
    }

    /**
     * Deletes every saved expense and expense item; called once all of them have been uploaded.
     */
    public void deleteAllExpenses() {
        SQLiteDatabase db = getWritableDatabase();
        // Items are cleared together with expenses, since their expense_id would otherwise point
        // at ids the AUTOINCREMENT table will not hand out again.
        db.delete(TABLE_EXPENSE, null, null);
        db.delete(TABLE_EXPENSE_DETAIL, null, null);
        db.close();
    }
}
