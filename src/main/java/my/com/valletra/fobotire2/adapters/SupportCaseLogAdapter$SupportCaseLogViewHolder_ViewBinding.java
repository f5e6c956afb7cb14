/*
 * Connects a SupportCaseLogViewHolder to the views of one vh_support_log row. These are a date
 * header, a left group with sender, content, time and attachment image, and a right group with
 * content, time and attachment image. The holder constructor's ButterKnife.bind call reaches this
 * class, so all ten fields are set before bind() hides and shows the groups. unbind() drops the
 * holder and then nulls every field.
 */
package my.com.valletra.fobotire2.adapters;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import my.com.valletra.fobotire2.R;

public class SupportCaseLogAdapter$SupportCaseLogViewHolder_ViewBinding implements Unbinder {
  private SupportCaseLogAdapter.SupportCaseLogViewHolder target;

  public SupportCaseLogAdapter$SupportCaseLogViewHolder_ViewBinding(
      SupportCaseLogAdapter.SupportCaseLogViewHolder target, View source) {
    this.target = target;

    // Every lookup throws if the layout lacks the id or holds a view of another class. The left
    // and right groups are looked up as LinearLayout, so the layout must use that class or a
    // subclass for them.
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
    target.tvLeftSender = Utils.findRequiredViewAsType(source, R.id.tvLeftSender, "field 'tvLeftSender'", TextView.class);
    target.tvLeftContent = Utils.findRequiredViewAsType(source, R.id.tvLeftContent, "field 'tvLeftContent'", TextView.class);
    target.tvLeftTime = Utils.findRequiredViewAsType(source, R.id.tvLeftTime, "field 'tvLeftTime'", TextView.class);
    target.ivLeftAttachment = Utils.findRequiredViewAsType(source, R.id.ivLeftAttachment, "field 'ivLeftAttachment'", ImageView.class);
    target.tvRightContent = Utils.findRequiredViewAsType(source, R.id.tvRightContent, "field 'tvRightContent'", TextView.class);
    target.tvRightTime = Utils.findRequiredViewAsType(source, R.id.tvRightTime, "field 'tvRightTime'", TextView.class);
    target.ivRightAttachment = Utils.findRequiredViewAsType(source, R.id.ivRightAttachment, "field 'ivRightAttachment'", ImageView.class);
    target.rlLeft = Utils.findRequiredViewAsType(source, R.id.rlLeft, "field 'rlLeft'", LinearLayout.class);
    target.rlRight = Utils.findRequiredViewAsType(source, R.id.rlRight, "field 'rlRight'", LinearLayout.class);
  }

  public void unbind() {
    SupportCaseLogAdapter.SupportCaseLogViewHolder target = this.target;
    // Guards against clearing twice: the second call throws instead of nulling fields of a holder
    // already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvDate = null;
    target.tvLeftSender = null;
    target.tvLeftContent = null;
    target.tvLeftTime = null;
    target.ivLeftAttachment = null;
    target.tvRightContent = null;
    target.tvRightTime = null;
    target.ivRightAttachment = null;
    target.rlLeft = null;
    target.rlRight = null;
  }
}
