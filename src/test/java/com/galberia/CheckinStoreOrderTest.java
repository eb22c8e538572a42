/*
 * Checks the order of the store list's rows: stores from this session's latest check-ins come
 * first, then the rest by distance from a fixed phone position, with five rows shown until the
 * more button adds the others. storeList sets up the launch and the location before the screen is
 * built, and shown reads the adapter's location ids in row order.
 */
package com.galberia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.galberia.application.GalberiaApplication;
import com.galberia.models.BusinessLocation;
import com.selnonex.piefivepizza.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The order of the store list a check-in's store is picked from. */
public class CheckinStoreOrderTest extends AppTestBase {

	/** The full store list (as for a redemption), after the app's start, with the phone in Plano. */
	private static StoreListActivity storeList() {
		// The list opens only after the launch flow has reached its first screen.
		launch(launcherIntent());
		android.location.LocationManager system = (android.location.LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location plano = new Location(android.location.LocationManager.GPS_PROVIDER);
		plano.setLatitude(33.07);
		plano.setLongitude(-96.82);
		plano.setTime(System.currentTimeMillis());
		// GPS is enabled and given the Plano fix before the activity is built, so the list already
		// has a last known position when it is created.
		shadowOf(system).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		shadowOf(system).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, plano);
		StoreListActivity list = Robolectric.buildActivity(StoreListActivity.class,
				new Intent(RuntimeEnvironment.getApplication().getString(R.string.INTENT_STORE_LIST))).setup().get();
		// Idling the main looper lets work posted during setup finish before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	/**
	 * The adapter's items are BusinessLocation objects, so the check compares location ids rather
	 * than names.
	 */
	private static List<Integer> shown(StoreListActivity list) {
		ListView view = list.findViewById(R.id.listViewNearByStores);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < view.getAdapter().getCount(); i++)
			ids.add(((BusinessLocation) view.getAdapter().getItem(i)).getLocationId());
		return ids;
	}

	@Test
	public void latestCheckinStoresComeFirstThenTheNearestThenTheRestByName() {
		saveSignedInUser("john@example.com");
		// This session's check-ins, oldest first: Austin, Houston, Austin again, Downtown Dallas.
		for (String store : new String[] { "105", "106", "105", "101" })
			GalberiaApplication.getAppliation().setCheckinLocation(store);
		StoreListActivity list = storeList();
		// At most three recent stores, latest first, then the nearest to Plano up to five.
		assertEquals(Arrays.asList(101, 105, 106, 103, 102), shown(list));
		// Six stores with five shown leave the more button visible; tapping it appends the sixth,
		// 104, and then hides the button.
		assertEquals(View.VISIBLE, list.findViewById(R.id.moreBtn).getVisibility());
		list.showMoreLocations(list.findViewById(R.id.moreBtn));
		assertEquals(Arrays.asList(101, 105, 106, 103, 102, 104), shown(list));
		assertEquals(View.GONE, list.findViewById(R.id.moreBtn).getVisibility());
	}

	@Test
	public void withoutCheckinsTheNearestStoresComeFirst() {
		saveSignedInUser("john@example.com");
		// With no check-ins recorded, distance alone decides the first five rows.
		StoreListActivity list = storeList();
		assertEquals(Arrays.asList(103, 102, 101, 104, 105), shown(list));
	}
}
