/*
 * Drives the app against the local host that Device starts: one case logs per in, checks the name
 * and state in the title bar and then detaches with the Duty page's connect switch, and the other
 * sends a wrong password and expects the error dialog while the connect state stays 0.
 */
package com.vellavik.triocc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	@Test
	public void logsInWithCode01AndShowsNameAndStateThenDetachesFromSwitch() {
		MainActivity activity = Device.login("per", "per123", "2002");
		assertEquals(3, HostCommHandler.getConnectState());
		assertTrue(Device.host.usedCode01());
		MainActivity.backToMain();
		// The title bar can change a little after the page change, so both texts are polled for up
		// to 5 seconds before the exact name is checked.
		assertTrue(Device.waitFor(() -> Device.title(activity).equals(UserStatus.userName)
				&& Device.subtitle(activity).equals(MainActivity.stateInfo()), 5));
		assertEquals("Holm Per", Device.title(activity));

		Device.setConnectSwitch(activity, false);
		assertTrue(Device.waitFor(() -> Device.host.sawRequest("DETACH", null), 5));
		MainActivity.backToMain();
		Device.idle();
		// Once the host has seen DETACH and the main page is shown again, the title shows the
		// disconnected text instead of the user's name.
		assertEquals(activity.getString(R.string.AcCommDisc), Device.title(activity));
	}

	@Test
	public void wrongPasswordShowsBadUserOrPasswordDialog() {
		Device.fillSettings("per", "wrong", "2002");
		MainActivity activity = Device.launch();
		Device.setConnectSwitch(activity, true);
		assertTrue(Device.waitFor(() -> ShadowDialog.getLatestDialog() != null, 20));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.EC_BadUserPwd),
				shadowOf(dialog).getMessage().toString());
		assertEquals(0, HostCommHandler.getConnectState());
	}
}
