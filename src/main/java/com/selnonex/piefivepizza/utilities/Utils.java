/*
 * Gathers static helpers used across the app: filtering share targets, formatting and rounding
 * numbers, checking phone numbers, ZIP codes and profile completeness, finding the user's
 * favourite location, and reading or writing badge counts. Several helpers read the current user
 * and card held by GalberiaApplication. getFavLocation also writes the card back there after
 * marking locations selected.
 */
package com.selnonex.piefivepizza.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.selnonex.piefivepizza.MyApplication;
import com.selnonex.piefivepizza.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.BusinessLocation;
import com.galberia.models.Card;
import com.galberia.models.User;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Utils {

	public static final String SHARE_PREF_FOR_LOGOUT = "moveToOrderTabOnLogout";
	public static final String SHARE_PREF_FOR_POST_SSO = "isFromPOSTSSO";
	public static final String SHARE_PREF_FOR_ORDER_TAB = "moveToOrderTab";
	/**
	 * Accepts an optional "+1", a three-digit area code with or without parentheses, then three
	 * and four digits, each part optionally separated by one '-', '.' or whitespace, and an
	 * optional 'x' extension of 1 to 5 digits; "(555) 123-4567" and "+1 555.123.4567 x12" both
	 * match.
	 */
	public static String PHONE_VALIDATION_REGEX = "^(\\+[1])?([-.\\s])?(\\(\\d{3}\\)|\\d{3})([-.\\s])?(\\d{3})([-.\\s])?(\\d{4})([-.\\s])?([x]\\d{1,5})?$";
	public static final String SHOW_INVITE_CODE = "SHOW_INVITE_CODE";
	public static final int Galberia_Redirect_Manual_To_Display_CODE = 2025;

	/**
	 * Keeps only activities for the share Intent whose package name contains one of the listed
	 * substrings, in query order. Only the first activity per package is kept, so an app with
	 * several share targets appears once.
	 */
	public static List<ResolveInfo> ShareContentList(Context context, Intent share) {
		List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);
		List<ResolveInfo> resolveInfoList = new ArrayList<ResolveInfo>();
		for (int i = 0; i < resInfo.size(); i++) {
			ResolveInfo ri = resInfo.get(i);
			String package_name = ri.activityInfo.applicationInfo.packageName;
			System.out.println("package_name"+package_name);
			if (package_name.contains("android.email") || package_name.contains("mms")|| package_name.contains("android.gm") || package_name.contains("whatsapp")||package_name.contains("hike")|| package_name.contains("com.twitter.android")|| package_name.contains("com.facebook.katana")) {

				if(!isAlreadyExist(resolveInfoList, ri)){
					resolveInfoList.add(ri);
				}
			}
		}
		return resolveInfoList;
	}


	/**
	 * Formats with up to three decimals and an English point, then pads a single decimal to two:
	 * 2.5 gives "2.50", 2.125 stays "2.125", and 3.0 gives "3" since no point is printed.
	 */
	public static String formatDoubleValue(Double value){String val = new DecimalFormat("##.###", new DecimalFormatSymbols(Locale.ENGLISH)).format(value);if(val.contains(".")){if(val.indexOf(".")+1==val.length()-1){val = val+0;}}return val;}


	public static BusinessLocation getFavLocation() {
		BusinessLocation businessLocation = null;
		try {
			// Only runs when the user has raw favourite locations. Any exception in here, such as
			// a favourite id that is not an integer, is printed, and the location found so far is
			// returned.
			if(GalberiaApplication.getAppliation().getCurrentUser().getRawFavouriteLocations() != null && GalberiaApplication.getAppliation().getCurrentUser().getRawFavouriteLocations().length()>0){
				Card card = GalberiaApplication.getAppliation().getCurrentCard();
				User user = GalberiaApplication.getAppliation().getCurrentUser();
				if (card != null&& user!=null) {
					// Every location matching any favourite is marked selected. The break only
					// leaves the inner loop, so the returned location is the one matching the last
					// favourite that has a match.
					for (int i = 0; i < user.getFavouriteLocations().size(); i++) {
						for (int j = 0; j < card.getBusinessLocation().size(); j++) {
							if (card.getBusinessLocation().get(j).getLocationId()== Integer.parseInt((user.getFavouriteLocations().get(i)))) {
								card.getBusinessLocation().get(j).setSelected(true);
								businessLocation = card.getBusinessLocation().get(j);
								break;
							}
						}

					}
					// The card, now with its selected flags set, is stored back as the current
					// card.
					GalberiaApplication.getAppliation().setCurrentCard(card);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return businessLocation;
	}

	/**
	 * Package names are compared ignoring case.
	 */
	private static boolean isAlreadyExist(List<ResolveInfo> resolveInfos, ResolveInfo ri){
		for (int i = 0; i < resolveInfos.size(); i++) {
			if(resolveInfos.get(i).activityInfo.applicationInfo.packageName.equalsIgnoreCase(ri.activityInfo.applicationInfo.packageName))
				return true;
		}
		return false;
	}

	/**
	 * True only when a user is signed in and is missing a presentable email, a first name or a
	 * last name; with no current user it returns false.
	 */
	public static boolean isNotExistLogin(){
		User user = GalberiaApplication.getAppliation().getCurrentUser();
		if (user != null) {
			if(User.getPresentableEmail(user)==null || User.getPresentableEmail(user).isEmpty()){
				return true;
			}else if(user.getFirstName()==null || user.getFirstName().isEmpty()){
				return true;
			}else if(user.getLastName()==null || user.getLastName().isEmpty()){
				return true;
			}
		}
		return false;
	}
	/**
	 * Empty input counts as valid. Otherwise the number needs at least 10 characters, must match
	 * the regex, and must start with "+1" if it contains '+'; "+15551234567" passes, while
	 * "555-1234" fails the length check.
	 */
	public static boolean isValidPhoneNuber(String phoneNumber){
		if(phoneNumber.length()==0)
			return true;
		if(phoneNumber.length() < 10){
			return false;
		}
		if (Pattern.matches(PHONE_VALIDATION_REGEX, phoneNumber)) {
			if(phoneNumber.contains("+")){
				String str = phoneNumber.substring(0,2);
				return str.contains("+1") ? true : false;

			}else {
				return true;
			}

		}else {
			return false;
		}
	}

	/**
	 * Same checks without the '+' test, and null counts as empty, so it returns true.
	 */
	public static boolean isValidPhoneNumber(String phoneNumber){
		if(TextUtils.isEmpty(phoneNumber)) return  true;
		if(phoneNumber.length() < 10){
			return false;
		}
		if (Pattern.matches(PHONE_VALIDATION_REGEX, phoneNumber)) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Empty or null returns validateEmptyStatus. Otherwise the length must be 3 to 6 and a numeric
	 * value must be above zero, so "75201" passes and "0000" fails.
	 */
	public static boolean isZipValid(String zipCode,boolean validateEmptyStatus){
		if(TextUtils.isEmpty(zipCode))
		{
			return validateEmptyStatus;
		}else
		{
			int tempCode = 0;
			boolean invalidInt = false ;
			try{
				 tempCode = Integer.parseInt(zipCode);
				 invalidInt = tempCode<=0 ;
			}catch (Exception e){
				e.printStackTrace();
			}
			return (zipCode.length()>2&&zipCode.length()<=6) && !invalidInt;
		}
	}

	public static void reCreateReactInstance(){
		// The React instance is rebuilt only when the post-SSO flag is false or absent.
		if(!MyApplication.getMyApplication().getDeviceResourceHandler().getBooleanFromSharedPref(PieFiveConstants.SHARE_PREF_FOR_POST_SSO,false))
			MyApplication.getMyApplication().setmReactInstanceManager();
	}


	/**
	 * @param isRead {true-> read, false-> write}
	 */
	public static synchronized int readWriteBadge(Context context, boolean isRead, int value, String key, String SHARED_PREF_NAME) {
		// A read returns the stored count, default 0, only when the doShowBadges resource is true,
		// and returns 0 otherwise. A write stores the value, using the current user's id as the
		// key when key is null, applies it asynchronously and returns 0.
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (isRead) {
			boolean doShowBadges = context.getResources().getBoolean(R.bool.doShowBadges);
			if (doShowBadges) {
				return settings.getInt(key, 0);
			}
		} else {
			if(key==null && GalberiaApplication.getAppliation().getCurrentUser()!=null) {
				key = GalberiaApplication.getAppliation().getCurrentUser().getUserId();
			}
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(key, value);
			editor.apply();
		}

		return 0;
	}
	public static double round(double value, int places) {
		// Rejects negative places. BigDecimal(double) keeps the exact binary value, so
		// round(2.675, 2) gives 2.67 because 2.675 is stored just below that value.
		if (places < 0) throw new IllegalArgumentException();

		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(places, RoundingMode.HALF_UP);
		return bd.doubleValue();
	}
	public static String roundOffDecimalValueUpto2digits(double val){

		// Rounds to cents with Math.round, which sends halves upward, then always prints two
		// decimals: 3.456 becomes 346 / 100 = 3.46 and prints "3.46", and 5 prints "5.00".
		val = Math.round(val * 100);

		val = val /100;

		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
		DecimalFormat df = new DecimalFormat("##.##", symbols);
		df.setMinimumFractionDigits(2);
		df.setMaximumFractionDigits(2);

		return df.format(val);
	}
}
