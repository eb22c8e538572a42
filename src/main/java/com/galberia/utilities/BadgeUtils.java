package com.galberia.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Badge counts shown on the tabs and the launcher notification: unread rewards (offers), unread
 * news, and the number of offers the user holds. They are kept in the app's shared preferences,
 * so they survive restarts; a count never stored is 0.
 */
public class BadgeUtils {

	private static final String PREFS_NAME = "galberia_badges";
	private static final String KEY_REWARD_BADGE = "user_reward_badge_count";
	private static final String KEY_NEWS_BADGE = "user_news_badge_count";
	private static final String KEY_TOTAL_OFFERS = "user_total_offer_count";

	private BadgeUtils() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static void put(Context context, String key, int count) {
		prefs(context).edit().putInt(key, count).apply();
	}

	public static int getUserRewardBadgeCount(Context context) {
		return prefs(context).getInt(KEY_REWARD_BADGE, 0);
	}

	public static void setUserRewardBadgeCount(Context context, int count) {
		put(context, KEY_REWARD_BADGE, count);
	}

	public static int getUserNewsBadgeCount(Context context) {
		return prefs(context).getInt(KEY_NEWS_BADGE, 0);
	}

	public static void setUserNewsBadgeCount(Context context, int count) {
		put(context, KEY_NEWS_BADGE, count);
	}

	public static int getUserTotalOfferCount(Context context) {
		return prefs(context).getInt(KEY_TOTAL_OFFERS, 0);
	}

	public static void setUserTotalOfferCount(Context context, int count) {
		put(context, KEY_TOTAL_OFFERS, count);
	}
}
