/*
 * Binds a SupportFaqViewHolder to the text and row views of one vh_faq_item row and clears them on
 * unbind. ButterKnife.bind in the holder constructor reaches this class, so both fields are set
 * before any bind call.
 */
package my.com.valletra.fobotire2.adapters;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import my.com.valletra.fobotire2.R;

public class SupportFaqAdapter$SupportFaqViewHolder_ViewBinding implements Unbinder {
  private SupportFaqAdapter.SupportFaqViewHolder target;

  public SupportFaqAdapter$SupportFaqViewHolder_ViewBinding(
      SupportFaqAdapter.SupportFaqViewHolder target, View source) {
    this.target = target;

    // Throws during holder creation if either id is missing or holds a view of another class.
    target.tvItem = Utils.findRequiredViewAsType(source, R.id.tvItem, "field 'tvItem'", TextView.class);
    target.rlItem = Utils.findRequiredViewAsType(source, R.id.rlItem, "field 'rlItem'", RelativeLayout.class);
  }

  public void unbind() {
    SupportFaqAdapter.SupportFaqViewHolder target = this.target;
    // Calling unbind twice throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvItem = null;
    target.rlItem = null;
  }
}
