package com.galberia.utilities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.galberia.application.GalberiaApplication;

/**
 * Makes sure in-store beacons can be seen: on a device with Bluetooth Low Energy whose Bluetooth
 * is off, the user is asked once per screen to switch it on. The answer comes back to the
 * activity's onActivityResult under REQUEST_ENABLE_BLUETOOTH (1008), which checks again.
 */
public class BeaconUtility {

	private static final int REQUEST_ENABLE_BLUETOOTH = 1008;

	private final Activity activity;
	private boolean enableRequested = false;

	public BeaconUtility(Activity activity) {
		this.activity = activity;
	}

	/**
	 * On a device with Bluetooth Low Energy whose Bluetooth is off, asks (once for this screen) to
	 * turn it on; otherwise nothing is needed.
	 */
	public void checkIfBeaconCanBeTracked() {
		if (activity == null || activity.isFinishing()
				|| !activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return;
		}
		BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
		if (adapter == null) {
			return;
		}
		try {
			if (!adapter.isEnabled() && !enableRequested) {
				enableRequested = true;
				activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
			}
		} catch (SecurityException e) {
			// Bluetooth permission not granted: beacons cannot be used.
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
	}
}
