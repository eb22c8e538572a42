/*
 * Drives two profile screens through Robolectric against the test server, then checks what the
 * server's member record holds. The first test fills in phone and birthday on the completion
 * screen, confirms the success dialog and expects home to be started. The second steps through the
 * card's questions, one per Next tap, and reads back the saved answers map. Both sign the member
 * in before building the screen. Both also push the main looper by hand, since clicks and server
 * replies only take effect once its queued tasks run.
 */
package com.selnonex.piefivepizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galberia.AdditionalProfileInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import standin.Member;

/**
 * Profile completion after sign-up and the card's additional profile questions, for a signed-in member of the
 * stand-in. Nothing in the app starts these two screens, so they are opened as a caller would.
 */
public class ProfileTest extends AppTestBase {

	@Test
	public void completeProfileSavesPhoneAndBirthdayThenGoesHome() {
		server.addUser("cora@signin.example.com", "secret1", "Cora", "Hill", 0);
		saveSignedInUser("cora@signin.example.com");
		CompleteProfileActivity screen = Robolectric.buildActivity(CompleteProfileActivity.class,
				new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CompleteProfileActivity.class)).setup().get();
		// With both fields still empty, the submit button starts out disabled.
		assertFalse(screen.submitButton.isEnabled());

		((EditText) screen.findViewById(R.id.LoginHome_et_phoneNumber)).setText("4045550123");
		screen.findViewById(R.id.LoginHome_et_Birthdate).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(1990, 2, 5);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("03/05/1990", ((TextView) screen.findViewById(R.id.LoginHome_et_Birthdate)).getText().toString());
		screen.birthdayCheckBox.setChecked(true);
		screen.submitButton.performClick();

		// The update reaches the server off the main thread, so the test polls until the success
		// dialog is showing rather than idling once.
		idleUntil(dialogWithMessage(screen.getString(R.string.profile_updted)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(screen.getString(R.string.INTENT_HOME), nextStarted(screen).getAction());
		Member cora = server.getUser("cora@signin.example.com");
		assertEquals("4045550123", cora.phone);
		assertEquals("1990-03-05", cora.birthday);
	}

	@Test
	public void additionalProfileAnswersAreSavedOnTheMember() {
		server.addUser("quin@signin.example.com", "secret1", "Quin", "Moss", 0);
		launch(launcherIntent()); // loads the card with its profile questions
		saveSignedInUser("quin@signin.example.com");
		AdditionalProfileInfoActivity screen = Robolectric.buildActivity(AdditionalProfileInfoActivity.class).setup().get();
		TextView next = (TextView) screen.findViewById(R.id.btnNext_additional_profile);

		pick(screen, 1);                  // favourite pie (single choice)
		next.performClick();
		// A second Next with nothing chosen leaves visit_frequency out of the answers map
		// entirely.
		next.performClick();              // visit frequency skipped
		pick(screen, 0);                  // dietary (several choices)
		// Options 0 and 2 are both kept and saved as one comma-joined value, Vegetarian,Dairy
		// free.
		pick(screen, 2);
		next.performClick();
		idle();
		((EditText) screen.findViewById(R.id.input_text_answer)).setText("A friend");
		next.performClick();
		idle();
		((RatingBar) screen.findViewById(R.id.rating_bar_answer)).setRating(4);
		next.performClick();
		idle();
		screen.findViewById(R.id.date_time_answer).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 5 is June in the zero-based picker; confirming the date opens a time dialog, and
		// 18:30 completes the saved value 2030-06-14 18:30.
		date.updateDate(2030, 5, 14);
		date.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(18, 30);
		time.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		// The last question labels the button Done, and the tap after it submits the answers.
		assertEquals("Done", next.getText().toString());
		next.performClick();

		final Member quin = server.getUser("quin@signin.example.com");
		// Answers reach the member record asynchronously, so wait until the map is non-empty
		// before reading it.
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !quin.profileFieldAnswers.isEmpty();
			}
		});
		Map<String, String> answers = quin.profileFieldAnswers;
		assertEquals("Margherita", answers.get("favorite_pie"));
		assertFalse(answers.containsKey("visit_frequency"));
		assertEquals("Vegetarian,Dairy free", answers.get("dietary"));
		assertEquals("A friend", answers.get("how_heard"));
		// A rating of 4 is stored as the text 4, with no decimal part.
		assertEquals("4", answers.get("crust_rating"));
		assertEquals("2030-06-14 18:30", answers.get("party_date"));
	}

	// ---------------------------------------------------------------------------------------

	private static void idle() {
		// Robolectric's paused main looper runs posted tasks only when idled; this drains
		// everything queued so far.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Chooses the option at the position in the question's list. */
	private static void pick(Activity screen, int position) {
		// Idle first so the list holds the options of the question now on screen.
		idle();
		ListView list = (ListView) screen.findViewById(R.id.multi_choice_list);
		// The row comes from the adapter rather than the list's children, so the click works
		// before rows are laid out; the position doubles as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static java.util.concurrent.Callable<Boolean> dialogWithMessage(final String message) {
		return new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// The newest dialog is checked on every poll, so a closed dialog, or one with
				// another message, keeps the wait going.
				return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
			}
		};
	}
}
