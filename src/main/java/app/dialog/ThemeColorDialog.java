/*
 * Lets the user pick one of two colour themes with two buttons, then confirm or cancel.
 * onCreateDialog reads the stored theme id from the THEME_COLOUR_ID preference and highlights the
 * matching button through applyTheme. Each theme button updates themeId and themeName and
 * repaints. Confirm passes the pair to the listener, while cancel only dismisses. The listener is
 * a static field set by newInstance, so every instance shares it and the last call wins.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatButton;

import androidx.core.content.ContextCompat;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

/**
 * 选择主题颜色
 */
public class ThemeColorDialog extends DialogFragment {

    /**
     * Static, so it outlives any single dialog and is replaced by each call to newInstance.
     */
    private static ThemeColorDialog.OnThemeSelectedListener listener;
    /**
     * A value of 1 selects the first button's theme (color_1); 0 or any other value selects the
     * second (color_2).
     */
    private int themeId;
    private String themeName;
    private AppCompatButton firstButton,secondButton;
    private GradientDrawable firstBackground, secondBackground;

    /**
     * Returns the width of the dialog
     */
    private int getDialogWidth() {
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        // set dialog width to 90% of the screen width
        int dialogWidth = (int) (width * 0.9);
        return dialogWidth;
    }

    /**
     * Creates the dialog and sets the listener shared by all instances
     */
    public static ThemeColorDialog newInstance(ThemeColorDialog.OnThemeSelectedListener dialogButtonClickListener) {
        ThemeColorDialog selectColorsFragment = new ThemeColorDialog();
        listener = dialogButtonClickListener;
        return new ThemeColorDialog();
    }

    /**
     * firstButton and secondButton must be inflated before this runs. The selected button gets
     * button_primary_dialog and the other gets button_primary_3px. The fill colours stay fixed,
     * white variant for the first and black for the second, so only the drawable swap marks the
     * choice. Each drawable must be a GradientDrawable, or the cast throws ClassCastException.
     */
    private void applyTheme(int theme){
        if (theme == 1){
            // Drawables are loaded against the application's current activity, not this fragment's
            // activity.
            firstButton.setBackground(ContextCompat.getDrawable(FoboApplication.instance.getCurrentActivity(), R.drawable.button_primary_dialog));
            firstBackground = (GradientDrawable) firstButton.getBackground();
            firstBackground.setColor(getResources().getColor(R.color.colour_white_variant1));

            secondButton.setBackground(ContextCompat.getDrawable(FoboApplication.instance.getCurrentActivity(), R.drawable.button_primary_3px));
            secondBackground = (GradientDrawable) secondButton.getBackground();
            secondBackground.setColor(getResources().getColor(R.color.colour_black));
        }
        else {
            firstButton.setBackground(ContextCompat.getDrawable(FoboApplication.instance.getCurrentActivity(), R.drawable.button_primary_3px));
            firstBackground = (GradientDrawable) firstButton.getBackground();
            firstBackground.setColor(getResources().getColor(R.color.colour_white_variant1));

            secondButton.setBackground(ContextCompat.getDrawable(FoboApplication.instance.getCurrentActivity(), R.drawable.button_primary_dialog));
            secondBackground = (GradientDrawable) secondButton.getBackground();
            secondBackground.setColor(getResources().getColor(R.color.colour_black));
        }
    }
    /**
     * Listener for button click
     */
    public interface OnThemeSelectedListener {
        void onThemeSelected(String themeName, int themeId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View viewInflated = inflater.inflate(R.layout.dialog_color, null);

        Button cancelButton = viewInflated.findViewById(R.id.bn_cancel);

        Button confirmButton = viewInflated.findViewById(R.id.bn_ok);

        firstButton = viewInflated.findViewById(R.id.bn_black);
        secondButton = viewInflated.findViewById(R.id.bn_bright);

        // Defaults to 0 when the preference is unset, which highlights the second button.
        themeId = FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0);
        // Keeps name and id in step: 1 pairs with color_1, and any other value pairs with color_2.
        themeName = getString(themeId == 1 ? R.string.color_1 : R.string.color_2);
        applyTheme(themeId);


        // Tapping a theme button only updates the local selection and its highlight. Nothing is
        // reported until confirm is pressed.
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                themeName = ThemeColorDialog.this.getString(R.string.color_2);
                themeId = 0;
                applyTheme(themeId);
            }
        });
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                themeName = ThemeColorDialog.this.getString(R.string.color_1);
                themeId = 1;
                applyTheme(themeId);
            }
        });

        // Cancel closes the dialog without calling the listener, so the stored preference stays as
        // it was.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThemeColorDialog.this.dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If neither button was tapped, the stored theme's name and id are passed to the
                // listener.
                listener.onThemeSelected(themeName, themeId);
                ThemeColorDialog.this.dismiss();
            }
        });

        builder.setView(viewInflated);

        Dialog dialog = builder.create();

        // Replaces the default window background with a transparent one, so only the inflated
        // layout is drawn.
        ColorDrawable transparentBackground = new ColorDrawable(Color.TRANSPARENT);

        dialog.getWindow().setBackgroundDrawable(transparentBackground);

        // Requested before dialog.show(), because window features must be set before the dialog's
        // content is installed.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Clearing these flags lets the window take focus and work with the soft keyboard.
        dialog.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM );

        dialog.show();

        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // change width of the dialog according to the screen size
        if (getDialog() == null || getDialog().getWindow() == null)
            return;
        // Runs after onCreateDialog, so this width is the final one, for example 972 px on a 1080
        // px screen.
        getDialog().getWindow().setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
