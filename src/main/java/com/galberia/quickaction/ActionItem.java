package com.galberia.quickaction;

import com.galberia.models.CheckinDetails;

/**
 * One entry of a QuickAction popup: a punch of the card, by its position, with the check-in that
 * made it.
 */
public class ActionItem {

	private final int index;
	private final CheckinDetails checkinDetails;

	public ActionItem(int index, CheckinDetails checkinDetails) {
		this.index = index;
		this.checkinDetails = checkinDetails;
	}

	/** Position of the punch on the card, from 0. */
	int getIndex() {
		return index;
	}

	CheckinDetails getCheckinDetails() {
		return checkinDetails;
	}
}
