/*
 * Runs the whole app under Robolectric from its package launch intent, with the listed permissions
 * granted and the app's server settings repointed by TestServers.start(). Virtual time is advanced
 * until SplashScreen starts another activity. That activity is then built from the captured
 * intent, and the text of its content views is printed to standard output. The order matters: the
 * servers and permissions must be in place before SplashScreen is set up.
 */
package com.pelmevio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmevio.ui.screens.SplashScreen;
import com.pelmevio.util.GTConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

// Starts the app as its host would: the stand-ins of stubs/ run, the user has granted the
// permissions, the launcher activity SplashScreen starts and hands on to HomeScreen, whose
// text is printed. Run only by the README's start command (mvn -B test -Dtest=AppLauncher).
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		// Runs first so that GTConstants already points at the local servers when SplashScreen is
		// set up.
		TestServers.start();
		// Granted before any activity is built, so permission checks made during setup see them as
		// granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_SMS, Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.pelmevio");
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
		// Advances virtual time one second per step, for at most 20 steps, and stops once
		// SplashScreen has started something; peek leaves the intent queued for
		// getNextStartedActivity below. If nothing starts within 20 s, next is null and the next
		// line throws.
		for (int i = 0; i < 20 && shadowOf(splash).peekNextStartedActivity() == null; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("SplashScreen started " + next.getComponent().getClassName());
		// The class is loaded by name from the captured intent, so whichever activity SplashScreen
		// hands on to is the one built; asSubclass throws ClassCastException if it is not an
		// Activity.
		ActivityController<?> home = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup();
		System.out.println("=== HomeScreen ===");
		// android.R.id.content holds only what setContentView installed, so the window decor's own
		// views are not printed.
		print(home.get().getWindow().getDecorView().findViewById(android.R.id.content));
		System.out.println("(company synced from " + GTConstants.phpURL + ")");
	}

	/**
	 * Depth-first and pre-order: a non-empty TextView (Buttons included) is printed, indented two
	 * spaces, before any later sibling, and children are visited in index order.
	 */
	static void print(View view) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
