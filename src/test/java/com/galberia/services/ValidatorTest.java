/*
 * Exercises Validator's static e-mail and name checks with accepted and refused samples, and its
 * instance check that a group of EditTexts counts as empty when one of them is blank or holds its
 * own hint as text.
 */
package com.galberia.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The form checks the sign-up, sign-in and migration screens run before anything is sent. */
@RunWith(RobolectricTestRunner.class)
public class ValidatorTest {

	@Test
	public void emailNeedsALocalPartAndADottedDomain() {
		assertTrue(Validator.isValidEmail("ann.lee@example.com"));
		assertTrue(Validator.isValidEmail("a+b@mail.example.co"));
		// A domain without a dot, a space in the local part, a missing local part and the empty
		// string are each refused.
		assertFalse(Validator.isValidEmail("ann.lee@example"));
		assertFalse(Validator.isValidEmail("ann lee@example.com"));
		assertFalse(Validator.isValidEmail("@example.com"));
		assertFalse(Validator.isValidEmail(""));
	}

	@Test
	public void namesTakeLettersOfAnyScriptSpacesApostrophesDotsAndHyphens() {
		assertTrue(Validator.isValidName("Anne-Marie"));
		assertTrue(Validator.isValidName("O'Neil"));
		assertTrue(Validator.isValidName("José St. John"));
		// Digits and other punctuation make a name invalid, and so does the empty string.
		assertFalse(Validator.isValidName("R2D2"));
		assertFalse(Validator.isValidName("Ann!"));
		assertFalse(Validator.isValidName(""));
	}

	@Test
	public void aFieldOfBlanksOrHoldingItsHintCountsAsEmpty() {
		EditText filled = field("Ann", "First name");
		assertFalse(new Validator().isEditTextEmpty(filled, field("Lee", null)));
		assertTrue(new Validator().isEditTextEmpty(filled, field("   ", null)));
		// The field holding "First name" with the same hint counts as empty even though it has
		// text.
		assertTrue(new Validator().isEditTextEmpty(field("First name", "First name"), filled));
	}

	/**
	 * The hint is set before the text so the field holds both; a null hint leaves only the text to
	 * check.
	 */
	private static EditText field(String text, String hint) {
		EditText field = new EditText(RuntimeEnvironment.getApplication());
		field.setHint(hint);
		field.setText(text);
		return field;
	}
}
