package com.galberia;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.galberia.application.GalberiaApplication;

/**
 * Shown by the splash screen when the server requires a newer version of the app. It shows the
 * version note (extra "EXTRA_Version_Note") and sends the user to the app's store page; the app
 * cannot be used from here on, so leaving this screen closes the splash as well.
 */
public class ForceUpgradeActivity extends ConfigCheckActivity {

    private static final String EXTRA_Version_Note = "EXTRA_Version_Note";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_upgrade);

        String versionNote = getIntent().getStringExtra(EXTRA_Version_Note);
        TextView noteText = findViewById(R.id.force_upgrade_tv_note);
        // Without a note the layout's own text stays.
        if (!TextUtils.isEmpty(versionNote)) {
            noteText.setText(versionNote);
        }

        findViewById(R.id.force_upgrade_btn_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStorePage();
            }
        });
    }

    /**
     * Opens this app's page in the store app, or on the store's web site when no store app is
     * installed.
     */
    protected void openStorePage() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            } catch (ActivityNotFoundException e2) {
                if (!GalberiaApplication.getAppliation().isRelease())
                    e2.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
