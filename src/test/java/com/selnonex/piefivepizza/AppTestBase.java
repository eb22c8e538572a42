package com.selnonex.piefivepizza;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.galberia.application.GalberiaApplication;
import com.galberia.application.MyVolley;
import com.galberia.models.User;
import com.galberia.services.JSONParser;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.LoyaltyServer;

/** Runs the app under Robolectric (its host here) against the loyalty stand-in server on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static LoyaltyServer server;

	@BeforeClass
	public static void startServer() {
		if (server == null) {
			server = LoyaltyServer.start(8089);
		}
	}

	@Before
	public void grantPermissions() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
		// An installed app is always signed; Robolectric's package has no signature of its own.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0102") };
	}

	/** Requests still on the way when a test ends must not answer into the next test's app. */
	@After
	public void cancelPendingRequests() {
		MyVolley.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
	}

	/** Idles the main looper, where Volley delivers its answers, until the condition holds (10 s at most). */
	protected static void idleUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting on the main looper");
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The next activity the given one starts, waiting for it. */
	protected static Intent nextStarted(final Activity activity) {
		final Intent[] next = new Intent[1];
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Saves the stand-in's member as the signed-in user, as the app's sign-in does (JSONParser reads the answer). */
	protected static User saveSignedInUser(String email) {
		User user = JSONParser.getLogindUser(server.signInJson(email));
		GalberiaApplication.getAppliation().initCurrentUser(user, true);
		return user;
	}

	/** Starts the app from its launcher activity and returns the intent of the first screen the splash opens. */
	protected static Intent launch(Intent intent) {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
		return nextStarted(splash);
	}

	protected static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** Builds and shows the activity an intent resolves to (by class or by the manifest's action), as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> ActivityController<T> open(Intent intent) {
		try {
			String name = intent.getComponent() != null ? intent.getComponent().getClassName()
					: RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
			Class<T> type = (Class<T>) Class.forName(name);
			return Robolectric.buildActivity(type, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The class name of the activity an intent resolves to. */
	protected static String target(Intent intent) {
		return intent.getComponent() != null ? intent.getComponent().getClassName()
				: RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}
}
