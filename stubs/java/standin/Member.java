package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in loyalty API server (see LoyaltyServer): one member of the loyalty program
 * as the stand-in keeps it in memory, with everything the API tracks for that member. Fields are
 * public so tests can read (and arrange) the state directly; change them only while the server is
 * idle or inside LoyaltyServer.withLock.
 */
public class Member {

	public int id;
	public String email;
	public String password;
	public String firstName;
	public String lastName;
	public String secondaryEmail;
	public String phone;
	public String birthday;
	public String anniversary;
	public String zipCode;
	public String gender;
	public String city;
	public String state;
	public String address;
	public String preferredLocale;
	public String profileImageUrl;
	public String fbUid;
	public String fbAccessToken;
	public String gcmToken;
	public String cardNumber;
	public boolean marketingEmail;
	public boolean marketingPush;
	public boolean wantsMenuNotifications;
	public boolean allowMultiple;
	public boolean hasMigrated;
	public boolean newFacebookSignup;
	/** Comma separated location ids, as the app sends and reads them. */
	public String favouriteLocations;
	/** Code other members type as invite code (User.referral_code). */
	public String referralCode;
	/** Shown as QR code at the till (User.user_code). */
	public String userCode;
	public String qrcodeValidator;
	/** Token handed to the ordering screen (User.access_token). */
	public String orderingToken;
	/** Every auth token handed out to this member; each stays valid until reset. */
	public final Set<String> authTokens = new LinkedHashSet<String>();

	/** False until the member typed the 6-digit code; while false, verification_mode is sent. */
	public boolean verified = true;
	/** "email" or "phone": how the code is sent; sent as verification_mode while unverified. */
	public String verificationMode = "email";
	/** The last 6-digit verification code issued, or null. */
	public String verificationCode;
	/** How many verification e-mails / codes were "sent" (no mail leaves this machine). */
	public int verificationMessagesSent;

	/** Points towards the next banked reward (sum of the check-ins' available points). */
	public int pointsBalance;
	/** Lifetime points. */
	public int pointsEarned;
	/** Dollars ready to be redeemed. */
	public double bankedRewards;
	public long lastVisitAt;

	public final List<Checkin> checkins = new ArrayList<Checkin>();
	public final List<Redemption> redemptions = new ArrayList<Redemption>();
	public final List<Notification> notifications = new ArrayList<Notification>();
	public final List<Offer> offers = new ArrayList<Offer>();
	public final List<HistoryEvent> history = new ArrayList<HistoryEvent>();
	public final List<Feedback> feedbacks = new ArrayList<Feedback>();
	public final List<SurveyAnswer> surveyAnswers = new ArrayList<SurveyAnswer>();
	public final List<GiftCard> giftCards = new ArrayList<GiftCard>();
	public final List<Achievement> achievements = new ArrayList<Achievement>();
	public final List<Map<String, String>> invitations = new ArrayList<Map<String, String>>();
	public final Set<String> usedCoupons = new LinkedHashSet<String>();
	/** Challenge ids of the challenges this member completed (sent as badges). */
	public final Set<Integer> completedChallenges = new LinkedHashSet<Integer>();
	/** Answers to the card's profile fields, by field code. */
	public final Map<String, String> profileFieldAnswers = new LinkedHashMap<String, String>();
	/** Id of the member who referred this one, or 0. */
	public int referredBy;
	/** 4-digit passcode protecting gift card transfers, or null. */
	public String passcode;
	public int passcodeResetRequests;

	public String getFullName() {
		return (firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName);
	}

	/** A visit or points credit (CheckinDetails). */
	public static class Checkin {
		public String id;
		public String locationId;
		/** null for a visit, "GIFT" or "REFERRAL" for credited points. */
		public String status;
		public int pointsEarned;
		/** Points of this check-in not yet turned into banked rewards or spent. */
		public int pointsAvailable;
		public double amount;
		public String barCode;
		public boolean manual;
		public boolean firstVisit;
		public String message;
		public String transactionId;
		public long createdAt;
		/** The picture of the receipt (image validation), or null. */
		public String receiptUrl;
		/** A receipt picture whose amount is still to be read by the staff: no points yet. */
		public boolean amountPending;
		/** The check-in survey this visit asks for (see LoyaltyServer.setCheckinSurvey) and its link's key, or null. */
		public String surveyId;
		public String surveyToken;
		/** Spent as a punch of a redeemed punch card: no longer listed (GET checkins). */
		public boolean punchSpent;
	}

	/** A redemption and its code (RedeemInfo). */
	public static class Redemption {
		public String trackingCode;
		/** "redeemable" until used at the till, then "processed" (or "expired"). */
		public String status = "redeemable";
		public String redeemableId;
		public long rewardId;
		/** Dollar value of the redemption. */
		public double amount;
		public int points;
		public String message;
		public String transactionId;
		public long updatedAt;
	}

	/** A news item or system/campaign message (UserNotification). */
	public static class Notification {
		public String id;
		public String message;
		/** "system", "campaign" or "news". */
		public String kind;
		public long createdAt;
		/** 0 while unread. */
		public long readAt;
		public String readVia;
		public String surveyId;
	}

	/** An offer the member holds (UserReward). */
	public static class Offer {
		public long id;
		public long redeemableId;
		public String name;
		public String description;
		public String image;
		public String thumbnail;
		public String discountAmount;
		public long startsAt;
		public long endsAt;
		public long readAt;
		public String readVia;
		public boolean redeemed;
	}

	/** A line of the account history (AccountHistory). */
	public static class HistoryEvent {
		public String eventName;
		public String title;
		public String description;
		public long date;
		public String processedValue;
		public String subValue;
		public String pointsAfter;
		public String bankedAfter;
		public String third;
		/** The redemption behind a redemption event, or null. */
		public Redemption redemption;
	}

	public static class Feedback {
		public String id;
		public String checkinId;
		public String message;
		public String republishable;
		public String facebookPostId;
		public String photoUrl;
		public String videoUrl;
		/** Stars given on the feedback screen, e.g. "4.0". */
		public String rating;
		public long createdAt;
	}

	public static class SurveyAnswer {
		public String surveyId;
		/** The check-in whose survey page sent the answer; null for answers sent through the API. */
		public String checkinId;
		public String questionId;
		public List<String> optionIds = new ArrayList<String>();
		public String value;
		public long createdAt;
	}

	public static class GiftCard {
		public String uuid;
		public String cardNumber;
		public double balance;
		public String designId;
		public String fromEmail;
		public long createdAt;
	}

	public static class Achievement {
		public String game;
		public String level;
		public String kind;
		public String score;
		public long createdAt;
	}
}
