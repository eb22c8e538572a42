package com.selnonex.piefivepizza;

import com.RNFetchBlob.RNFetchBlobPackage;
import com.azendoo.reactnativesnackbar.SnackbarPackage;
import com.beefe.picker.PickerViewPackage;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.shell.MainReactPackage;
import com.galberia.application.GalberiaApplication;
import com.gds.quickfirebase.QuickFirebasePackage;
import com.lwansbrough.RCTCamera.RCTCameraPackage;
import com.oblador.vectoricons.VectorIconsPackage;
import com.react.rnspinkit.RNSpinkitPackage;
import com.selnonex.piefivepizza.utilities.PieFiveConstants;

import react.OloRNBridgeReactPackage;

/**
 * The Pie Five application: the loyalty session of GalberiaApplication with this app's API
 * credentials, plus the shared React Native instance of the ordering screen.
 */
public class MyApplication extends GalberiaApplication {

	private ReactInstanceManager mReactInstanceManager;
	private boolean migrated = false;

	public static MyApplication getMyApplication() {
		return (MyApplication) getAppliation();
	}

	@Override
	public String getHMacClientId() {
		return BuildConfig.CLIENT_ID;
	}

	@Override
	public String getHMacSecretId() {
		return BuildConfig.SECRET_KEY;
	}

	public ReactInstanceManager getmReactInstanceManager() {
		return mReactInstanceManager;
	}

	/**
	 * Builds a new React instance for the ordering screen (the bundled "index.android.bundle" with
	 * the packages its JS uses) and starts creating its context, so the menu screen finds it ready.
	 * Called at launch and again after sign-in changes, replacing the previous instance.
	 */
	public void setmReactInstanceManager() {
		// An instance that the ordering screen still hosts is released when that screen is destroyed.
		if (mReactInstanceManager != null && mReactInstanceManager.getLifecycleState() == LifecycleState.BEFORE_CREATE) {
			mReactInstanceManager.destroy();
		}
		mReactInstanceManager = ReactInstanceManager.builder()
				.setApplication(this)
				.setBundleAssetName("index.android.bundle")
				.setJSMainModulePath("index")
				.addPackage(new MainReactPackage())
				.addPackage(new QuickFirebasePackage())
				.addPackage(new OloRNBridgeReactPackage())
				.addPackage(new RNSpinkitPackage())
				.addPackage(new VectorIconsPackage())
				.addPackage(new RCTCameraPackage())
				.addPackage(new SnackbarPackage())
				.addPackage(new PickerViewPackage())
				.addPackage(new RNFetchBlobPackage())
				.setUseDeveloperSupport(false)
				.setInitialLifecycleState(LifecycleState.BEFORE_CREATE)
				.build();
		mReactInstanceManager.createReactContextInBackground();
	}

	/**
	 * Set once the signed-in user has verified the account migrated from the former program.
	 */
	public void setMigrated(boolean migrated) {
		this.migrated = migrated;
	}

	/**
	 * After sign-out: empties the app's birthday info and the per-user news and offer badge counts
	 * (the preference files named in PieFiveConstants, see Utils.readWriteBadge).
	 */
	public void clearBirthDayFieldsAndBadgeCount() {
		clearPreferences(PieFiveConstants.SHARED_PREF_BIRTHDAY_INFO);
		clearPreferences(PieFiveConstants.SHARED_PREF_BADGE_NEWS);
		clearPreferences(PieFiveConstants.SHARED_PREF_BADGE_OFFER);
	}

	private void clearPreferences(String name) {
		getSharedPreferences(name, MODE_PRIVATE).edit().clear().apply();
	}
}
