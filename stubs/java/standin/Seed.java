/*
 * Builds the fixed starting data that the in-memory loyalty server hands out. It makes store
 * records with weekly hours and a square delivery area, plus the program's card settings,
 * redeemable rewards, challenges, profile fields and survey, all as Gson JsonObjects. It also
 * holds constant tables of news, offers, receipts, coupons, game levels and places. members()
 * registers three accounts through the server's addUser and then sets their fields directly.
 * page() returns fixed HTML for four page names and null for any other name.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Part of the stand-in loyalty API server (see LoyaltyServer): the data it starts with. The stores,
 * program settings, members, offers and receipts are made up for the stand-in; every JSON key is
 * one the app's own parsing code reads (com.galberia.models, JSONParser, the requests).
 */
final class Seed {

	/** Points credited per dollar of a receipt (rounded down). */
	static final int POINTS_PER_DOLLAR = 1;
	/** Points credited to a member who referred another one. */
	static final int REFERRAL_BONUS_POINTS = 20;
	/** Bucket of the object storage holding the pictures (also the card's aws_bucket_name). */
	static final String BUCKET = "piefive-media";
	/** Password of the seeded members. */
	static final String PASSWORD = "Password1";

	/** An 8x8 red PNG, served for every seeded picture. */
	static final byte[] PICTURE = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mM4pqGBFTEMLQkAT91FgcmWcpUAAAAASUVORK5CYII=");

	/** Keys of the seeded pictures in BUCKET. */
	static final String[] PICTURE_KEYS = {
			"images/redeemable-1.png", "images/redeemable-2.png", "images/redeemable-3.png",
			"images/offer-dessert.png", "images/offer-five-off.png", "images/offer-drink.png",
			"images/challenge.png", "images/challenge-done.png", "images/marketing.png", "images/avatar.png" };

	private Seed() {
	}

	// ---- stores

	static List<JsonObject> stores() {
		List<JsonObject> stores = new ArrayList<JsonObject>();
		stores.add(store(101, "Pie Five Downtown Dallas", "8101", "1201 Elm Street", "Dallas", "TX", "75270",
				"(214) 555-0101", 32.7809, -96.8010, "Wifi, Uber", "bar_code"));
		stores.add(store(102, "Pie Five Uptown", "8102", "2400 McKinney Avenue", "Dallas", "TX", "75201",
				"(214) 555-0102", 32.7976, -96.8036, "Wifi, Coca Cola", "bar_code"));
		stores.add(store(103, "Pie Five Plano", "8103", "5700 Legacy Drive", "Plano", "TX", "75024",
				"(972) 555-0103", 33.0768, -96.8240, "Wifi, Uber, Catering", "bar_code"));
		stores.add(store(104, "Pie Five Fort Worth", "8104", "300 Houston Street", "Fort Worth", "TX", "76102",
				"(817) 555-0104", 32.7540, -97.3330, "Patio", "image"));
		stores.add(store(105, "Pie Five Austin", "8105", "600 Congress Avenue", "Austin", "TX", "78701",
				"(512) 555-0105", 30.2686, -97.7428, "Wifi, Uber", "bar_code"));
		stores.add(store(106, "Pie Five Houston", "8106", "1000 Main Street", "Houston", "TX", "77002",
				"(713) 555-0106", 29.7573, -95.3631, "", "image"));
		return stores;
	}

	/** Store numbers of the stores that take orders online (the ordering API's restaurant list). */
	static final String[] ONLINE_ORDERING_STORES = { "8101", "8102", "8103", "8105" };

	private static JsonObject store(int id, String name, String number, String address, String city, String state,
			String zip, String phone, double lat, double lng, String tags, String validation) {
		JsonObject s = new JsonObject();
		s.addProperty("location_id", id);
		s.addProperty("name", name);
		s.addProperty("store_number", number);
		s.addProperty("address", address);
		s.addProperty("city", city);
		s.addProperty("state", state);
		s.addProperty("post_code", zip);
		s.addProperty("country", "US");
		s.addProperty("phone_number", phone);
		s.addProperty("latitude", lat);
		s.addProperty("longitude", lng);
		s.addProperty("store_tags", tags);
		s.addProperty("validation_type", validation);
		JsonObject extra = new JsonObject();
		JsonArray timings = new JsonArray();
		String[] days = { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };
		for (int i = 0; i < days.length; i++) {
			JsonObject t = new JsonObject();
			t.addProperty("day", days[i]);
			t.addProperty("start_time", "11:00 AM");
			t.addProperty("end_time", i >= 4 && i <= 5 ? " - 11:00 PM" : " - 10:00 PM");
			timings.add(t);
		}
		extra.add("store_timings", timings);
		// A small square around the store: the delivery area.
		double d = 0.03;
		extra.addProperty("delivery_coordinates", (lat - d) + ":" + (lng - d) + "," + (lat - d) + ":" + (lng + d) + ","
				+ (lat + d) + ":" + (lng + d) + "," + (lat + d) + ":" + (lng - d));
		s.add("location_extra", extra);
		return s;
	}

