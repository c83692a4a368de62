package com.vellavik.triocc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command: the host stand-in on this machine, then the app as a device runs it
 * (Robolectric), the settings filled in and the Duty page's connect switch turned on as a user
 * would. It runs for -Dseconds=N, printing the app's log and the action bar's title and subtitle
 * as they change. -Duser=, -Dpassword=, -Dphone= pick the stand-in's agent.
 */
@RunWith(RobolectricTestRunner.class)
public class StartOnDevice {

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		Device.fillSettings(System.getProperty("user", "per"), System.getProperty("password", "per123"),
				System.getProperty("phone", "2002"));
		MainActivity activity = Device.launch();
		Device.setConnectSwitch(activity, true);
		MainActivity.backToMain();
		String shown = "";
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "30"));
		while (System.currentTimeMillis() < end) {
			Device.idle();
			String now = Device.title(activity) + " | " + Device.subtitle(activity);
			if (!now.equals(shown))
				System.out.println("ACTION BAR: " + (shown = now));
		}
	}
}
