/*
 * Repeats the attachment upload with the same log id, support id and attachment name, reached
 * through the click listener, dialog and handler chain.
 */
package my.com.valletra.fobotire2.activities;

class ServerRetryRunnable implements Runnable{
    final ServerRetryClickListener parent;
    ServerRetryRunnable(ServerRetryClickListener parent){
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
