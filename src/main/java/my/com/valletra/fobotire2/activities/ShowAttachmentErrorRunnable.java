package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

import my.com.valletra.fobotire2.R;

class ShowAttachmentErrorRunnable implements Runnable {

    final AttachmentUploadCallback callback;

    final String message;

    ShowAttachmentErrorRunnable(AttachmentUploadCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();

        // A success:false reply passes the server's plain message, shown as it is. An HTTP 400
        // passes the raw JSON body: take the value of its "message" pair, else show the body as it is.
        String finalMessage = message;
        if (message.trim().startsWith("{")) {
            String messages = message.replaceAll("[^a-zA-Z0-9\\:\\,\\. ]","");
            // For {"code":"400","message":"Too large"} the strip leaves code:400,message:Too large,
            // and the dialog shows Too large.
            String[] params = messages.split(",");
            for (String p : params) {
                String[] param = p.split(":", 2);
                if (param.length == 2 && param[0].trim().equals("message")) {
                    finalMessage = param[1];
                    break;
                }
            }
        }
        DialogManager.showConfirmDialog(callback.activity, callback.activity.getString(R.string.text_warning), finalMessage + "\n\n" + callback.activity.getString(R.string.toast_remove_attachment), callback.activity.getString(R.string.text_retry), callback.activity.getString(R.string.text_okay), new RetryUploadListener(this), new RemoveAttachmentListener(this));
    }

}