	// ---- the card (program)

	/** The card's settings other than its lists; picture and page URLs start with base. */
	static JsonObject cardSettings(String base) {
		JsonObject c = new JsonObject();
		c.addProperty("id", 1);
		c.addProperty("name", "Pie Five Rewards");
		c.addProperty("required_punches", 10);
		c.addProperty("punches_on_first_row", 5);
		c.addProperty("redemption_mark", 100);
		c.addProperty("banked_reward_value", 5);
		c.addProperty("max_redemption_amount", 20.0f);
		c.addProperty("min_checkin_amt", "5");
		c.addProperty("visit_period", 60000L);
		c.addProperty("max_store_distance_radius", 25);
		c.addProperty("decrease_badge_count", true);
		c.addProperty("enable_promotional_coupons", true);
		c.addProperty("facebook_sharing", true);
		c.addProperty("migration_allowed", true);
		c.addProperty("show_force_update", true);
		c.addProperty("disclaimer", "Earn <b>1 point</b> for every $1 you spend.\\nEvery 100 points banks a <b>$5</b> reward.");
		c.addProperty("app_disclaimer", "Points are credited for purchases of $5 or more. Rewards can be redeemed at any participating store. "
				+ "Full terms: " + base + "pages/terms.html");
		c.addProperty("terms_and_conditions_url", base + "pages/terms.html");
		c.addProperty("refer_friend_message", "Tell us who told you about Pie Five Rewards and they earn bonus points.");
		c.addProperty("share_promo_code_title", "Join me on Pie Five Rewards");
		c.addProperty("share_invite_code_description",
				"Sign up for Pie Five Rewards and enter my invite code {{referral_code}} to get started.");
		JsonObject misc1 = new JsonObject();
		misc1.addProperty("tutorial_1", "Welcome to Pie Five Rewards!---Earn points every time you visit.");
		misc1.addProperty("tutorial_2", "Scan the bar code on your receipt to check in and earn 1 point per $1.");
		misc1.addProperty("tutorial_3", "Every 100 points banks a $5 reward you can redeem at any store.");
		misc1.addProperty("tutorial_4", "Find a store near you and order online for pickup.");
		misc1.addProperty("tutorial_5", "Watch your news and offers for exclusive deals.");
		misc1.addProperty("confirm_details_text", "Please confirm your details to finish setting up your account.");
		c.addProperty("misc1", misc1.toString());
		c.addProperty("marketing_title", "Pizza your way");
		c.addProperty("marketing_message", "Build your own pie with unlimited toppings.");
		c.addProperty("marketing_info", "Ready in under five minutes.");
		c.addProperty("marketing_link", base + "pages/menu.html");
		c.addProperty("marketing_image_url", base + BUCKET + "/images/marketing.png");
		c.addProperty("facebook_signup", "");
		c.addProperty("fb_gift_count", 10);
		JsonArray permissions = new JsonArray();
		permissions.add("public_profile");
		permissions.add("email");
		c.add("fb_permission", permissions);
		c.addProperty("fb_page", base + "pages/facebook.html");
		c.addProperty("twitter_handle", "PieFiveRewards");
		c.addProperty("aws_access_key_id", "STANDINACCESSKEYID");
		c.addProperty("aws_secret_access_key", "standin-secret-access-key");
		c.addProperty("aws_bucket_name", BUCKET);
		c.addProperty("android_geocode_api_key", "standin-geocode-key");
		c.addProperty("uber_client_id", "standin-uber-client");
		c.addProperty("olo_base_url", base + "olo/v1.1");
		c.addProperty("olo_api_key_android", "standin-olo-key");
		c.addProperty("olo_provider_key", "standin-olo-provider");
		JsonObject payment = new JsonObject();
		payment.addProperty("api_key", "pkapi_standin_always_declines");
		c.add("payment_credential", payment);
		return c;
	}

