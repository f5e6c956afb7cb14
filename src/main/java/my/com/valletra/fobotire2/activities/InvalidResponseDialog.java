package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

import my.com.valletra.fobotire2.R;

class InvalidResponseDialog implements Runnable{
    final UploadResponseHandler parent;
    final String message;
    InvalidResponseDialog(UploadResponseHandler parent, String message){
        this.parent = parent;
        this.message = message;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        // A success:false reply passes the server's plain message, shown as it is. An HTTP 400
        // passes the raw JSON body: it keeps only letters, digits, colon, comma, period and
        // space, then drops the text up to the first comma and the key up to the next colon.
        // {"status":400,"error":"Too big: 5 MB, at most"} gives "Too big: 5 MB, at most".
        String errorMessage = message;
        if (message.trim().startsWith("{")) {
            String resp = message.replaceAll("[^a-zA-Z0-9\\:\\,\\. ]", "");
            errorMessage = resp.replaceFirst("^[^,]*,", "").replaceFirst("^[^:]*:", "");
        }
        DialogManager.showConfirmDialog(
                parent.activity,
                parent.activity.getString(R.string.error),
                errorMessage + "\n\n" + parent.activity.getString(R.string.image_is_not_persisted),
                parent.activity.getString(R.string.retry),
                parent.activity.getString(R.string.remove),
                new RetryClickListener(this),
                new RemoveAttachmentClickListener(this));
    }
}
