/*
 * These Robolectric tests drive the store-locator screens end to end. Each test signs a member in
 * and launches the app, then reaches the map, list, place search, store detail or favourite-store
 * screen through taps. It checks the views, the started intents, the map's markers and camera
 * bounds, and what the server recorded. The helpers share one flow: openStoreLocatorScreen sets
 * the location providers and last known fix before launch, so the app sees location on or off from
 * its first query. search and openDetail then run the main looper until the spinner is gone or the
 * ordering service was asked.
 */
package com.selnonex.piefivepizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.galberia.application.MyVolley;
import com.galberia.fragment.GalberiaMapFragment;
import com.galberia.models.BusinessLocation;
import com.galberia.models.MarkerItem;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.selnonex.piefivepizza.utilities.Utils;
import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Store locator, list, place search, store details and the favourite store. */
public class StoresTest extends AppTestBase {

	/**
	 * Static so every newMember call across the tests run in one JVM gets the next number and so
	 * an address the server has not seen.
	 */
	private static int members = 0;

	// ---- the jobs, from the app's start

	@Test
	public void mapShowsEveryStoreAsAMarkerClusteredAndFitsThemAll() throws Exception {
		// A null fix turns both location providers off, so the map frames all stores rather than
		// the device.
		CustomMapActivity map = openStoreLocator("jane@example.com", null);
		GoogleMap gm = map(map);

		// The fragment's cluster manager is read through reflection with setAccessible, so its
		// renderer can tell cluster bubbles from single-store pins.
		Field f = GalberiaMapFragment.class.getDeclaredField("mClusterManager");
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		ClusterManager<MarkerItem> clusters = (ClusterManager<MarkerItem>) f.get(map.getGalberiaMapFragmentInstance());
		List<String> drawn = new ArrayList<String>();
		int clusterMarkers = 0;
		// Each marker is either a cluster, whose items all count as drawn, or a single pin whose
		// item is looked up. drawn ends up holding one name per store shown, whichever way it was
		// drawn.
		for (Marker m : gm.getMarkers()) {
			Cluster<MarkerItem> cluster = clusters.getRenderer().getCluster(m);
			if (cluster != null) {
				clusterMarkers++;
				assertNotNull(m.getIcon().getBitmap()); // the count bubble
				for (MarkerItem item : cluster.getItems())
					drawn.add(item.getName());
			} else {
				assertEquals(R.drawable.map_pin_store, m.getIcon().getResourceId());
				drawn.add(clusters.getRenderer().getClusterItem(m).getName());
			}
		}
		// The four stores around Dallas share one bubble; Austin and Houston have their own pins.
		assertEquals(1, clusterMarkers);
		// Sorted because marker order is not fixed; storeNames returns its list sorted the same
		// way.
		Collections.sort(drawn);
		assertEquals(storeNames(), drawn);

		// The bounds start at the opposite extremes of valid latitude and longitude, so the first
		// store replaces all four. The camera must then equal the tight box around every store,
		// with no padding.
		double minLat = 90, minLng = 180, maxLat = -90, maxLng = -180;
		for (JsonObject s : server.getStores()) {
			minLat = Math.min(minLat, s.get("latitude").getAsDouble());
			maxLat = Math.max(maxLat, s.get("latitude").getAsDouble());
			minLng = Math.min(minLng, s.get("longitude").getAsDouble());
			maxLng = Math.max(maxLng, s.get("longitude").getAsDouble());
		}
		// The last bounds the app moved the camera to.
		LatLngBounds camera = gm.getLastCameraBounds();
		assertEquals(new LatLng(minLat, minLng), camera.southwest);
		assertEquals(new LatLng(maxLat, maxLng), camera.northeast);
	}

	@Test
	public void listTabSortsStoresByDistanceFromTheDevice() {
		CustomMapActivity map = openStoreLocator("jane@example.com", at(33.08, -96.82)); // in Plano
		map.findViewById(R.id.view_button_store_list).performClick();
		// Running the main looper lets the list adapter fill before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Rows come nearest first, with one decimal and " mi". The 0.3 mi for Plano matches the
		// device fix.
		assertEquals(Arrays.asList("Pie Five Plano|0.3 mi", "Pie Five Uptown|19.5 mi", "Pie Five Downtown Dallas|20.6 mi",
				"Pie Five Fort Worth|37.3 mi", "Pie Five Austin|201.2 mi", "Pie Five Houston|244.6 mi"), rows(map));
	}

