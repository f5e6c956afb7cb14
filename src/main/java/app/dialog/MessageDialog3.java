/*
 * Shows either a stored marketing image or a text message, optionally with yes/no buttons, and
 * reports which button was pressed. newInstance puts the title, key, text and both mode flags into
 * the arguments and keeps the ResultListener in a field. onCreate reads them back, and
 * onCreateDialog picks the views to show from isImage and isQuestion. Each button dismisses the
 * dialog and then passes the key, with true for yes or false for no.
 */
package app.dialog;

import app.document.BitmapUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

public class MessageDialog3 extends DialogFragment implements View.OnClickListener
{
    String title;
    String key;
    String text;
    boolean isImage;
    boolean isQuestion;
    ResultListener listener;

    /**
     * GONE removes the view from the layout, while makeInvisible keeps its space; null views are
     * ignored.
     */
    private void hideView(View v)
    {
        if(v!=null) {
            v.setVisibility(View.GONE);
        }
    }

    private void loadMarketingImage(ImageView imageView) {
        // Reads the image from the app's external files directory; if the file is missing, the
        // dialog is dismissed and the view stays empty.
        File file = new File(FoboApplication.instance.getExternalFilesDir(null), "marketing_profile.png");
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            bitmap=BitmapUtils.prepareBitmap(bitmap);
            imageView.setImageBitmap(bitmap);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            dismiss();
        }
        imageView.invalidate();
    }

    private void makeInvisible(View v)
    {
        if(v!=null) {
            v.setVisibility(View.INVISIBLE);
        }
    }

    private int dialogWidth()
    {
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        return
                (int)(width*0.9);
    }
    /**
     * isBitmap is stored under the name isImage.
     */
    public static MessageDialog3 newInstance(String title, String key,  boolean isBitmap, boolean isQuestion, String text, ResultListener listener)
    {
        MessageDialog3 d = new MessageDialog3();

        // The 1 is only an initial capacity; five entries are stored.
        Bundle b = new Bundle(1);
        b.putString("title", title);
        b.putString("key", key);
        b.putString("textMessage", text);
        b.putBoolean("isImage", isBitmap);
        b.putBoolean("isQuestion", isQuestion);

        d.setArguments(b);

        // The listener is not in the arguments, so a recreated instance reports nothing.
        d.listener = listener;
        return(d);
    }

    private void showView(View v)
    {
        if(v!=null) {
            v.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v)
    {
        // button2 is yes and button is no. The dialog is dismissed first, so the listener runs
        // while it is already closing.
        switch(v.getId())
        {
            case R.id.button2:
                dismiss();
                if(listener!=null)
                    listener.onResult(key, true);
                break;
            case R.id.button:
                dismiss();
                if(listener!=null)
                    listener.onResult(key, false);
                break;

        }
    }

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);

        title = getArguments().getString("title");
        key = getArguments().getString("key");
        text = getArguments().getString("textMessage");
        // The true defaults apply only when a key is missing; newInstance always sets both.
        isImage = getArguments().getBoolean("isImage", true);
        isQuestion = getArguments().getBoolean("isQuestion", true);

    }

    @Override
    public Dialog onCreateDialog(Bundle b) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.message_dialog2, null, false);

        ImageView image = v.findViewById(R.id.imageView2);
        TextView textMessage = v.findViewById(R.id.textView4);
        LinearLayout buttonPanel = v.findViewById(R.id.linearLayout);
        Button no = v.findViewById(R.id.button);
        Button yes = v.findViewById(R.id.button2);

        // With an image and a question, the image and buttons show; with an image and no question,
        // the buttons are invisible but keep their space. In text mode the buttons always show,
        // whatever isQuestion says.
        if(isImage)
        {
            showView(image);
            hideView(textMessage);

            loadMarketingImage(image);

            if(isQuestion)
                showView(buttonPanel);
            else
                makeInvisible(buttonPanel);
        }
        else
        {
            hideView(image);
            showView(textMessage);

            textMessage.setText(text);

            showView(buttonPanel);
        }

        no.setOnClickListener(this);
        yes.setOnClickListener(this);

        builder.setTitle(title);
        builder.setView(v);


        AlertDialog d = builder.create();

        return (d);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only non-production builds get a transparent window background.
        if(!FoboApplication.instance.isProduction())
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return getView();
    }

    @Override
    public void onPause()
    {
        // The dialog is kept across a pause.
        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if((getDialog() != null) && (getDialog().getWindow()!=null))
        {
            // 90% of the display width, with the height wrapping the content.
            getDialog().getWindow().setLayout(dialogWidth(),ViewGroup.LayoutParams.WRAP_CONTENT);
        }


    }
    public interface ResultListener
    {
        /**
         * key echoes the value passed to newInstance; confirmed is true only for button2.
         */
        void onResult(String key, boolean confirmed);
    }
}
