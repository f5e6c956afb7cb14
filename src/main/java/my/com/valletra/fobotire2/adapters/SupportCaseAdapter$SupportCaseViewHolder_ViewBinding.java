/*
 * Wires a SupportCaseViewHolder to the id, title, content and row views of one support-case item
 * and clears them on unbind. ButterKnife.bind in the holder constructor reaches this class, so the
 * fields are set before any bind call uses them.
 */
package my.com.valletra.fobotire2.adapters;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import my.com.valletra.fobotire2.R;

public class SupportCaseAdapter$SupportCaseViewHolder_ViewBinding implements Unbinder {
  private SupportCaseAdapter.SupportCaseViewHolder target;

  public SupportCaseAdapter$SupportCaseViewHolder_ViewBinding(
      SupportCaseAdapter.SupportCaseViewHolder target, View source) {
    this.target = target;

    // A missing id, or a view of another class, throws at once during holder creation rather than
    // on a later bind.
    target.tvId = Utils.findRequiredViewAsType(source, R.id.tvId, "field 'tvId'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.tvContent = Utils.findRequiredViewAsType(source, R.id.tvContent, "field 'tvContent'", TextView.class);
    target.rlItem = Utils.findRequiredViewAsType(source, R.id.rlItem, "field 'rlItem'", RelativeLayout.class);
  }

  public void unbind() {
    SupportCaseAdapter.SupportCaseViewHolder target = this.target;
    // Unbinding twice throws, because the first call already dropped the holder.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvId = null;
    target.tvTitle = null;
    target.tvContent = null;
    target.rlItem = null;
  }
}
