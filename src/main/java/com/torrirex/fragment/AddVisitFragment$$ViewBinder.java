/*
 * Wires an AddVisitFragment to its inflated layout and releases it again. bind looks up each
 * required view by id in the source, casts it into the matching field on the target, and attaches
 * debounced click handlers for the images text and the submit button. InnerUnbinder keeps the
 * target and those two clicked views, so unbind can detach the listeners and null every bound
 * field. bind must run before the fragment uses any of these fields, and the returned unbinder can
 * be unbound only once.
 */
package com.torrirex.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.torrirex.R;

/**
 * Generic over T so a subclass of AddVisitFragment can be bound with the same field layout.
 */
public class AddVisitFragment$$ViewBinder<T extends AddVisitFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    // Created first so the two clickable views can be recorded on it as they are found.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView throws when the id is not in the layout, naming the field from the
    // description string, so every listed id must exist in the inflated view.
    view = finder.findRequiredView(source, R.id.image_expenses, "field 'image_expenses'");
    // castView converts to the field's declared type; a widget of another type in the layout makes
    // this throw.
    target.image_expenses = finder.castView(view, R.id.image_expenses, "field 'image_expenses'");
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.text_visit_end_date_time, "field 'textVisitEndDateTime'");
    target.textVisitEndDateTime = finder.castView(view, R.id.text_visit_end_date_time, "field 'textVisitEndDateTime'");
    view = finder.findRequiredView(source, R.id.text_visit_end_address, "field 'textVisitEndAddress'");
    target.textVisitEndAddress = finder.castView(view, R.id.text_visit_end_address, "field 'textVisitEndAddress'");
    view = finder.findRequiredView(source, R.id.card_visit_ended, "field 'cardVisitEnded'");
    target.cardVisitEnded = finder.castView(view, R.id.card_visit_ended, "field 'cardVisitEnded'");
    view = finder.findRequiredView(source, R.id.card_visit_detail, "field 'cardVisitDetail'");
    target.cardVisitDetail = finder.castView(view, R.id.card_visit_detail, "field 'cardVisitDetail'");
    view = finder.findRequiredView(source, R.id.card_submit_visit, "field 'cardSubmitVisit'");
    target.cardSubmitVisit = finder.castView(view, R.id.card_submit_visit, "field 'cardSubmitVisit'");
    view = finder.findRequiredView(source, R.id.input_party_name, "field 'inputPartyName'");
    target.inputPartyName = finder.castView(view, R.id.input_party_name, "field 'inputPartyName'");
    view = finder.findRequiredView(source, R.id.input_person_name, "field 'inputPersonName'");
    target.inputPersonName = finder.castView(view, R.id.input_person_name, "field 'inputPersonName'");
    view = finder.findRequiredView(source, R.id.input_mobile_phone, "field 'inputMobilePhone'");
    target.inputMobilePhone = finder.castView(view, R.id.input_mobile_phone, "field 'inputMobilePhone'");
    view = finder.findRequiredView(source, R.id.input_visit_description, "field 'inputDescription'");
    target.inputDescription = finder.castView(view, R.id.input_visit_description, "field 'inputDescription'");
    view = finder.findRequiredView(source, R.id.input_building, "field 'inputBuilding'");
    target.inputBuilding = finder.castView(view, R.id.input_building, "field 'inputBuilding'");
    // The description names both the field and the method because this one view serves both.
    view = finder.findRequiredView(source, R.id.text_images, "field 'textImages' and method 'onTextImages'");
    target.textImages = finder.castView(view, R.id.text_images, "field 'textImages'");
    // Kept on the unbinder so unbind can remove this listener later.
    unbinder.textImagesView = view;
    // DebouncingOnClickListener ignores clicks that follow too closely on the last one, so a quick
    // double tap starts the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTextImages();
      }
    });
    // Only a listener is attached here; the submit button has no field on the target.
    view = finder.findRequiredView(source, R.id.button_submit_visit, "method 'onSubmitVisit'");
    unbinder.submitVisitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubmitVisit();
      }
    });
    return unbinder;
  }

  /**
   * Overridable hook so a subclass binder can supply its own unbinder type.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends AddVisitFragment> implements Unbinder {
    private T target;

    View textImagesView;

    View submitVisitView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // The first unbind nulls target, so a second call lands here and throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Cleared after the fields are nulled, which arms the guard above for any repeat call.
      target = null;
    }

    protected void unbind(T target) {
      target.image_expenses = null;
      target.progressBar = null;
      target.textVisitEndDateTime = null;
      target.textVisitEndAddress = null;
      target.cardVisitEnded = null;
      target.cardVisitDetail = null;
      target.cardSubmitVisit = null;
      target.inputPartyName = null;
      target.inputPersonName = null;
      target.inputMobilePhone = null;
      target.inputDescription = null;
      target.inputBuilding = null;
      // The listener goes before the field is cleared; this view reference lives on the unbinder,
      // not the target.
      textImagesView.setOnClickListener(null);
      target.textImages = null;
      submitVisitView.setOnClickListener(null);
    }
  }
}
