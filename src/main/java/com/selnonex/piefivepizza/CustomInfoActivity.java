/*
 * Shows the current card's app disclaimer with tappable links, and closes when its click handler
 * fires.
 */
package com.selnonex.piefivepizza;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.galberia.application.GalberiaApplication;

public class CustomInfoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_info_screen);
		TextView tvDetalis=findViewById(R.id.txt_info_details);
		tvDetalis.setText(GalberiaApplication.getAppliation().getCurrentCard().getAppDisclaimer());
		tvDetalis.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Takes a View so it can serve as a layout onClick handler; it only closes the screen.
	 */
	public void onClickHandler(View view) {
		finish();
	}
}
