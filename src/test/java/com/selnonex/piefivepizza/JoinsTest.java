/*
 * Walks a new account through sign-up by tapping the real screens. The guest home's Sign Up button
 * opens the form, which is filled and submitted. The code the server holds for that email is
 * entered, the user is then checked as verified, and cancelling the next screen starts the home
 * action. Each screen is opened from the intent the one before it started, so the steps only work
 * in this order.
 */
package com.selnonex.piefivepizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

/**
 * Screens of the first commit that only a flag names: the sign-up paths tell the verification screen to show
 * profile completion (showCompleteProfile), which then leads home.
 */
public class JoinsTest extends AppTestBase {

	@Test
	public void verifyingTheCodeAfterSignUpOpensProfileCompletionThenHome() {
		CustomHomeActivity home = HomeTest.guestHome();
		home.findViewById(R.id.HomeScreen_B_SignUp).performClick();
		Activity login = open(nextStarted(home)).get();
		fill(login, R.id.LoginHome_et_FirstNamePunchAcnt, "Uma");
		fill(login, R.id.LoginHome_et_LastNamePunchAcnt, "Roy");
		fill(login, R.id.LoginHome_et_EmailPunchAcnt, "uma.roy@example.com");
		fill(login, R.id.LoginHome_et_Password, "secret1");
		fill(login, R.id.edit_zip, "30301");
		login.findViewById(R.id.LoginHome_btn_SignUp).performClick();

		Activity code = open(nextStarted(login)).get();
		assertEquals(VerificationCodeActivity.class, code.getClass());
		// The code is looked up on the server by the same email typed into the form, so the two
		// addresses must match.
		fill(code, R.id.pinView, server.getVerificationCode("uma.roy@example.com"));
		code.findViewById(R.id.btn_verify).performClick();

		Intent next = nextStarted(code);
		assertEquals(CompleteProfileActivity.class.getName(), target(next));
		assertTrue(server.getUser("uma.roy@example.com").verified);
		Activity profile = open(next).get();
		profile.findViewById(R.id.view_button_cancel).performClick();
		assertEquals(profile.getString(R.string.INTENT_HOME), nextStarted(profile).getAction());
	}

	/**
	 * Sets the text of the EditText with this id on the given screen; the id must name an EditText
	 * or the cast fails.
	 */
	private static void fill(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}
