package com.galberia.fragment;

/**
 * Implemented by the screen that hosts the profile question fragments (DateTimeFragment,
 * InputTextFragment, MultiChoiceFragment, RatingsFragment). Each fragment reports the answer of
 * its question as the user gives or clears it.
 */
public interface OnAnswerUpdated {

	/**
	 * The typed answer, called on every change while the text is not empty.
	 */
	void onAddedTextInInput(String answer);

	/**
	 * The typed text was cleared.
	 */
	void onInputTextRemoved();

	/**
	 * A choice, date/time or rating answer was taken back, leaving the question unanswered.
	 */
	void onListItemUnselected();

	/**
	 * A choice, date/time or rating answer was given.
	 */
	void onListTimeSelected(String timeAnswer);
}
