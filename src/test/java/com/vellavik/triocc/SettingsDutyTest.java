/*
 * Drives settings, connection errors, the Duty page and going to the background through
 * MainActivity and the scripted host, checking both the screen and the host's record of requests
 * and per's agent fields. Each test stores its activity in the field so the @After method can
 * switch the connection off and wait for state 0 before the next test. Helpers find pages among
 * the activity's fragments, fill in preferences through their edit dialogs, and build the absence
 * screen by hand; openAbsence only peeks at the started intent, which returnResult then takes, so
 * the two are called in that order.
 */
package com.vellavik.triocc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Settings, connection errors, the Duty page (state, role, personal queue, absence) and going to
 * the background. HostCommHandler is instrumented so that its System.currentTimeMillis reads the
 * device's clock: the background limit is then passed by moving that clock, as time passing on a
 * phone would, instead of waiting a real minute.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vellavik.triocc.HostCommHandler")
public class SettingsDutyTest {
	/**
	 * Key under which the host keeps per's agent fields, read with agentField.
	 */
	static final int PER = 102;

	MainActivity activity;

	@After
	public void switchOff() {
		// Only switched off when a connection is held; the wait below still runs for every test.
		if (activity != null && HostCommHandler.persistantConnection)
			Device.setConnectSwitch(activity, false);
		// The result is not checked, so teardown never fails a test on its own.
		Device.waitFor(() -> HostCommHandler.getConnectState() == 0, 5);
	}

	@Test
	public void settingsActivityFromMenuEditsWhatTheNextConnectUses() {
		Device.startHost();
		activity = Device.launch();
		MainActivity.backToMain();
		Device.idle();
		// Settings are opened from the main screen's options menu.
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		Device.idle();
		// The preference page sits in the settings activity's content frame.
		Fragment page = settings.getFragmentManager().findFragmentById(android.R.id.content);
		type(page, UserSettings.KEY_PREF_USERNAME, "per");
		type(page, UserSettings.KEY_PREF_PASSWORD, "per123");
		type(page, UserSettings.KEY_PREF_USERPHONE, "2002");
		// Points the app at the local scripted host on Device.port.
		type(page, UserSettings.KEY_PREF_HOST_NAME, "127.0.0.1:" + Device.port);
		type(page, UserSettings.KEY_PREF_SYSTEMID, Device.SYSTEM_ID);
		type(page, UserSettings.KEY_PREF_CC_NAME, Device.CC);
		// Home finishes the settings screen, leaving the typed values for the next connect.
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());