	/** A 0,0 fix (GPS without a position yet) is passed over, and the real fix that follows gives the distances. */
	@Test
	public void locatorWaitsPastAZeroFixForTheRealOne() {
		// The first fix is 0,0. simulateLocation then delivers a second fix to the registered
		// listeners.
		CustomMapActivity map = openStoreLocator("jane@example.com", at(0, 0));
		shadowOf(locationManager()).simulateLocation(at(33.08, -96.82)); // in Plano
		map.findViewById(R.id.view_button_store_list).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Plano at 0.3 mi shows that the distances were measured from the second fix and not from
		// 0,0.
		assertEquals("Pie Five Plano|0.3 mi", rows(map).get(0));
	}

	@Test
	public void searchByPlaceMovesTheMapToTheNearestStores() {
		CustomMapActivity map = openStoreLocator("jane@example.com", null);
		search(map, "Dallas");
		// The stand-in geocodes Dallas to 32.7767,-96.7970: the camera frames that pin and the three
		// stores within the card's 25 miles (Downtown, Uptown, Plano; not Fort Worth, 31 miles away).
		LatLngBounds camera = map(map).getLastCameraBounds();
		// Each corner mixes the searched pin with the stores. The southwest latitude 32.7767 and
		// the northeast longitude -96.7970 are the pin's. The other two values come from the
		// stores nearest that pin.
		assertEquals(new LatLng(32.7767, -96.8240), camera.southwest);
		assertEquals(new LatLng(33.0768, -96.7970), camera.northeast);
	}

