/*
 * Wires ViewVisitFragment to its layout. bind looks up five required views and stores them in the
 * fragment's fields, then attaches click listeners to two more views that call the fragment's
 * display-preference methods. The returned InnerUnbinder keeps the target and those two click
 * views, so unbind can null the fields and detach the listeners, and it can run only once.
 */
package com.torrirex.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.torrirex.R;

public class ViewVisitFragment$$ViewBinder<T extends ViewVisitFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    // Created first so each click view can be recorded on it as soon as its listener is set.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // A missing id fails the lookup with the quoted description; castView then converts the found
    // view to the field's declared type.
    target.visitsRecyclerView = finder.castView(finder.findRequiredView(source, R.id.visits_recycler_view, "field 'visitsRecyclerView'"), R.id.visits_recycler_view, "field 'visitsRecyclerView'");
    target.visitSearchCardView = finder.castView(finder.findRequiredView(source, R.id.card_search, "field 'visitSearchCardView'"), R.id.card_search, "field 'visitSearchCardView'");
    target.textShowingData = finder.castView(finder.findRequiredView(source, R.id.text_showing_data, "field 'textShowingData'"), R.id.text_showing_data, "field 'textShowingData'");
    target.inputSearch = finder.castView(finder.findRequiredView(source, R.id.input_search, "field 'inputSearch'"), R.id.input_search, "field 'inputSearch'");
    target.textNoDataAvailable = finder.castView(finder.findRequiredView(source, R.id.text_no_data_available, "field 'textNoDataAvailable'"), R.id.text_no_data_available, "field 'textNoDataAvailable'");
    view = finder.findRequiredView(source, R.id.text_change_display_preference, "method 'onChangeDisplayPreference'");
    unbinder.changeDisplayPreferenceView = view;
    // The debouncing listener ignores further clicks until the main thread re-enables it after the
    // current one, so a double tap does not open the picker twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChangeDisplayPreference();
      }
    });
    view = finder.findRequiredView(source, R.id.image_change_display_preference, "method 'onChangeDisplayPreferenceByImage'");
    unbinder.changeDisplayPreferenceByImageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChangeDisplayPreferenceByImage();
      }
    });
    return unbinder;
  }

  /**
   * Overridable so a subclass binder can supply its own InnerUnbinder.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends ViewVisitFragment> implements Unbinder {
    private T target;

    View changeDisplayPreferenceView;

    View changeDisplayPreferenceByImageView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled after the first pass, so a second call throws instead of touching cleared
      // views.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.visitsRecyclerView = null;
      target.visitSearchCardView = null;
      target.textShowingData = null;
      target.inputSearch = null;
      target.textNoDataAvailable = null;

      // Listeners are removed from the stored views because no fragment field holds these two
      // views.
      changeDisplayPreferenceView.setOnClickListener(null);
      changeDisplayPreferenceByImageView.setOnClickListener(null);
    }
  }
}
