/*
 * Robolectric tests of DatabaseHandler against SQLite in the test application. One test saves
 * visits under two user ids and checks the per-user read, the insert order and the bulk delete.
 * The other saves expenses with their line items and checks that each item keeps its expense's row
 * id. Each test builds its own handler on the application context.
 */
package com.torrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrirex.database.DatabaseHandler;
import com.torrirex.model.AddExpenseDetailModel;
import com.torrirex.model.AddExpenseModel;
import com.torrirex.model.AddVisitModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The offline store: what is saved under one user is read back for that user only, in order, and
 * the deletes after an upload empty it.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    @Test
    public void visitsAreKeptPerUserUntilDeleted() {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        db.addVisit(visit("Acme Ltd", "/a.jpg,/b.jpg,"), "7");
        // Saved under user 8, so the read for user 7 must leave it out; the count of 2 below
        // proves the filter.
        db.addVisit(visit("Other user's", ""), "8");
        db.addVisit(visit("Beta Corp", ""), "7");

        List<AddVisitModel> visits = db.getAllVisit("7");
        assertEquals(2, visits.size());
        assertEquals("Acme Ltd", visits.get(0).getCompany_name());
        assertEquals("/a.jpg,/b.jpg,", visits.get(0).getPhoto());
        // The tenth constructor argument of the helper comes back as visit end, which pins the
        // column that value lands in.
        assertEquals("12-03-2026 10:15:00", visits.get(0).getVisit_end());
        assertEquals("Beta Corp", visits.get(1).getCompany_name());

        // A single delete clears both users' visits, as the two empty reads check.
        db.deleteAllVisits();
        assertTrue(db.getAllVisit("7").isEmpty());
        assertTrue(db.getAllVisit("8").isEmpty());
    }

    @Test
    public void expensesKeepTheirOwnItemsPerUserUntilDeleted() {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        // addExpense returns the new row id; it is cast to int because the detail model holds an
        // int expense id.
        long first = db.addExpense(new AddExpenseModel("token", "01-03-2026", "300", "/r.jpg,"), "7");
        db.addExpenseDetail(new AddExpenseDetailModel((int) first, "Taxi", "01-03-2026", "100"));
        db.addExpenseDetail(new AddExpenseDetailModel((int) first, "Lunch", "01-03-2026", "200"));
        long other = db.addExpense(new AddExpenseModel("token", "02-03-2026", "50", ""), "8");
        db.addExpenseDetail(new AddExpenseDetailModel((int) other, "Tea", "02-03-2026", "50"));

        List<AddExpenseModel> expenses = db.getAllExpenses("7");
        assertEquals(1, expenses.size());
        assertEquals(String.valueOf(first), expenses.get(0).getId());
        assertEquals("01-03-2026", expenses.get(0).getAdd_date());
        assertEquals("300", expenses.get(0).getAmount());
        assertEquals("/r.jpg,", expenses.get(0).getImage());

        // Items point at their expense by its row id, as the upload matches them.
        List<AddExpenseDetailModel> items = db.getAllExpenseDetails();
        // getAllExpenseDetails takes no user, so all three items come back, user 8's included, in
        // insert order: Taxi, Lunch, Tea.
        assertEquals(3, items.size());
        assertEquals(first, items.get(0).getExpense_id());
        assertEquals("Lunch", items.get(1).getDescription());
        assertEquals(other, items.get(2).getExpense_id());

        db.deleteAllExpenses();
        assertTrue(db.getAllExpenses("7").isEmpty());
        assertTrue(db.getAllExpenses("8").isEmpty());
        // The last assert shows that deleteAllExpenses empties the item table as well as the
        // expense table.
        assertTrue(db.getAllExpenseDetails().isEmpty());
    }

    private static AddVisitModel visit(String company, String photo) {
        return new AddVisitModel("token", company, "MG Road", "Asha", "9000000000", "Guards for two gates",
                "", "", "", "12-03-2026 10:15:00", "18.5,73.8", "Pune", photo);
    }
}
