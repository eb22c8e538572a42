package com.galberia.application;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.Location;

import com.galberia.config.AppSpecificConstatnts;
import com.galberia.models.BalanceDetails;
import com.galberia.models.Card;
import com.galberia.models.CheckinDetails;
import com.galberia.models.User;
import com.galberia.models.UserNotificationV2;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.services.Serializer;
import com.galberia.utilities.GalberiaLogin;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.shape.apiguard.ApiGuard;

import java.util.ArrayList;

/**
 * Base application of a loyalty app. It holds the session: the signed-in user (saved on the
 * device), the loyalty card (program) with its locations, the last known location and the state
 * of check-ins made in this session. The app supplies its API client credentials.
 */
public abstract class GalberiaApplication extends Application {

	/** Device resources key of the saved signed-in user (Serializer string). */
	private static final String KEY_CURRENT_USER = "current_user";
	/** Device resources key of the saved loyalty card (Serializer string). */
	private static final String KEY_CURRENT_CARD = "current_card";

	private static GalberiaApplication application;

	private User currentUser;
	private Card currentCard;
	private BalanceDetails balanceDetails;
	private Location location;
	private String barCode;
	private Card.ValidationType validationType;
	private ArrayList<UserNotificationV2> userNotifications;

	private boolean checkinDirty = true;
	private ArrayList<CheckinDetails> checkinDetails;
	/** Location ids of this session's check-ins, oldest first. */
	private ArrayList<String> checkinLocations = new ArrayList<String>();
	private String createFeedbackId = "";
	private boolean metadataUpdatedInBackground = false;

	private ApiGuard apiGuard;

