/*
 * A two-stage screen that asks for an email and then a six-digit code before migration. The
 * codeSent flag picks the stage inside the shared submit handler. A valid email updates the
 * instruction text and shows the hidden code layout. Completed entries in the PIN field are stored
 * in enteredCode, which the next submit compares with expectedCode. Cancel, the toolbar home arrow
 * and the back key all go through onBackPressed, which opens FoboMainActivity.
 */
package my.com.valletra.fobotire2.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.poovam.pinedittextfield.PinField;
import com.poovam.pinedittextfield.SquarePinField;

import my.com.valletra.fobotire2.R;
import app.document.DialogManager;
import my.com.valletra.fobotire2.utils.EmailValidator;

public class MigrationActivity extends AppCompatActivity implements View.OnClickListener {
    private Button submitButton;
    private Button cancelButton;
    private EditText emailField;
    private TextView instructionView;
    private SquarePinField pinField;
    private LinearLayout codeLayout;


    /**
     * Stays "" until the PIN field reports a complete entry, and the submit handler treats "" as
     * no code entered.
     */
    private String enteredCode = "";
    private String expectedCode = "123456";

    private String email;
    /**
     * Set to true once after a valid email and never set back, so every later submit is handled as
     * a code check.
     */
    private Boolean codeSent = false;

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, FoboMainActivity.class));
        this.finish();
        super.onBackPressed();
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnSubmit:
                // Code stage: an empty code and a wrong code both show the same
                // error_migration_code warning.
                if (codeSent) {
                    if (this.enteredCode.equals("")) {
                        Log.e("Migration", "Invalid Code");
                        DialogManager.showInfoWarningDialog(this, getString(R.string.dialog_warning), this.getString(R.string.error_migration_code), null);
                    } else {
                        Log.e("Migration", this.enteredCode + " vs " + this.expectedCode);
                        if (this.enteredCode.equals(this.expectedCode)) {
                            Log.e("Migration", "Starting Migration");
                        } else {
                            Log.e("Migration", "Invalid Code");
                            DialogManager.showInfoWarningDialog(this, getString(R.string.dialog_warning), this.getString(R.string.error_migration_code), null);
                            pinField.clearComposingText();

                        }
                    }
                } else {
                    // Both conditions use the trimmed text, so an address padded with spaces is
                    // accepted and stored without the spaces.
                    if (!(EmailValidator.isValidEmail(this.emailField.getText().toString().trim()) && !TextUtils.isEmpty(this.emailField.getText().toString().trim()))) {
                        Log.e("Migration", "Invalid Email");
                        DialogManager.showInfoWarningDialog(this, getString(R.string.dialog_warning), this.getString(R.string.error_invalid_email), null);

                    } else {
                        Log.e("Migration", "Getting Code");
                        email = emailField.getText().toString().trim();
                        DialogManager.showLoadingDialog(this, this.getString(R.string.please_wait), this.getString(R.string.migrate_checking_email));
                        // migrate_send_code is used as a format string with the email as its
                        // argument, for example so the instruction names the address the code goes
                        // to.
                        instructionView.setText(String.format(this.getString(R.string.migrate_send_code), email));
                        codeLayout.setVisibility(View.VISIBLE);
                        codeSent = true;
                        DialogManager.dismissLoadingDialog();
                    }

                }
                break;
            case R.id.btnCancel:
                onBackPressed();
                break;
        }
    }

    public void resendCode(View view) {
        // Resending the code is not implemented
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_migration);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle(R.string.migration);

        this.submitButton = this.findViewById(R.id.btnSubmit);
        this.cancelButton = this.findViewById(R.id.btnCancel);
        this.emailField = this.findViewById(R.id.etEmail);
        this.instructionView = this.findViewById(R.id.tvInstruction);
        this.pinField = this.findViewById(R.id.code);
        this.codeLayout = this.findViewById(R.id.llCode);
        // Hidden at start so that only the email stage is visible until a valid email is
        // submitted.
        this.codeLayout.setVisibility(View.GONE);
        this.submitButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);

        // The listener only records the entry; nothing is checked until the submit button is
        // pressed.
        this.pinField.setOnTextCompleteListener(new PinField.OnTextCompleteListener() {
            @Override
            public boolean onTextComplete(String content) {
                MigrationActivity.this.enteredCode = content;
                Log.e("Migration", "Code:" + MigrationActivity.this.enteredCode);
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow goes through onBackPressed, so it also opens FoboMainActivity before the
        // superclass handles the item.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
