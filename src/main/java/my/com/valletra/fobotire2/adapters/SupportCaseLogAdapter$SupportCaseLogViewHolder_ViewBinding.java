package my.com.valletra.fobotire2.adapters;

import H0.a_2;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import my.com.valletra.fobotire2.R;

/**
 * Fills the ten log holder views by id, covering both the admin and user sides. unbind clears all
 * of them and can run only once.
 */
public class SupportCaseLogAdapter$SupportCaseLogViewHolder_ViewBinding implements Unbinder {
  private SupportCaseLogAdapter.SupportCaseLogViewHolder target;

  public SupportCaseLogAdapter$SupportCaseLogViewHolder_ViewBinding(
      SupportCaseLogAdapter.SupportCaseLogViewHolder target, View source) {
    this.target = target;

    target.tvDate = a_2.c(source, R.id.tvDate, "field 'tvDate'", TextView.class);
    target.tvLeftSender = a_2.c(source, R.id.tvLeftSender, "field 'tvLeftSender'", TextView.class);
    target.tvLeftContent = a_2.c(source, R.id.tvLeftContent, "field 'tvLeftContent'", TextView.class);
    target.tvLeftTime = a_2.c(source, R.id.tvLeftTime, "field 'tvLeftTime'", TextView.class);
    target.ivLeftAttachment = a_2.c(source, R.id.ivLeftAttachment, "field 'ivLeftAttachment'", ImageView.class);
    target.tvRightContent = a_2.c(source, R.id.tvRightContent, "field 'tvRightContent'", TextView.class);
    target.tvRightTime = a_2.c(source, R.id.tvRightTime, "field 'tvRightTime'", TextView.class);
    target.ivRightAttachment = a_2.c(source, R.id.ivRightAttachment, "field 'ivRightAttachment'", ImageView.class);
    target.rlLeft = a_2.c(source, R.id.rlLeft, "field 'rlLeft'", LinearLayout.class);
    target.rlRight = a_2.c(source, R.id.rlRight, "field 'rlRight'", LinearLayout.class);
  }

  /**
   * Releases every view the holder refers to. The target is nulled first, so a second call fails
   * fast with IllegalStateException instead of doing nothing.
   */
  public void unbind() {
    SupportCaseLogAdapter.SupportCaseLogViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every bound field is cleared here. A new bound view needs a line here and in the
    // constructor.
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