	/**
	 * The running application; null before onCreate.
	 */
	public static GalberiaApplication getAppliation() {
		return application;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
		MyVolley.init(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	/** Client id of the app on the loyalty server, sent with every signed call. */
	public abstract String getHMacClientId();

	/** Secret shared with the loyalty server, used to sign calls. */
	public abstract String getHMacSecretId();

	/**
	 * True unless the app was built debuggable; debug output (stack traces) is printed only when
	 * false.
	 */
	public boolean isRelease() {
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
	}

	/**
	 * Full URL of an API whose path is the given string resource.
	 */
	public String getEndPoint(int apiResId) {
		return getEndPoint(getString(apiResId));
	}

	/**
	 * Full URL of an API path (starting with "/") on the loyalty server.
	 */
	public String getEndPoint(String apiPath) {
		return AppSpecificConstatnts.getBaseApi() + apiPath;
	}

	public DeviceResourceHandler getDeviceResourceHandler() {
		return DeviceResourceHandler.getInstance(this);
	}

	/**
	 * The anti-bot guard that adds headers to sign-in and sign-up calls and reads the server's
	 * answers to them. Made on first use.
	 */
	public synchronized ApiGuard getApiGuard() {
		if (apiGuard == null)
			apiGuard = new ApiGuard(this);
		return apiGuard;
	}

	// ---- signed-in user

	/**
	 * The signed-in user, or null for a guest.
	 */
	public User getCurrentUser() {
		return currentUser;
	}

	/**
	 * Makes the user the signed-in user for this run of the app (without saving it).
	 */
	public void initCurrentUser(User user) {
		currentUser = user;
	}

	/**
	 * As initCurrentUser(user); with save, the user is also saved on the device (read back at the
	 * next start), or the saved user removed when user is null.
	 */
	public void initCurrentUser(User user, boolean save) {
		initCurrentUser(user);
		if (save) {
			if (user != null)
				getDeviceResourceHandler().addToSharedPref(KEY_CURRENT_USER, Serializer.serialize(user));
			else
				getDeviceResourceHandler().clearSharedPref(KEY_CURRENT_USER);
		}
	}

	/**
	 * The signed-in user's auth token (the Authorization header of user calls), or null for a
	 * guest.
	 */
	public String getAuthToken() {
		return currentUser != null ? currentUser.getAuthToken() : null;
	}

	/**
	 * True for a signed-in user whose profile lacks a first or a last name (missing, empty or the
	 * text "null"), who therefore has to complete it on the details screen. False for null.
	 */
	public boolean isUserNotExist(User user) {
		if (user == null)
			return false;
		return isMissing(user.getFirstName()) || isMissing(user.getLastName());
	}

	private static boolean isMissing(String value) {
		return value == null || value.trim().length() == 0 || value.equalsIgnoreCase("null");
	}

	/**
	 * Ends the session of the signed-in user: Facebook session, saved and current user, and the
	 * user's check-in, balance and news state. The card is kept, it belongs to the app.
	 */
	public void logout(Activity activity) {
		GalberiaLogin.clearFBSession(activity);
		initCurrentUser(null, true);
		balanceDetails = null;
		userNotifications = null;
		barCode = null;
		checkinDetails = null;
		checkinLocations = new ArrayList<String>();
		checkinDirty = true;
	}

	// ---- loyalty card

	/**
	 * The app's loyalty card (program settings and locations); after a restart the one saved by
	 * the last setCurrentCard, or null when none was ever loaded.
	 */
	public Card getCurrentCard() {
		if (currentCard == null) {
			currentCard = (Card) Serializer.deserialize(getDeviceResourceHandler().getDataFromSharedPref(KEY_CURRENT_CARD));
		}
		return currentCard;
	}

	/**
	 * Keeps the card and saves it on the device.
	 */
	public void setCurrentCard(Card card) {
		currentCard = card;
		if (card != null)
			getDeviceResourceHandler().addToSharedPref(KEY_CURRENT_CARD, Serializer.serialize(card));
		else
			getDeviceResourceHandler().clearSharedPref(KEY_CURRENT_CARD);
	}

	public BalanceDetails getBalanceDetails() {
		return balanceDetails;
	}

	public void setBalanceDetails(BalanceDetails balanceDetails) {
		this.balanceDetails = balanceDetails;
	}

	// ---- check-ins

	/**
	 * True when the check-ins shown may be out of date and have to be fetched again.
	 */
	public boolean isCheckinDirty() {
		return checkinDirty;
	}

	public void setCheckinDirty(boolean checkinDirty) {
		this.checkinDirty = checkinDirty;
	}

	/**
	 * Check-ins known in this session, or null.
	 */
	public ArrayList<CheckinDetails> getCheckinDetails() {
		return checkinDetails;
	}

	public void setCheckinDetails(ArrayList<CheckinDetails> checkinDetails) {
		this.checkinDetails = checkinDetails;
	}

	/**
	 * Id of the latest check-in in getCheckinDetails(), or null when there is none.
	 */
	public String getCheckinId() {
		if (checkinDetails == null || checkinDetails.isEmpty())
			return null;
		return checkinDetails.get(checkinDetails.size() - 1).getCheckinId();
	}

	/**
	 * Records the location of a check-in just made.
	 */
	public void setCheckinLocation(String locationId) {
		if (locationId != null)
			checkinLocations.add(locationId);
	}

	/**
	 * Location ids of this session's check-ins, oldest first (the store list puts the latest ones
	 * on top).
	 */
	public ArrayList<String> getCheckinLocations() {
		return checkinLocations;
	}

	/**
	 * How the next check-in is validated: a scanned bar code or a receipt image.
	 */
	public Card.ValidationType getValidationType() {
		return validationType;
	}

	public void setValidationType(Card.ValidationType validationType) {
		this.validationType = validationType;
	}

	/**
	 * Bar code scanned or typed for the next check-in.
	 */
	public String getBarCode() {
		return barCode;
	}

	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}

	/**
	 * Id of a feedback already created for the check-in being reviewed; "" when none.
	 */
	public String getCreateFeedbackId() {
		return createFeedbackId;
	}

	/**
	 * True when the card data was refreshed in the background and the screens have not yet shown
	 * it.
	 */
	public boolean isMetadataUpdatedInBackground() {
		return metadataUpdatedInBackground;
	}

	public void setMetadataUpdatedInBackground(boolean metadataUpdatedInBackground) {
		this.metadataUpdatedInBackground = metadataUpdatedInBackground;
	}

	// ---- device state

	/**
	 * The last known location of the device, or null.
	 */
	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	/**
	 * True when the device has no Bluetooth or it is switched off (beacons cannot be seen).
	 */
	public boolean isBluetoothDisabled() {
		try {
			BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
			return adapter == null || !adapter.isEnabled();
		} catch (SecurityException e) {
			return true;
		}
	}

	// ---- news

	/**
	 * The user's news and offers as last loaded, or null.
	 */
	public ArrayList<UserNotificationV2> getUserNotifications() {
		return userNotifications;
	}

	public void setUserNotifications(ArrayList<UserNotificationV2> userNotifications) {
		this.userNotifications = userNotifications;
	}
}
