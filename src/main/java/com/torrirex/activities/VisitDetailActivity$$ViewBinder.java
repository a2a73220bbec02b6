/*
 * Connects the visit detail screen's layout views to its fields and later clears them. bind looks
 * up each required view by resource id in the source, casts it to the field's type and assigns it.
 * It then returns an InnerUnbinder holding the target. A view that is not found makes Butter Knife
 * throw, so binding stops at that field. Calling unbind on the returned object sets the same ten
 * fields back to null and drops the target, so it works only once.
 */
package com.torrirex.activities;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.torrirex.R;

public class VisitDetailActivity$$ViewBinder<T extends VisitDetailActivity> implements ViewBinder<T> {
  @CallSuper
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    // The unbinder is made before any lookup, through an overridable factory, so a subclass can
    // return its own InnerUnbinder that clears extra fields.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The description string names the field in the error raised when the id is absent from
    // source.
    view = finder.findRequiredView(source, R.id.text_visit_end_date_time, "field 'textVisitEndDateTime'");
    // A view of another type than the field fails at this assignment.
    target.textVisitEndDateTime = finder.castView(view, R.id.text_visit_end_date_time, "field 'textVisitEndDateTime'");
    view = finder.findRequiredView(source, R.id.text_visit_end_address, "field 'textVisitEndAddress'");
    target.textVisitEndAddress = finder.castView(view, R.id.text_visit_end_address, "field 'textVisitEndAddress'");
    view = finder.findRequiredView(source, R.id.text_party_name, "field 'textPartyName'");
    target.textPartyName = finder.castView(view, R.id.text_party_name, "field 'textPartyName'");
    view = finder.findRequiredView(source, R.id.text_mobile_phone, "field 'textMobilePhone'");
    target.textMobilePhone = finder.castView(view, R.id.text_mobile_phone, "field 'textMobilePhone'");
    view = finder.findRequiredView(source, R.id.text_visit_description, "field 'textVisitDescription'");
    target.textVisitDescription = finder.castView(view, R.id.text_visit_description, "field 'textVisitDescription'");
    view = finder.findRequiredView(source, R.id.text_status, "field 'textStatus'");
    target.textStatus = finder.castView(view, R.id.text_status, "field 'textStatus'");
    view = finder.findRequiredView(source, R.id.text_building, "field 'textBuilding'");
    target.textBuilding = finder.castView(view, R.id.text_building, "field 'textBuilding'");
    view = finder.findRequiredView(source, R.id.image_recycler, "field 'imageRecycler'");
    target.imageRecycler = finder.castView(view, R.id.image_recycler, "field 'imageRecycler'");
    view = finder.findRequiredView(source, R.id.text_no_images, "field 'noImages'");
    target.noImages = finder.castView(view, R.id.text_no_images, "field 'noImages'");
    view = finder.findRequiredView(source, R.id.layout_back, "field 'layoutBack'");
    target.layoutBack = finder.castView(view, R.id.layout_back, "field 'layoutBack'");
    return unbinder;
  }

  /**
   * Subclasses override this to supply an unbinder that also clears their own bindings.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * Holds the bound target until unbind and nulls its view fields, so the views are no longer
   * referenced after the screen is gone.
   */
  protected static class InnerUnbinder<T extends VisitDetailActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @CallSuper
    @Override
    public final void unbind() {
      T target = this.target;
      // A second call finds target already null and throws rather than passing silently.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      this.target = null;
    }

    /**
     * Each field cleared here matches one assigned in bind, so a field added to bind needs a line
     * here too.
     */
    protected void unbind(T target) {
      target.textVisitEndDateTime = null;
      target.textVisitEndAddress = null;
      target.textPartyName = null;
      target.textMobilePhone = null;
      target.textVisitDescription = null;
      target.textStatus = null;
      target.textBuilding = null;
      target.imageRecycler = null;
      target.noImages = null;
      target.layoutBack = null;
    }
  }
}
