package com.vellavik.triocc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of GAPS §2 that were not joined, each through the app: the activity page's global
 * menu, the title tap on the agents page, the supervised list's alarms and the bell of a new queue
 * alarm. All log in as the supervisor sara (ext 2001); the connection lives on between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinsTest {

	@After
	public void settle() {
		Device.settle();
	}

	static MainActivity loginSara() {
		return Device.login("sara", "sara123", "2001");
	}

	@Test
	public void globalMenuReadyOnActivityPageSetsReadyWithoutRoleChange() {
		MainActivity activity = loginSara();
		MainActivity.backToMain();
		Device.idle();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem ready = menu.findItem(R.id.action_set_ready);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, ready);
		assertTrue(Device.waitFor(() -> Device.host.sawRequest("SETAGSTATE", "ready=1"), 5));
		// The menu asks for no role change (-1): no currole, not currole=0.
		for (String line : Device.host.received())
			if (line.contains("fc=SETAGSTATE") && line.contains("ready=1"))
				assertFalse(line, line.contains("currole"));
		assertEquals("1", Device.host.agentField(101, "ready"));
	}

	@Test
	public void titleTapOnAgentsPageSwitchesToQueues() {
		MainActivity activity = loginSara();
		MainActivity.gotoStatus();
		Device.idle();
		activity.findViewById(R.id.agentButton).performClick();
		Device.idle();
		assertEquals(activity.getString(R.string.title_section_agents), Device.title(activity));
		int asked = activeQueuesRequests().size();

		tapTitle(activity);
		assertEquals(activity.getString(R.string.title_section_queues), Device.title(activity));
		assertEquals(activity.getString(R.string.ST_AllServices), Device.subtitle(activity));
		assertTrue(Device.waitFor(() -> activeQueuesRequests().size() > asked, 5));
	}

	@Test
	public void supervisedListAlarmsAreKeptInTheQueues() {
		loginSara();
		// GETSUPSERVICES answers sids=301:<alarms>,302:<alarms>; 302 is alarmed from the start (a
		// long wait), 303 is not supervised.
		assertTrue(Device.waitFor(() -> UserStatus.isSupervised(302), 10));
		assertNotEquals(0, QueueStateItem.findByQueueID(302).gssAlarms);
		assertEquals(0, QueueStateItem.findByQueueID(303).gssAlarms);
	}

	@Test
	public void newQueueAlarmRingsTheBell() {
		MainActivity activity = loginSara();
		MainActivity.gotoStatus();
		Device.idle();
		int asked = activeQueuesRequests().size();
		tapTitle(activity);
		// The queue view's fetch answered; its queue names are known (laststat) from here on.
		assertTrue(Device.waitFor(() -> activeQueuesRequests().size() > asked && UserStatus.lastStaticUpdate > 0, 10));
		assertEquals(0, QueueStateItem.findByQueueID(303).activeAlarms);

		List<ShadowMediaPlayer> players = bellPlayers();

		// A case waiting longer than Callbacks' alarm wait (600 s) sets its wait alarm on the host;
		// a title tap on the queue view fetches the queues again.
		Device.host.addCase("rec=case;sid=303;class=cmb;cmb=0705550166;d.name=Ulla Berg;subj=Callback request;age=700");
		tapTitle(activity);
		assertTrue(Device.waitFor(() -> QueueStateItem.findByQueueID(303).activeAlarms != 0, 10));
		Device.idle();

		assertEquals(1, players.size());
		assertBellRang(players.get(0));
	}

	/** The players the app makes from here on, once the bell may sound again; the vibrator reset. */
	static List<ShadowMediaPlayer> bellPlayers() {
		Context context = RuntimeEnvironment.getApplication();
		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound), new ShadowMediaPlayer.MediaInfo(500, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		assertTrue(Device.waitFor(MainActivity::okToPlaySound, 5));
		ShadowVibrator.reset();
		return players;
	}

	/** The notification sound played and the phone vibrated. */
	static void assertBellRang(ShadowMediaPlayer player) {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), player.getSourceUri());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(30, shadowOf(vibrator).getMilliseconds());
	}

	static void tapTitle(MainActivity activity) {
		activity.getSupportActionBar().getCustomView().findViewById(R.id.main_title).performClick();
		Device.idle();
	}

	static List<String> activeQueuesRequests() {
		List<String> l = new ArrayList<>();
		for (String line : Device.host.received())
			if (line.contains("fc=ACTIVEQUEUES"))
				l.add(line);
		return l;
	}
}
