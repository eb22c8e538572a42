/*
 * Holds app-wide constants: a request code, SharedPreferences keys for the post-SSO flag, badge
 * counts and birthday info, and the keys of Intent extras.
 */
package com.selnonex.piefivepizza.utilities;

public final class PieFiveConstants {

    public final static int REQUEST_CODE_FOR_POST_SSO = 123;

    /**
     * Read by Utils.reCreateReactInstance. Its value differs from Utils.SHARE_PREF_FOR_POST_SSO,
     * so the two are not interchangeable.
     */
    public final static String SHARE_PREF_FOR_POST_SSO = "SHARE_PREF_FOR_POST_SSO";


    public static final String SHARED_PREF_BADGE_OFFER = "SHARED_PREF_BADGE_OFFER";
    public static final String SHARED_PREF_BADGE_NEWS = "SHARED_PREF_BADGE_NEWS";

    public static final String SHARED_PREF_BIRTHDAY_INFO = "SHARED_PREF_BIRTHDAY_INFO";




    public static final class IntentConstants{
        public static final String INTENT_FROM_SPLASH = "fromSplash";
        public static final String INTENT_FROM_ACCOUNT_HISTORY = "INTENT_FROM_ACCOUNT_HISTORY";

        public static final String INTENT_TUTORIAL_INDEX ="TUTORIAL_INDEX";
        public static final String INTENT_TUTORIAL_TITLE ="TUTORIAL_TITTLE";


    }
}