	/** The map screen closed while a place search is on its way: the answer that comes after is dropped. */
	@Test
	public void searchAnsweredAfterTheMapClosedIsDropped() {
		// The controller is kept rather than the activity, so the screen can be paused, stopped
		// and destroyed while the request is in flight.
		ActivityController<CustomMapActivity> screen = openStoreLocatorScreen("jane@example.com", null);
		final boolean[] answered = new boolean[1];
		// The listener notes when the geocode request finishes. A one-element array lets the
		// anonymous class set the flag.
		MyVolley.getRequestQueue().addRequestEventListener(new RequestQueue.RequestEventListener() {
			public void onRequestEvent(Request<?> request, int event) {
				// |= keeps the flag set once it is true, whatever events for other requests come
				// after.
				answered[0] |= event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().contains("geocode");
			}
		});
		screen.get().findViewById(R.id.view_button_open_search).performClick();
		EditText field = screen.get().findViewById(R.id.view_edittext_map_serach_location);
		field.setText("Dallas");
		// Pressing the keyboard's search key starts the geocode request. The screen is torn down
		// at once, before the answer arrives.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		screen.pause().stop().destroy();
		// No assertion follows, so the test passes once the geocode request finishes without its
		// handling throwing on the destroyed screen.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() { return answered[0]; }
		});
	}

	@Test
	public void storeDetailsShowTheStoreAndStartItsActions() {
		// Installing a package under the ride app's name lets the detail screen take the path
		// where that app is present, so its button starts the app's own URI.
		PackageInfo uber = new PackageInfo();
		uber.packageName = "com.ubercab";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(uber);
		// The device is a few hundred metres from the Austin store, which is why the distance
		// shows 0.1 mi.
		CustomMapActivity map = openStoreLocator("jane@example.com", at(30.2672, -97.7431)); // Austin downtown
		GoogleMap gm = map(map);
		// Tapping the marker's info window is how the map screen starts the store detail screen.
		gm.clickInfoWindow(marker(gm, "Pie Five Austin"));
		final Activity d = openDetail(map);
		assertEquals(CustomMapStoreDetailActivity.class, d.getClass());

		// The trailing space is part of the text the screen sets, so the expected string keeps it.
		assertEquals("600 Congress Avenue\nAustin, TX, 78701 ", text(d, R.id.view_map_detail_store_address));
		assertEquals("0.1 mi ", text(d, R.id.view_map_detail_store_distance));
		LinearLayout hours = d.findViewById(R.id.storeclocktiming_container);
		// One row per weekday. Index 4 being Friday means the rows start on Monday.
		assertEquals(7, hours.getChildCount());
		assertEquals("Friday", text(hours.getChildAt(4), R.id.view_text_store_day_timing));
		assertEquals("11:00 AM - 11:00 PM", text(hours.getChildAt(4), R.id.view_text_store_clock_timing));

		d.findViewById(R.id.view_call_store).performClick();
		Intent call = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:(512) 555-0105", call.getData().toString());

		d.findViewById(R.id.view_map_detail_directions).performClick();
		Intent route = shadowOf(d).getNextStartedActivity();
		assertEquals("com.google.android.apps.maps", route.getPackage());
		// daddr is the store's own coordinates, which differ from the device fix. mode=w asks for
		// walking directions.
		assertEquals("http://maps.google.com/maps?daddr=30.2686,-97.7428&mode=w", route.getData().toString());

		d.findViewById(R.id.view_map_detail_book_uber).performClick();
		Intent ride = shadowOf(d).getNextStartedActivity();
		assertEquals("uber", ride.getData().getScheme());
		// Pickup is the device fix and dropoff the store's coordinates. The nickname joins the
		// store name and its address as one string.
		assertEquals("uber://?action=setPickup&client_id=standin-uber-client&pickup[latitude]=30.2672&pickup[longitude]=-97.7431"
				+ "&dropoff[latitude]=30.2686&dropoff[longitude]=-97.7428"
				+ "&dropoff[nickname]=Pie Five Austin 600 Congress Avenue, Austin, TX, 78701", ride.getData().toString());

		// Austin (8105) is in the ordering service's restaurant list.
		assertEquals(View.VISIBLE, d.findViewById(R.id.layoutMenu).getVisibility());
		// The order button opens the menu screen.
		d.findViewById(R.id.layoutMenu).performClick();
		assertEquals(MenuActivity.class.getName(), target(shadowOf(d).getNextStartedActivity()));
	}

	@Test
	public void favouriteStoreIsAskedForAfterLaunchAndSavedOnTheUser() {
		// Clearing the static flag makes the home screen behave as on a fresh process start and
		// run its favourite-store check again.
		CustomHomeActivity.isFavLocationCalled = false; // a new process
		// A brand-new member has no favourite store, which is what triggers the prompt.
		String email = newMember();
		saveSignedInUser(email);
		Activity home = open(launch(launcherIntent())).get();
		// After launch, home starts the invite-code screen, and that screen starts the
		// favourite-location screen.
		Activity invite = open(nextStarted(home)).get();
		assertEquals(CustomInviteCodeActivity.class, invite.getClass());
		Intent ask = nextStarted(invite);
		assertEquals(FavoriteLocationActivity.class.getName(), target(ask));
		final FavoriteLocationActivity fav = (FavoriteLocationActivity) open(ask).get();

		// 105 is a location id matched against each row's BusinessLocation, not a row position.
		pickStore(fav, 105);
		fav.findViewById(R.id.btn_fav_loc_done).performClick();
		// Done sends the choice to the server, and the screen finishes only after the answer is
		// handled.
		assertFalse(fav.isFinishing()); // not before the stand-in answers
		idleUntil(new Callable<Boolean>() {
			public Boolean call() { return fav.isFinishing(); }
		});
		// The server keeps favourites as a string of ids, while the app keeps the id as an int.
		assertEquals("105", server.getUser(email).favouriteLocations);
		assertEquals(105, Utils.getFavLocation().getLocationId());
	}

	// ---- rules the jobs rest on

	@Test
	public void withoutADeviceLocationTheListIsSortedByName() {
		// With no fix, location services are off and the screen warns before showing stores.
		CustomMapActivity map = openStoreLocator("jane@example.com", null);
		// Location services are off: the screen says so, and OK shows every store.
		AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(map.getString(R.string.map_msg_gps_disables_warning), shadowOf(gps).getMessage());
		gps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Searching and then clearing the field leaves no searched place, so the list has no point
		// to measure from.
		search(map, "Dallas");
		map.findViewById(R.id.view_map_button_clear_search_text).performClick();
		map.findViewById(R.id.view_button_store_list).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With neither a device fix nor a place, every distance is 0 mi and the rows fall back to
		// alphabetical order.
		assertEquals(Arrays.asList("Pie Five Austin|0 mi", "Pie Five Downtown Dallas|0 mi", "Pie Five Fort Worth|0 mi",
				"Pie Five Houston|0 mi", "Pie Five Plano|0 mi", "Pie Five Uptown|0 mi"), rows(map));
	}

	@Test
	public void searchKeepsToTheCardRadiusAndUnknownPlacesFail() {
		CustomMapActivity map = openStoreLocator("jane@example.com", null);
		search(map, "Dallas");
		map.findViewById(R.id.view_button_store_list).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The list follows the searched place.
		assertEquals("Pie Five Downtown Dallas|0.4 mi", rows(map).get(0));
		// The search bar lives on the map tab, so the test goes back to it before searching again.
		map.findViewById(R.id.view_button_map).performClick();

		// No store within 25 miles of Denver.
		search(map, "Denver");
		// Denver geocodes, but no store lies within the card's radius, so the screen shows this
		// message instead of moving the camera.
		assertEquals("No locations found within 25 miles", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		EditText field = map.findViewById(R.id.view_edittext_map_serach_location);
		field.setText("Nowhereville");
		// This time the on-screen search button is used rather than the keyboard key. The wait
		// ends when the not-found dialog is showing.
		map.findViewById(R.id.view_map_button_search).performClick();
		idleUntil(dialogShown("No location found for that search"));
		// A failed lookup clears the text field.
		assertEquals("", field.getText().toString());
	}

	@Test
	public void orderButtonOnlyForStoresOfTheOrderingList() {
		CustomMapActivity map = openStoreLocator("jane@example.com", null);
		// Fort Worth (8104) takes no online orders: its number is not in the restaurant list.
		map.findViewById(R.id.view_button_store_list).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Here the detail screen is opened from a list row rather than a map marker.
		Activity d = openDetailFromList(map, "Pie Five Fort Worth");
		assertEquals(View.GONE, d.findViewById(R.id.layoutMenu).getVisibility());

		// The ordering service answers an error (an API version it no longer serves): no order
		// button even for Austin.
		String oloBase = server.getCard().get("olo_base_url").getAsString();
		server.setCardSetting("olo_base_url", oloBase.replace("v1.1", "v0.9/retired"));
		try {
			map = openStoreLocator("jane@example.com", null);
			map.findViewById(R.id.view_button_store_list).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			d = openDetailFromList(map, "Pie Five Austin");
			assertEquals(View.GONE, d.findViewById(R.id.layoutMenu).getVisibility());
		} finally {
			server.setCardSetting("olo_base_url", oloBase);
		}
	}

	@Test
	public void newsAndLocatorAskForAFavouriteOnlyWhenNoneIsSet() {
		String email = newMember();
		saveSignedInUser(email);
		// A shortcut intent opens the news screen directly. It starts the favourite-location
		// screen because this member has none.
		Activity news = open(launch(new Intent(string(R.string.INTENT_SHORTCUT_NEWSOFFERS)))).get();
		assertEquals(CustomNewsActivity.class, news.getClass());
		assertEquals(FavoriteLocationActivity.class.getName(), target(nextStarted(news)));

		Activity locator = open(launch(new Intent(string(R.string.INTENT_SHORTCUT_STORELOCATOR)))).get();
		assertEquals(CustomMapActivity.class, locator.getClass());
		assertEquals(FavoriteLocationActivity.class.getName(), target(nextStarted(locator)));

		// This member already has a favourite store, so neither screen should ask.
		saveSignedInUser("jane@example.com"); // favourite store 101
		news = open(launch(new Intent(string(R.string.INTENT_SHORTCUT_NEWSOFFERS)))).get();
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing was started, not even after the looper ran, so no prompt was queued late.
		assertNull(shadowOf(news).getNextStartedActivity());
	}

	@Test
	public void favouriteNeedsAPickAndTheListFollowsTheDevice() {
		LocationManager lm = locationManager();
		// GPS is on with a last known fix in Houston, so the favourite list sorts by distance from
		// there.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(29.76, -95.37)); // Houston
		String email = newMember();
		saveSignedInUser(email);
		Activity news = open(launch(new Intent(string(R.string.INTENT_SHORTCUT_NEWSOFFERS)))).get();
		FavoriteLocationActivity fav = (FavoriteLocationActivity) open(nextStarted(news)).get();
		// Running the looper lets the list be filled and sorted before its items are read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = fav.findViewById(R.id.lv_fav_loc_list);
		assertEquals("Pie Five Houston", ((BusinessLocation) list.getAdapter().getItem(0)).getName());
		assertEquals("Pie Five Austin", ((BusinessLocation) list.getAdapter().getItem(1)).getName());

		// Pressing Done with no row picked shows the no-location warning instead of saving.
		fav.findViewById(R.id.btn_fav_loc_done).performClick();
		assertEquals(fav.getString(R.string.str_no_location), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Back does not finish the screen, so the member cannot leave without picking a favourite.
		fav.onBackPressed(); // no way out without a favourite
		assertFalse(fav.isFinishing());
		assertNull(server.getUser(email).favouriteLocations);
	}

	// ---- helpers

	private static String newMember() {
		// Pre-increment, so the first member made is number 1.
		String email = "stores" + (++members) + "@example.com";
		server.addUser(email, "Password1", "Fay", "Vorite", 0);
		return email;
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * A GPS-provider location stamped with the current time, used both as a last known fix and as
	 * a simulated update.
	 */
	static Location at(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/**
	 * Signs the member in, launches the app and taps the home screen's Locations tab. The device is
	 * at fix, or has location services off when fix is null.
	 */
	private static CustomMapActivity openStoreLocator(String email, Location fix) {
		return openStoreLocatorScreen(email, fix).get();
	}

	private static ActivityController<CustomMapActivity> openStoreLocatorScreen(String email, Location fix) {
		LocationManager lm = locationManager();
		// Both providers follow the fix, on or off together. A null fix also clears the last known
		// location.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, fix != null);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, fix != null);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		saveSignedInUser(email);
		Activity home = open(launch(launcherIntent())).get();
		// The Locations tab is found by its label text. The tap goes to the label's parent, the
		// view that handles the click.
		View tab = findText(home.getWindow().getDecorView(), home.getString(R.string.str_locations));
		((View) tab.getParent()).performClick();
		// The tap only queues the intent; open then builds the map screen from it.
		Intent locator = nextStarted(home);
		ActivityController<CustomMapActivity> map = open(locator);
		// Running the looper before returning lets the store list and map setup be handled, so
		// callers can inspect the screen at once.
		shadowOf(Looper.getMainLooper()).idle();
		return map;
	}

	private static GoogleMap map(CustomMapActivity activity) {
		// The Google map fragment sits in the locator fragment's child fragment manager, not the
		// activity's.
		return ((SupportMapFragment) activity.getGalberiaMapFragmentInstance().getChildFragmentManager()
				.findFragmentById(R.id.fragment_google_map_view)).getMap();
	}

	private static Marker marker(GoogleMap gm, String title) {
		for (Marker m : gm.getMarkers())
			if (title.equals(m.getTitle()))
				return m;
		// Failing here names the missing title, instead of a null marker failing later.
		throw new AssertionError("no marker " + title);
	}

	/**
	 * Opens the search bar, types the place and presses the keyboard's search key; the map screen
	 * shows a spinner until the geocoding answer has been handled.
	 */
	private static void search(CustomMapActivity map, String place) {
		map.findViewById(R.id.view_button_open_search).performClick();
		EditText field = map.findViewById(R.id.view_edittext_map_serach_location);
		field.setText(place);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The spinner shows while the geocoding answer is pending, so its going away marks the
		// search as handled.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() { return !CustomSpinKitDialogUtility.isShowing(); }
		});
	}

	private static Callable<Boolean> dialogShown(final String message) {
		return new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// Before any dialog has been shown the latest is null. The message is compared as
				// a string because the shadow returns a CharSequence.
				return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
			}
		};
	}

	/**
	 * Opens the store detail screen the map screen started, waiting until the ordering service's
	 * restaurant list was asked for and its answer handled (the spinner goes with the answer).
	 */
	private static Activity openDetail(Activity map) {
		// Counting the ordering requests first means the wait needs a new request made by this
		// detail screen, not one left over from earlier screens.
		final int asked = orderingRequests();
		Activity detail = open(nextStarted(map)).get();
		idleUntil(new Callable<Boolean>() {
			// Both conditions are needed: the spinner may be off before the request is sent.
			public Boolean call() { return orderingRequests() > asked && !CustomSpinKitDialogUtility.isShowing(); }
		});
		return detail;
	}

	private static int orderingRequests() {
		int n = 0;
		for (String request : server.getRequestLog())
			if (request.startsWith("GET /olo/"))
				n++;
		return n;
	}

	private static Activity openDetailFromList(Activity map, String name) {
		ListView list = map.findViewById(R.id.view_list_locations);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((BusinessLocation) list.getAdapter().getItem(i)).getName())) {
				// performItemClick needs a row view, so the adapter builds one. Position and id
				// are both i.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return openDetail(map);
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static void pickStore(Activity fav, int locationId) {
		ListView list = fav.findViewById(R.id.lv_fav_loc_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((BusinessLocation) list.getAdapter().getItem(i)).getLocationId() == locationId) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no row " + locationId);
	}

	private static List<String> storeNames() {
		List<String> names = new ArrayList<String>();
		for (JsonObject s : server.getStores())
			names.add(s.get("name").getAsString());
		Collections.sort(names);
		return names;
	}

	/** The list tab's rows as "name|distance". */
	private static List<String> rows(Activity activity) {
		ListView list = activity.findViewById(R.id.view_list_locations);
		List<String> rows = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View row = a.getView(i, null, list);
			// Only the name is trimmed; the distance text is compared exactly as the row shows it.
			rows.add(text(row, R.id.view_text_item_location_name).trim() + "|" + text(row, R.id.view_text_item_location_distance));
		}
		return rows;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first search that returns the first view whose text equals the given string, or null
	 * when no view in the tree has it.
	 */
	private static View findText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findText(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}
}
