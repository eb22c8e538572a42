package com.selnonex.piefivepizza;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class LaunchTest extends AppTestBase {

	@Test
	public void guestLaunchOpensTheTutorial() {
		assertEquals(TutorialActivity.class.getName(), target(launch(launcherIntent())));
	}

	@Test
	public void savedUserLaunchGoesHome() {
		saveSignedInUser("jane@example.com");
		Intent next = launch(launcherIntent());
		assertEquals(getString(R.string.INTENT_HOME), next.getAction());
		assertEquals(CustomHomeActivity.class.getName(), target(next));
	}

	private static String getString(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}
}