	static List<JsonObject> redeemables(String base) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		list.add(redeemable("1", "Free Fountain Drink", base + BUCKET + "/images/redeemable-1.png", "2.0", "40"));
		list.add(redeemable("2", "Free Dessert Pie", base + BUCKET + "/images/redeemable-2.png", "3.0", "60"));
		list.add(redeemable("3", "Free Personal Pizza", base + BUCKET + "/images/redeemable-3.png", "8.0", "90"));
		return list;
	}

	private static JsonObject redeemable(String id, String name, String image, String discount, String points) {
		JsonObject r = new JsonObject();
		r.addProperty("id", id);
		r.addProperty("name", name);
		r.addProperty("image", image);
		r.addProperty("discount_amount", discount);
		r.addProperty("max_points", points);
		return r;
	}

	/** Challenge ids: 1 first visit, 2 five visits, 3 referred a friend. */
	static List<JsonObject> challenges(String base) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		list.add(challenge(1, "First Slice", "Make your first visit", 10, base));
		list.add(challenge(2, "Regular", "Visit five times", 25, base));
		list.add(challenge(3, "Word of Mouth", "Refer a friend", 20, base));
		return list;
	}

	private static JsonObject challenge(int id, String name, String reason, int gift, String base) {
		JsonObject c = new JsonObject();
		c.addProperty("challenge_id", id);
		c.addProperty("name", name);
		c.addProperty("gift_reason", reason);
		c.addProperty("gift_count", gift);
		c.addProperty("icon_url", base + BUCKET + "/images/challenge.png");
		c.addProperty("icon_completed_url", base + BUCKET + "/images/challenge-done.png");
		return c;
	}

	static List<JsonObject> profileFields() {
		List<JsonObject> list = new ArrayList<JsonObject>();
		list.add(profileField("favorite_pie", "What is your favorite pie?", "MCSA", false,
				"Pepperoni", "Margherita", "BBQ Chicken", "Veggie"));
		list.add(profileField("visit_frequency", "How often do you eat pizza?", "MCSA", false,
				"Weekly", "Monthly", "Rarely"));
		list.add(profileField("dietary", "Any dietary preferences?", "MCMA", false,
				"Vegetarian", "Gluten free", "Dairy free"));
		list.add(profileField("how_heard", "How did you hear about us?", "SL", false));
		list.add(profileField("crust_rating", "How do you rate our crust?", "RT", false));
		list.add(profileField("party_date", "When is your next pizza party?", "DT", false));
		return list;
	}

	private static JsonObject profileField(String code, String name, String type, boolean mandatory, String... options) {
		JsonObject f = new JsonObject();
		f.addProperty("code", code);
		f.addProperty("name", name);
		f.addProperty("data_type", type);
		f.addProperty("mandatory", mandatory);
		f.addProperty("updatable", true);
		if (options.length > 0) {
			JsonArray o = new JsonArray();
			for (String option : options)
				o.add(option);
			f.add("options", o);
		}
		return f;
	}

	// ---- member content

	/** News every member gets a copy of: {kind, message, survey id or null}. */
	static final String[][] NEWS = {
			{ "system", "Welcome to Pie Five Rewards! Check in with every receipt to earn points.", null },
			{ "news", "New on the menu: the Fiesta Chicken pie, now at all locations.", null },
			{ "campaign", "Tell us about your last visit and help us make your next pie even better.", "1" } };

	/** Offers every member gets: {name, description, discount, redeemable id, days valid, picture}. */
	static final String[][] OFFERS = {
			{ "Free Dessert Pie", "Enjoy a free dessert pie with any purchase.", "3.0", "2", "30", "images/offer-dessert.png" },
			{ "$5 Off Any Order", "Take $5 off any order of $15 or more.", "5.0", "0", "14", "images/offer-five-off.png" } };

	/** The offer a member gets on sign-up. */
	static final String[] WELCOME_OFFER = { "Welcome: Free Drink", "A free fountain drink to welcome you.", "2.0", "1",
			"30", "images/offer-drink.png" };

	/** Receipts known to the stores' tills: {bar code, amount, location id}. */
	static final String[][] RECEIPTS = {
			{ "100200300400", "25.00", "101" },
			{ "100200300401", "12.50", "102" },
			{ "100200300402", "108.00", "103" },
			{ "100200300403", "4.00", "101" },
			{ "100200300404", "42.75", "105" } };

	/** Coupon codes: {code, bonus points, offer index into OFFERS or -1}. */
	static final String[][] COUPONS = {
			{ "PIE5BONUS", "25", "-1" },
			{ "FREEDESSERT", "0", "0" } };

	static JsonObject survey() {
		JsonObject s = new JsonObject();
		s.addProperty("id", "1");
		s.addProperty("name", "Your last visit");
		JsonArray questions = new JsonArray();
		JsonObject q1 = new JsonObject();
		q1.addProperty("id", "11");
		q1.addProperty("text", "How was your pizza?");
		q1.addProperty("kind", "RT");
		q1.add("options", new JsonArray());
		questions.add(q1);
		JsonObject q2 = new JsonObject();
		q2.addProperty("id", "12");
		q2.addProperty("text", "Would you come back?");
		q2.addProperty("kind", "MCSA");
		JsonArray options = new JsonArray();
		options.add(option("121", "Yes"));
		options.add(option("122", "No"));
		q2.add("options", options);
		questions.add(q2);
		s.add("questions", questions);
		return s;
	}

	private static JsonObject option(String id, String text) {
		JsonObject o = new JsonObject();
		o.addProperty("id", id);
		o.addProperty("text", text);
		return o;
	}

	/** Game levels: {level, name, lifetime points needed}. */
	static final String[][] GAME_LEVELS = {
			{ "1", "Dough Roller", "0" },
			{ "2", "Sauce Boss", "250" },
			{ "3", "Pie Master", "1000" } };

	/** Places the geocoding stand-in knows besides the stores: {name, state, zip, lat, lng}. */
	static final String[][] PLACES = {
			{ "Dallas", "TX", "75201", "32.7767", "-96.7970" },
			{ "Plano", "TX", "75024", "33.0198", "-96.6989" },
			{ "Fort Worth", "TX", "76102", "32.7555", "-97.3308" },
			{ "Austin", "TX", "78701", "30.2672", "-97.7431" },
			{ "Houston", "TX", "77002", "29.7604", "-95.3698" },
			{ "San Antonio", "TX", "78205", "29.4241", "-98.4936" },
			{ "Oklahoma City", "OK", "73102", "35.4676", "-97.5164" },
			{ "Denver", "CO", "80202", "39.7392", "-104.9903" },
			{ "Atlanta", "GA", "30303", "33.7490", "-84.3880" } };

	/** Seeds the members (all with password PASSWORD). */
	static void members(LoyaltyServer server) {
		Member jane = server.addUser("jane@example.com", PASSWORD, "Jane", "Doe", 40);
		jane.phone = "2145550111";
		jane.birthday = "1990-04-12";
		jane.zipCode = "75201";
		jane.favouriteLocations = "101";
		jane.bankedRewards = 5.0;
		jane.passcode = "1234";
		Member.GiftCard card = new Member.GiftCard();
		card.uuid = "gc-0001";
		card.cardNumber = "6006491234567890";
		card.balance = 25.0;
		card.designId = "1";
		card.createdAt = LoyaltyServer.now();
		jane.giftCards.add(card);

		Member john = server.addUser("john@example.com", PASSWORD, "John", "Smith", 0);
		john.zipCode = "75024";

		Member pat = server.addUser("pending@example.com", PASSWORD, "Pat", "Pending", 0);
		pat.verified = false;
		pat.verificationMode = "email";
		pat.hasMigrated = true;
		pat.cardNumber = "7001000200030004";
	}

	static String page(String name) {
		if (name.equals("terms.html"))
			return "<html><body><h1>Terms and Conditions</h1><p>Pie Five Rewards: 1 point per $1 spent; "
					+ "every 100 points bank a $5 reward. Rewards have no cash value.</p></body></html>";
		if (name.equals("menu.html"))
			return "<html><body><h1>Menu</h1><p>Build your own pie with unlimited toppings.</p></body></html>";
		if (name.equals("nutrition.html"))
			return "<html><body><h1>Nutrition</h1><table><tr><th>Item</th><th>Calories</th></tr>"
					+ "<tr><td>Personal pepperoni pie</td><td>760</td></tr><tr><td>Dessert pie</td><td>380</td></tr>"
					+ "<tr><td>Garden salad</td><td>120</td></tr></table></body></html>";
		if (name.equals("facebook.html"))
			return "<html><body><h1>Pie Five Rewards</h1><p>Follow us for news and offers.</p></body></html>";
		return null;
	}
}