		Device.setConnectSwitch(activity, true);
		assertTrue(Device.waitFor(() -> HostCommHandler.getConnectState() == 3, 20));
		// The connect logs in with the typed name and password and attaches the typed extension.
		assertTrue(Device.host.sawRequest("GETCCUSER", "ccname=nordcc;user=per;pwd=per123"));
		assertTrue(Device.host.sawRequest("ATTACH", "ext=2002/as1"));
	}

	@Test
	public void unknownSystemTypedOnSettingsPageShowsItsDialog() {
		Device.fillSettings("per", "per123", "2002");
		activity = Device.launch();
		// Drawer position 5 is the settings page inside the main screen.
		MainActivity.mNavigationDrawerFragment.selectItem(5);
		Device.idle();
		type(page(SettingsFragment.class), UserSettings.KEY_PREF_SYSTEMID, "nosys");
		// Remembered so the wait below can tell the host's error dialog from this one.
		Dialog typing = ShadowDialog.getLatestDialog();

		Device.setConnectSwitch(activity, true);
		assertTrue(Device.waitFor(() -> ShadowDialog.getLatestDialog() != typing, 20));
		assertTrue(Device.host.sawRequest("SYSCONNECT", "id=nosys;"));
		assertEquals(activity.getString(R.string.EC_UnknownSys),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// After the unknown-system error the connection is back at state 0.
		assertEquals(0, HostCommHandler.getConnectState());
	}

	@Test
	public void backFromSettingsGoesToDutyThenToTheFirstPageAndOnlyThenClosesTheApp() {
		activity = Device.launch();
		MainActivity.mNavigationDrawerFragment.selectItem(5);
		Device.idle();
		// Back goes from settings (5) to Duty (4), then to page 0, and only a third back finishes
		// the activity.
		activity.onBackPressed();
		Device.idle();
		assertEquals(4, MainActivity.mViewPager.getCurrentItem());
		activity.onBackPressed();
		Device.idle();
		assertEquals(0, MainActivity.mViewPager.getCurrentItem());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void extensionInUseNamesItsHolderAndForceAttachesWithForce() {
		// Extension 2050 is held on the host by another user, so the attach is refused.
		Device.fillSettings("per", "per123", "2050");
		activity = Device.launch();
		Device.setConnectSwitch(activity, true);
		assertTrue(Device.waitFor(() -> ShadowDialog.getLatestDialog() != null, 20));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The message names the extension, the holder and the address.
		assertEquals(String.format(activity.getString(R.string.EC_ExtInUse), "2050", "Berg Olof", "127.0.0.1"),
				shadowOf(dialog).getMessage().toString());
		// No forced attach is sent before the user confirms.
		assertFalse(Device.host.sawRequest("ATTACH", "force=1"));

		// Confirming attaches again with force=1, after which per holds the extension.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Device.waitFor(() -> HostCommHandler.getConnectState() == 3, 20));
		assertTrue(Device.host.sawRequest("ATTACH", "ext=2050/as1;"));
		assertTrue(Device.host.sawRequest("ATTACH", "force=1"));
		assertEquals("2050", Device.host.agentField(PER, "ext"));
	}

	@Test
	public void dutyPageSetsStateRoleAndPersonalQueue() {
		activity = Device.login("per", "per123", "2002");
		MainActivity.gotoDuty();
		View duty = page(DutyFragment.class).getView();
		// The state buttons are waited for before they are tapped.
		assertTrue(Device.waitFor(() -> duty.findViewById(R.id.segmented1).getVisibility() == View.VISIBLE, 5));

		duty.findViewById(R.id.button_ready).performClick();
		assertTrue(Device.waitFor(() -> "1".equals(Device.host.agentField(PER, "ready"))
				&& Device.subtitle(activity).endsWith(" - " + activity.getString(R.string.AcDutyReady)), 5));
		duty.findViewById(R.id.button_pause).performClick();
		assertTrue(Device.waitFor(() -> "0".equals(Device.host.agentField(PER, "ready"))
				&& Device.subtitle(activity).endsWith(" - " + activity.getString(R.string.AcDutyPause)), 5));
		// Pause is sent as logged on but not ready.
		assertTrue(Device.host.sawRequest("SETAGSTATE", "logon=1;ready=0"));

		// Picking the second role of the drop-down (Support, Sales)
		Spinner roles = duty.findViewById(R.id.spinner1);
		assertEquals(2, roles.getCount());
		roles.setSelection(1);
		// The second role is currole 2 on the host, and its name leads the subtitle.
		assertTrue(Device.waitFor(() -> "2".equals(Device.host.agentField(PER, "currole"))
				&& Device.subtitle(activity).startsWith("Sales - "), 5));

		Switch pq = duty.findViewById(R.id.switchPQ);
		pq.performClick();
		assertTrue(Device.waitFor(() -> "1".equals(Device.host.agentField(PER, "pqopen")), 5));
		// Lets the host's answer reach the switch before its checked state is read.
		Device.idle();
		assertTrue(pq.isChecked());

		duty.findViewById(R.id.button_logoff).performClick();
		assertTrue(Device.waitFor(() -> "0".equals(Device.host.agentField(PER, "logon"))
				&& Device.subtitle(activity).equals(activity.getString(R.string.AcStateLogoff)), 5));
	}

	@Test
	public void loginKeepsTheSecondRoleOfTheListAndShowsItOnTheDutyPage() {
		activity = Device.login("per", "per123", "2002");
		MainActivity.gotoDuty();
		Spinner roles = page(DutyFragment.class).getView().findViewById(R.id.spinner1);
		// Roles arrive after login, so the list is waited for before picking.
		assertTrue(Device.waitFor(() -> roles.getCount() == 2, 5));
		roles.setSelection(1);	// Sales, the second of Support, Sales
		assertTrue(Device.waitFor(() -> "2".equals(Device.host.agentField(PER, "currole")), 5));
		Device.setConnectSwitch(activity, false);
		assertTrue(Device.waitFor(() -> HostCommHandler.getConnectState() == 0, 5));

		// Requests before this index belong to the first session, so only the reconnect's lines
		// are inspected.
		int before = Device.host.received().size();
		Device.setConnectSwitch(activity, true);
		assertTrue(Device.loggedIn());
		// Always false: only lets two seconds pass so any late role request would have arrived.
		Device.waitFor(() -> false, 2);
		// The reconnect sends no role, the host keeps role 2 and the Duty page still shows the
		// second entry.
		assertFalse(Device.host.received().subList(before, Device.host.received().size()).stream()
				.anyMatch(l -> l.contains("fc=SETAGSTATE") && l.contains("currole=")));
		assertEquals("2", Device.host.agentField(PER, "currole"));
		assertEquals(View.VISIBLE, roles.getVisibility());
		assertEquals(1, roles.getSelectedItemPosition());
	}

	@Test
	public void absenceIsSetFromDutyPageShownThereAndClearedWhenOpenedAgain() {
		activity = Device.login("per", "per123", "2002");
		MainActivity.gotoDuty();
		// The absence screen needs the codes, so they are waited for first.
		assertTrue(Device.waitFor(() -> AbsenceInfo.getCount() > 0, 5));
		TextView shown = page(DutyFragment.class).getView().findViewById(R.id.absenceInfo);

		AbsenceActivity absence = openAbsence();
		// button00 picks the code the host then reports as offcause 1, shown as Lunch.
		assertTrue(absence.findViewById(R.id.button00).getVisibility() == View.VISIBLE);
		absence.findViewById(R.id.button00).performClick();
		// The chosen time is read here because the Duty page must end with it.
		String time = ((TextView) absence.findViewById(R.id.timeButton)).getText().toString();
		absence.findViewById(R.id.saveButton).performClick();
		returnResult(absence);
		assertTrue(Device.waitFor(() -> Device.host.sawRequest("SETABSENCE", "offcause=1;offdate="), 5));
		assertTrue(Device.waitFor(() -> "1".equals(Device.host.agentField(PER, "offcause"))
				&& shown.getText().toString().startsWith("Lunch - ") && shown.getText().toString().endsWith(time), 10));

		absence = openAbsence();
		// Opened again, the screen shows the current absence and its save button clears it.
		assertTrue(((TextView) absence.findViewById(R.id.currentText)).getText().toString().startsWith("Lunch - "));
		assertEquals(activity.getString(R.string.NoAbsence),
				((TextView) absence.findViewById(R.id.saveButton)).getText().toString());
		absence.findViewById(R.id.saveButton).performClick();
		returnResult(absence);
		// A cleared absence is offcause -1 on the host and NoAbsence on the Duty page.
		assertTrue(Device.waitFor(() -> "-1".equals(Device.host.agentField(PER, "offcause"))
				&& shown.getText().toString().equals(activity.getString(R.string.NoAbsence)), 10));
	}

	@Test
	public void backgroundSendsAppActiveAndAfterTheLimitClosesAndReconnectsOnResume() {
		Device.fillSettings("per", "per123", "2002");
		// The controller is kept to drive pause, stop, restart and resume.
		ActivityController<MainActivity> device = Robolectric.buildActivity(MainActivity.class).setup();
		activity = device.get();
		Device.setConnectSwitch(activity, true);
		assertTrue(Device.waitFor(() -> HostCommHandler.getConnectState() == 3, 20));

		toBackground(device);
		assertTrue(Device.waitFor(() -> "0".equals(Device.host.agentField(PER, "active")), 5));
		device.restart().resume();
		assertTrue(Device.waitFor(() -> "1".equals(Device.host.agentField(PER, "active")), 5));

		toBackground(device);
		assertTrue(Device.waitFor(() -> "0".equals(Device.host.agentField(PER, "active")), 5));
		// SYSCONNECT count before the limit passes, to show no reconnect happens while hidden.
		long connects = sysConnects();
		// The two seconds beyond BACKGROUND_CONNECT_LIMIT put the clock clearly past the limit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(HostCommHandler.BACKGROUND_CONNECT_LIMIT + 2));
		assertTrue(Device.waitFor(() -> HostCommHandler.getConnectState() == 0, 5));
		Device.waitFor(() -> false, 1);	// a second in which it would already be connecting again
		assertEquals(connects, sysConnects());
		// The host still shows per attached although the app has closed its connection.
		assertEquals("1", Device.host.agentField(PER, "attached"));

		device.restart().resume();
		// Coming back reconnects with exactly one new SYSCONNECT.
		assertTrue(Device.waitFor(() -> HostCommHandler.getConnectState() == 3, 20));
		assertEquals(connects + 1, sysConnects());
	}

	/** The user hides the app: the activity stops and the system trims the hidden UI's memory. */
	static void toBackground(ActivityController<MainActivity> device) {
		// Pause then stop, then the trim-memory call a hidden UI gets.
		device.pause().stop();
		RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		Device.idle();
	}

	/** One of the main screen's pages. */
	Fragment page(Class<? extends Fragment> type) {
		// First fragment of the asked type, or null when none is attached.
		for (Fragment f : activity.getFragmentManager().getFragments())
			if (type.isInstance(f))
				return f;
		return null;
	}

	static long sysConnects() {
		// Counts every SYSCONNECT line the host has received.
		return Device.host.received().stream().filter(l -> l.contains("fc=SYSCONNECT")).count();
	}

	/** Taps the Duty page's absence row and starts the screen it asks for. */
	AbsenceActivity openAbsence() {
		View row = page(DutyFragment.class).getView().findViewById(R.id.AbsenceView);
		row.findViewById(R.id.NextButton).performClick();
		// Peeked, not taken, so returnResult can still take the same intent afterwards.
		ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
		assertEquals(AbsenceActivity.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(AbsenceActivity.class, started.intent).setup().get();
	}

	/** The finished screen's result goes back to the Duty page that asked for it. */
	void returnResult(AbsenceActivity absence) {
		assertTrue(absence.isFinishing());
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Hands the absence screen's result to the main activity as if the system had returned it.
		shadowOf(activity).receiveResult(started.intent, shadowOf(absence).getResultCode(),
				shadowOf(absence).getResultIntent());
		Device.idle();
	}

	/** Taps a setting in the preference list, types the text into its dialog and presses OK. */
	static void type(Fragment settings, String key, String text) {
		ListView list = settings.getView().findViewById(android.R.id.list);
		int pos = 0;
		// Walks the preference list until the item with the key is found.
		while (!key.equals(((Preference) list.getAdapter().getItem(pos)).getKey()))
			pos++;
		// The item click with position and id opens that preference's edit dialog.
		list.performItemClick(null, pos, list.getAdapter().getItemId(pos));
		Device.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText edit = dialog.findViewById(android.R.id.edit);
		edit.setText(text);
		// OK stores the text in the preference, as the user would.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
	}
}
