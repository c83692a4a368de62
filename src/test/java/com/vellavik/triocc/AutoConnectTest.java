/*
 * Launches the app with stored credentials and the autoconnect preference set to "1". The app must
 * connect by itself through GETCCUSER, ATTACH and GETAGINFO, then fill the header's title,
 * subtitle and staffing figure from the host's agent data. Turning the Duty page's switch off must
 * then detach agent 103 at the host and clear its logon field.
 */
package com.vellavik.triocc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's first start in this process, with the Duty page's connect switch left on, until the user turns it off. */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectTest {

	@Test
	public void switchLeftOnConnectsAtStartHeaderShowsNameRoleStateAndStaffingAndSwitchOffDetaches() {
		Device.fillSettings("eva", "eva123", "2003");
		// Written directly to the default shared preferences before launch, so the app reads it at
		// start without the settings screen.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(UserSettings.KEY_PREF_AUTOCONNECT, "1").commit();
		MainActivity activity = Device.launch();
		// 3 is the connected state the other tests also wait for. The first connect gets a longer
		// limit than the later waits.
		assertTrue(Device.waitFor(() -> HostCommHandler.getConnectState() == 3, 20));
		// The next four checks cover the host side of the automatic connect: which code was used
		// and which requests arrived, each identified by its fc and a field it must contain.
		assertTrue(Device.host.usedCode01());
		assertTrue(Device.host.sawRequest("GETCCUSER", "user=eva;"));
		assertTrue(Device.host.sawRequest("ATTACH", "apntoken=APAND:"));
		assertTrue(Device.host.sawRequest("GETAGINFO", "user=eva;"));

		String state = "Sales - " + activity.getString(R.string.AcDutyReady);
		// The subtitle joins the agent's service and its ready text, so it only appears once
		// GETAGINFO has been answered.
		assertTrue(Device.waitFor(() -> Device.subtitle(activity).equals(state), 5));
		assertEquals("Strand Eva", Device.title(activity));
		TextView staffing = activity.getSupportActionBar().getCustomView().findViewById(R.id.staffing);
		assertEquals("1 (2)", staffing.getText().toString());

		MainActivity.gotoDuty();
		Device.idle();
		assertTrue(((Switch) activity.findViewById(R.id.switch1)).isChecked());

		// The user turns the switch off: the agent is detached and logged off at the host
		Device.setConnectSwitch(activity, false);
		// Waiting on the host's own record (103 is the id the DETACH names) makes sure the host
		// has handled the detach before its logon field is read.
		assertTrue(Device.waitFor(() -> "0".equals(Device.host.agentField(103, "attached")), 5));
		assertTrue(Device.host.sawRequest("DETACH", "id=103"));
		assertEquals("0", Device.host.agentField(103, "logon"));
	}
}
