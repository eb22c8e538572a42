/*
 * Extends the capture screen's buttons so that tapping textview_close finishes the scan with
 * RESULT_CANCELED and an empty result intent, after the base setupButtons has run.
 */
package com.selnonex.piefivepizza;

import android.content.Intent;
import android.view.View;

import com.galberia.CustomZxingCaptureActivity;

public class CustomCustomZxingCaptureActivity extends CustomZxingCaptureActivity {

    @Override
    protected void setupButtons() {
        super.setupButtons();

        View v = findViewById(R.id.textview_close);
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);

                finish();
            }
        });
    }
}
