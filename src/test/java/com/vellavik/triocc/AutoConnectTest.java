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

/** The app's first start in this process, with the Duty page's connect switch left on. */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectTest {

	@Test
	public void switchLeftOnConnectsAtStartAndHeaderShowsNameRoleStateAndStaffing() {
		Device.fillSettings("eva", "eva123", "2003");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(UserSettings.KEY_PREF_AUTOCONNECT, "1").commit();
		MainActivity activity = Device.launch();
		assertTrue(Device.waitFor(() -> HostCommHandler.getConnectState() == 3, 20));
		assertTrue(Device.host.usedCode01());
		assertTrue(Device.host.sawRequest("GETCCUSER", "user=eva;"));
		assertTrue(Device.host.sawRequest("ATTACH", "apntoken=APAND:"));
		assertTrue(Device.host.sawRequest("GETAGINFO", "user=eva;"));

		String state = "Sales - " + activity.getString(R.string.AcDutyReady);
		assertTrue(Device.waitFor(() -> Device.subtitle(activity).equals(state), 5));
		assertEquals("Strand Eva", Device.title(activity));
		TextView staffing = activity.getSupportActionBar().getCustomView().findViewById(R.id.staffing);
		assertEquals("1 (2)", staffing.getText().toString());

		MainActivity.gotoDuty();
		Device.idle();
		assertTrue(((Switch) activity.findViewById(R.id.switch1)).isChecked());
	}
}
