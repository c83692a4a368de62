package com.vellavik.triocc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Switch;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.vellavik.triocc.host.HostStandIn;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * What the device and its user do in the tests: the host stand-in on this machine, the settings
 * filled in as a user would, the app launched, the Duty page's connect switch, and the device's
 * main thread kept running while the network works in real time.
 */
public class Device {
	public static final String SYSTEM_ID = "vvdemo";
	public static final String CC = "nordcc";

	public static HostStandIn host;
	public static int port;

	public static HostStandIn startHost() {
		if (host == null) {
			host = HostStandIn.standard();
			port = host.start(0);
		}
		return host;
	}

	/** The settings page's fields, as the user types them. */
	public static void fillSettings(String user, String password, String phone) {
		startHost();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(UserSettings.KEY_PREF_USERNAME, user)
				.putString(UserSettings.KEY_PREF_PASSWORD, password)
				.putString(UserSettings.KEY_PREF_USERPHONE, phone)
				.putString(UserSettings.KEY_PREF_HOST_NAME, "127.0.0.1:" + port)
				.putString(UserSettings.KEY_PREF_SYSTEMID, SYSTEM_ID)
				.putString(UserSettings.KEY_PREF_CC_NAME, CC)
				.commit();
	}

	public static MainActivity launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The user closes the dialog in which the app asks to show notifications.
		Intent asked = shadowOf(activity).peekNextStartedActivity();
		if (asked != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(asked.getAction()))
			shadowOf(activity).getNextStartedActivity();
		return activity;
	}

	/** Opens the Duty page from the drawer and flips its connect switch. */
	public static void setConnectSwitch(MainActivity activity, boolean on) {
		MainActivity.gotoDuty();
		idle();
		Switch connect = activity.findViewById(R.id.switch1);
		if (connect.isChecked() != on)
			connect.performClick();
		idle();
	}

	/** Settings filled, app launched, connect switch on, logged in. */
	public static MainActivity login(String user, String password, String phone) {
		fillSettings(user, password, phone);
		MainActivity activity = launch();
		setConnectSwitch(activity, true);
		loggedIn();
		return activity;
	}

	/**
	 * Waits until logged in, and then until the replies to what the launch sent have come:
	 * Robolectric empties the main thread's queue between tests, so bytes of a connection kept
	 * from an earlier test may be lost, and the app then drops the connection and makes a new one.
	 */
	public static boolean loggedIn() {
		waitFor(() -> HostCommHandler.getConnectState() == 3, 20);
		waitFor(() -> false, 2);
		return waitFor(() -> HostCommHandler.getConnectState() == 3, 20);
	}

	/**
	 * Runs the device a second after a test, so that the replies to its last requests and the
	 * host's pushes reach the app before Robolectric empties the main thread's queue: bytes lost
	 * there leave the app's reader out of step with the host's frames.
	 */
	public static void settle() {
		waitFor(() -> false, 1);
	}

	/** Runs the main thread for a short while, the clock moving as in real time. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Keeps the device running until the condition holds; false after the given seconds. */
	public static boolean waitFor(BooleanSupplier condition, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean())
				return true;
		}
		return false;
	}

	public static String title(MainActivity activity) {
		return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.main_title))
				.getText().toString();
	}

	public static String subtitle(MainActivity activity) {
		return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.subtitle))
				.getText().toString();
	}
}
