package com.galberia.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission helpers. A screen asks for permissions itself, then hands the result of
 * onRequestPermissionsResult to this class, which reports the granted and the denied permissions
 * to its PermissionCallbacks.
 */
public class GalberiaPermissions {

	public interface PermissionCallbacks {
		void onPermissionsGranted(int requestCode, List<String> perms);

		void onPermissionsDenied(int requestCode, List<String> perms);
	}

	/**
	 * True when every permission is held.
	 */
	public static boolean hasPermissions(Context context, String... perms) {
		for (String perm : perms) {
			if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	public static boolean hasPhoneStatePermissions(Context context) {
		return hasPermissions(context, Manifest.permission.READ_PHONE_STATE);
	}

	/**
	 * Splits the result by grant state. onPermissionsGranted is called when at least one
	 * permission was granted and onPermissionsDenied when at least one was denied, in that order.
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
			PermissionCallbacks callbacks) {
		List<String> granted = new ArrayList<String>();
		List<String> denied = new ArrayList<String>();
		for (int i = 0; i < permissions.length; i++) {
			if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED)
				granted.add(permissions[i]);
			else
				denied.add(permissions[i]);
		}
		if (!granted.isEmpty())
			callbacks.onPermissionsGranted(requestCode, granted);
		if (!denied.isEmpty())
			callbacks.onPermissionsDenied(requestCode, denied);
	}

	/**
	 * True when one of the denied permissions was refused with "never ask again": the system will
	 * no longer show its request, so only the app settings can grant it.
	 */
	public static boolean checkDeniedPermissionsNeverAskAgain(Activity activity, List<String> deniedPerms) {
		for (String perm : deniedPerms) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, perm))
				return true;
		}
		return false;
	}
}
