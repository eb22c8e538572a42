package com.galberia.utilities;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.galberia.R;

import java.io.File;

/**
 * Checks the device before the app starts a session, and reports to the caller on the main thread
 * once the caller's onCreate has finished. A rooted device fails and may not continue. An emulator
 * (not rooted) fails but may continue, and the user is told with a toast. Any other device passes.
 * Each failure is also reported for analytics through sendRootVerificationFailedEvent.
 */
public class DeviceRootDetector {

	/** Places where an "su" binary or a root manager app is found on rooted devices. */
	private static final String[] ROOT_PATHS = {
			"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sd/xbin/su",
			"/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
			"/system/app/Superuser.apk", "/system/app/SuperSU.apk", "/system/app/SuperSU"};

	/**
	 * The outcome of the check. Connectivity failure is for a verification that needs the
	 * network and could not reach it.
	 */
	public interface RootResultCallBack {
		void onRootVerificationPassed();

		void onRootVerificationFailed(String description, boolean shouldValidationFailedContinue);

		void onRootVerificationConnectivityFailed();

		/** A failed verification, for analytics; isEmulator is "true" or "false". */
		void sendRootVerificationFailedEvent(String description, String isEmulator);

		void showToast(String message);
	}

	public DeviceRootDetector(final Context context, final RootResultCallBack callBack) {
		final boolean rooted = isRooted();
		final boolean emulator = isEmulator();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callBack == null) {
					return;
				}
				if (rooted) {
					String description = context.getString(R.string.str_device_rooted);
					callBack.sendRootVerificationFailedEvent(description, String.valueOf(emulator));
					callBack.onRootVerificationFailed(description, false);
				} else if (emulator) {
					String description = context.getString(R.string.str_device_emulator);
					callBack.sendRootVerificationFailedEvent(description, String.valueOf(true));
					callBack.showToast(description);
					callBack.onRootVerificationFailed(description, true);
				} else {
					callBack.onRootVerificationPassed();
				}
			}
		});
	}

	private static boolean isRooted() {
		for (String path : ROOT_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The build values the Android SDK emulator images report.
	 */
	private static boolean isEmulator() {
		return startsWith(Build.FINGERPRINT, "generic") || startsWith(Build.FINGERPRINT, "unknown")
				|| contains(Build.MODEL, "google_sdk") || contains(Build.MODEL, "Emulator")
				|| contains(Build.MODEL, "Android SDK built for") || contains(Build.HARDWARE, "goldfish")
				|| contains(Build.HARDWARE, "ranchu") || contains(Build.PRODUCT, "sdk_gphone")
				|| (startsWith(Build.BRAND, "generic") && startsWith(Build.DEVICE, "generic"));
	}

	private static boolean startsWith(String value, String prefix) {
		return value != null && value.startsWith(prefix);
	}

	private static boolean contains(String value, String part) {
		return value != null && value.contains(part);
	}
}
