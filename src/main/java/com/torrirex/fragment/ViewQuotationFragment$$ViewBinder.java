/*
 * Binds a ViewQuotationFragment to its inflated layout. The binder looks up five views by id and
 * stores them straight into the fragment's fields, then attaches debouncing click listeners to two
 * more views, both routed to the fragment's display-preference handlers. The returned
 * InnerUnbinder keeps the two clickable views so that a later unbind can null the fragment's
 * fields and detach both listeners. Calling unbind a second time throws.
 */
package com.torrirex.fragment;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.torrirex.R;

public class ViewQuotationFragment$$ViewBinder<T extends ViewQuotationFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(final Finder finder, final T target, Object source) {
        // Created before any lookup so that the click-target fields below have somewhere to go.
        // createUnbinder is protected, so a subclass can supply its own unbinder.
        InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;
        // The description string names the field or method being bound, for Finder's error when a
        // required view is absent; castView then casts to the declared field type.
        view = finder.findRequiredView(source, R.id.quotations_recycler_view, "field 'quotations_recycler_view'");
        target.quotations_recycler_view = finder.castView(view, R.id.quotations_recycler_view, "field 'quotations_recycler_view'");
        view = finder.findRequiredView(source, R.id.text_showing_data, "field 'textShowingData'");
        target.textShowingData = finder.castView(view, R.id.text_showing_data, "field 'textShowingData'");
        view = finder.findRequiredView(source, R.id.input_search, "field 'inputSearch'");
        target.inputSearch = finder.castView(view, R.id.input_search, "field 'inputSearch'");
        view = finder.findRequiredView(source, R.id.text_no_data_available, "field 'textNoDataAvailable'");
        target.textNoDataAvailable = finder.castView(view, R.id.text_no_data_available, "field 'textNoDataAvailable'");
        view = finder.findRequiredView(source, R.id.layout_search, "field 'searchLayout'");
        target.searchLayout = finder.castView(view, R.id.layout_search, "field 'searchLayout'");
        view = finder.findRequiredView(source, R.id.text_change_display_preference, "method 'onChangeDisplayPreference'");
        // The clickable view is kept only in the unbinder, not on the fragment, because the
        // unbinder alone must later clear its listener.
        unbinder.textChangeDisplayPreference = view;
        // DebouncingOnClickListener swallows rapid repeated taps and forwards a single click to
        // doClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(
                    View p0
            ) {
                target.onChangeDisplayPreference();
            }
        });
        view = finder.findRequiredView(source, R.id.image_change_display_preference, "method 'onChangeDisplayPreferenceByImage'");
        unbinder.imageChangeDisplayPreference = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(
                    View p0
            ) {
                target.onChangeDisplayPreferenceByImage();
            }
        });
        return unbinder;
    }

    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<>(target);
    }

    protected static class InnerUnbinder<T extends ViewQuotationFragment> implements Unbinder {
        /**
         * Non-null until unbind runs; the null check in unbind uses this to reject a second call.
         */
        private T target;

        View textChangeDisplayPreference;

        View imageChangeDisplayPreference;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // Nulls target only after the field and listener cleanup, so a subclass override of
            // unbind(T) still receives the live fragment.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            unbind(target);
            target = null;
        }

        protected void unbind(T target) {
            target.quotations_recycler_view = null;
            target.textShowingData = null;
            target.inputSearch = null;
            target.textNoDataAvailable = null;
            target.searchLayout = null;

            // Removing the listeners drops the anonymous classes that hold the fragment, so the
            // views no longer reference it.
            textChangeDisplayPreference.setOnClickListener(null);
            imageChangeDisplayPreference.setOnClickListener(null);
        }
    }
}
