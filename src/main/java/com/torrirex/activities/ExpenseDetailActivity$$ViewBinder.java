/*
 * ButterKnife binder that looks up the views of an ExpenseDetailActivity layout and assigns them
 * to its annotated fields. It returns an Unbinder that later sets those fields back to null. bind
 * resolves each id through the Finder against the given source, requires the view to exist, and
 * casts it to the field's type. The quoted field name is used in the error raised when a lookup
 * fails. InnerUnbinder keeps the target until unbind is called once, and a second call throws.
 */
package com.torrirex.activities;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.torrirex.R;

public class ExpenseDetailActivity$$ViewBinder<T extends ExpenseDetailActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created before the lookups. If a required view is missing, the lookup throws
    // and no unbinder is returned.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    target.textCheckedInDate = finder.castView(finder.<View>findRequiredView(source, R.id.text_checked_in_date_time, "field 'textCheckedInDate'"), R.id.text_checked_in_date_time, "field 'textCheckedInDate'");
    target.textGrandTotal = finder.castView(finder.<View>findRequiredView(source, R.id.text_grand_total, "field 'textGrandTotal'"), R.id.text_grand_total, "field 'textGrandTotal'");
    target.imageExpenseRecycler = finder.castView(finder.<View>findRequiredView(source, R.id.image_expense_recycler, "field 'imageExpenseRecycler'"), R.id.image_expense_recycler, "field 'imageExpenseRecycler'");
    target.expenseRecyclerView = finder.castView(finder.<View>findRequiredView(source, R.id.expenses_recycler_view, "field 'expenseRecyclerView'"), R.id.expenses_recycler_view, "field 'expenseRecyclerView'");
    target.textNoExpenseImage = finder.castView(finder.<View>findRequiredView(source, R.id.text_no_expense_image, "field 'textNoExpenseImage'"), R.id.text_no_expense_image, "field 'textNoExpenseImage'");
    target.progressBarExpenseImages = finder.castView(finder.<View>findRequiredView(source, R.id.progress_bar_expense_images, "field 'progressBarExpenseImages'"), R.id.progress_bar_expense_images, "field 'progressBarExpenseImages'");
    target.back = finder.castView(finder.<View>findRequiredView(source, R.id.layout_back, "field 'back'"), R.id.layout_back, "field 'back'");
    return unbinder;
  }

  /**
   * Protected, so a subclass binder can supply an unbinder that clears extra fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends ExpenseDetailActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @SuppressWarnings("ResourceType")
    @Override
    public final void unbind() {
      // Clearing the target after the first unbind makes a repeat call fail fast instead of
      // clearing the fields twice.
      if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(this.target);
      this.target = null;
    }

    /**
     * Must null the same fields that bind sets, so the activity keeps no views after unbinding.
     */
    protected void unbind(T target) {
      target.textCheckedInDate = null;
      target.textGrandTotal = null;
      target.imageExpenseRecycler = null;
      target.expenseRecyclerView = null;
      target.textNoExpenseImage = null;
      target.progressBarExpenseImages = null;
      target.back = null;
    }
  }
}
