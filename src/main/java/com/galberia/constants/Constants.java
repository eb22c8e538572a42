package com.galberia.constants;

/**
 * Keys shared by the library's screens, services and receivers: shared preference keys (stored
 * through DeviceResourceHandler unless noted), broadcast actions and intent extras.
 */
public final class Constants {

	private Constants() {
	}

	/** Location validation type (BusinessLocation.getValidationType) for a check-in by receipt image. Compared ignoring case. */
	public static final String IMAGE = "image";

	// Set once the user has refused a permission with "never ask again", so later requests open the settings dialog.
	public static final String CAMERA_PERMISSION_DENIED = "CAMERA_PERMISSION_DENIED";
	public static final String LOCATION_PERMISSION_DENIED = "LOCATION_PERMISSION_DENIED";
	public static final String PHONE_STATE_PERMISSION_DENIED = "PHONE_STATE_PERMISSION_DENIED";

	// Broadcast actions.
	public static final String RECEIVER_CHECKIN_INTENT_FILTER = "com.galberia.RECEIVER_CHECKIN";
	public static final String RECEIVER_PUSH_NOTIFICATION_INTENT_FILTER = "com.galberia.RECEIVER_PUSH_NOTIFICATION";
	public static final String RECEIVER_AWS_IMAGE_URL_INTENT_FILTER = "com.galberia.RECEIVER_AWS_IMAGE_URL";

	// Extras of the RECEIVER_AWS_IMAGE_URL_INTENT_FILTER broadcast: the uploaded image URL, or the error text.
	public static final String AWS_IMAGE = "AWS_IMAGE";
	public static final String AWS_IMAGE_ERROR = "AWS_IMAGE_ERROR";

	// Names of SharedPreferences files (Context.getSharedPreferences) and a key inside the ratings file.
	public static final String SHARED_PREFS_RATINGS = "SHARED_PREFS_RATINGS";
	public static final String SHARED_PREFS_RATINGS_VALUE = "SHARED_PREFS_RATINGS_VALUE";
	public static final String SHARED_PREFS_FEEDBACK_VALUES = "SHARED_PREFS_FEEDBACK_VALUES";

	/** Which login the details screen was opened for (value R.string.str_galberia_user_login). */
	public static final String SHARED_PREF_CHECK_FOR_CURRENT_USER = "SHARED_PREF_CHECK_FOR_CURRENT_USER";
	/** Whether the profile details were verified (R.string.str_verified / R.string.str_not_verified). */
	public static final String SHARED_PREF_IS_VERFIED_DETAILS = "SHARED_PREF_IS_VERFIED_DETAILS";

	// How, and for which push message, the news was marked read.
	public static final String SHARED_PREF_READ_MARK_EVENT_TYPE = "SHARED_PREF_READ_MARK_EVENT_TYPE";
	public static final String SHARED_PREF_READ_MARK_MESSAGE = "SHARED_PREF_READ_MARK_MESSAGE";

	// A check-in or transaction announced by push: flags, the serialized CheckinDetails, the
	// transaction id and the id of the user the push was for.
	public static final String SHARED_PREF_IS_CHECKIN_PUSH_RECEIVED = "SHARED_PREF_IS_CHECKIN_PUSH_RECEIVED";
	public static final String SHARED_PREF_IS_TRANSACTION_PUSH_RECEIVED = "SHARED_PREF_IS_TRANSACTION_PUSH_RECEIVED";
	public static final String SHARED_PREF_CHECKIN_PUSH_MODEL = "SHARED_PREF_CHECKIN_PUSH_MODEL";
	public static final String SHARED_PREF_TRANSACTION_ID = "SHARED_PREF_TRANSACTION_ID";
	public static final String SHARED_PREF_USER_ID = "SHARED_PREF_USER_ID";
}
