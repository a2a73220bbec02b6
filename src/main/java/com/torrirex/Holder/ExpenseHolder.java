/*
 * Holds one static boolean flag, false until some code sets it.
 */
package com.torrirex.Holder;

public class ExpenseHolder {
    public static boolean isNewExpenseAdded=false;
}
