/*
 * Repeats the attachment upload with the log id, support id and attachment name of the handler,
 * reached through the listener and then the dialog.
 */
package my.com.valletra.fobotire2.activities;

class RetryRunnable implements Runnable{
    final RetryClickListener parent;
    RetryRunnable(RetryClickListener parent){
        this.parent = parent;
    }
    @Override
    public void run() {
        parent.parent.parent.activity.uploadAttachment(
                parent.parent.parent.logId,
                parent.parent.parent.supportId,
                parent.parent.parent.attachmentName);
    }
}
