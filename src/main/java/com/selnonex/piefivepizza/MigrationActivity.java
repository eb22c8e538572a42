package com.selnonex.piefivepizza;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galberia.ConfigCheckActivity;
import com.galberia.services.Dialogs;
import com.galberia.services.Validator;

/**
 * Offered to guests when the card allows migration: a member of the previous loyalty program
 * enters the details of that membership (names, e-mail, zip code, phone), which open the sign-up
 * form to be confirmed (INTENT_LOGIN with "From" = "SignUp" and the details in the "user"
 * bundle). Back from that form reopens this screen with "from" = "login" and the same bundle,
 * which fills the fields again. Skipping closes the screen.
 */
public class MigrationActivity extends ConfigCheckActivity implements View.OnClickListener {

    protected EditText firstNameField, lastNameField, emailField, zipField, phoneField;
    protected Validator validator;
    protected Dialogs dialogs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migration);
        validator = new Validator();
        dialogs = new Dialogs(this);

        firstNameField = findViewById(R.id.migration_et_first_name);
        lastNameField = findViewById(R.id.migration_et_last_name);
        emailField = findViewById(R.id.migration_et_email);
        zipField = findViewById(R.id.migration_et_zip);
        phoneField = findViewById(R.id.migration_et_phone);
        findViewById(R.id.migration_btn_continue).setOnClickListener(this);
        findViewById(R.id.migration_btn_skip).setOnClickListener(this);

        Bundle user = getIntent().getBundleExtra("user");
        if ("login".equals(getIntent().getStringExtra("from")) && user != null) {
            firstNameField.setText(user.getString("first_name"));
            lastNameField.setText(user.getString("last_name"));
            emailField.setText(user.getString("email"));
            zipField.setText(user.getString("zip"));
            phoneField.setText(user.getString("phone"));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.migration_btn_continue) {
            confirmDetails();
        } else if (v.getId() == R.id.migration_btn_skip) {
            finish();
        }
    }

    /**
     * Checks the names and e-mail, then opens the sign-up form with the details.
     */
    protected void confirmDetails() {
        String msg = null;
        if (validator.isEditTextEmpty(firstNameField, lastNameField, emailField)) {
            msg = getString(R.string.info_text_enterallfld);
        } else if (!Validator.isValidName(firstNameField.getText().toString())) {
            msg = getString(R.string.str_error_validfield, getString(R.string.str_fname_hint));
        } else if (!Validator.isValidName(lastNameField.getText().toString())) {
            msg = getString(R.string.str_error_validfield, getString(R.string.str_lname_hint));
        } else if (!Validator.isValidEmail(emailField.getText().toString().trim())) {
            msg = getString(R.string.str_error_email);
        }
        if (msg != null) {
            dialogs.showDialog(msg);
            return;
        }

        Bundle user = new Bundle();
        user.putString("first_name", firstNameField.getText().toString().trim());
        user.putString("last_name", lastNameField.getText().toString().trim());
        user.putString("email", emailField.getText().toString().trim());
        user.putString("zip", zipField.getText().toString().trim());
        user.putString("phone", phoneField.getText().toString().trim());

        Intent intent = new Intent(getString(R.string.INTENT_LOGIN));
        intent.putExtra("From", "SignUp");
        intent.putExtra("user", user);
        startActivity(intent);
        finish();
    }
}
