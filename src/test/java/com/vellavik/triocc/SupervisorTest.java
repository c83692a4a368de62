/*
 * Drives the supervisor's screens under Robolectric as a user would: each test logs in through
 * login(), which fills the settings, turns the connect switch on and waits for connect state 3
 * with supervision allowed and watched services known. Helpers move between screens by clicking
 * rows and buttons and by dispatching options-menu items through a freshly built RoboMenu. Any
 * activity a screen starts is built from the shadow's next started intent. Assertions read the
 * rendered rows and action bar, and the requests and fields Device.host holds. App state such as
 * UserStatus, QueueStateItem and AgStateItem is static and filled asynchronously, so the tests
 * wait with Device.waitFor before reading it.
 */
package com.vellavik.triocc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The supervisor's pages, logged in as sara (admin=1, appfuncs Sco) at the host stand-in. Stand-in
 * queues: 301 Support (olof logged on, nobody ready: staffing alarm), 302 Sales (a case waiting
 * longer than its limit: wait alarm), 303 Callbacks (no alarm), 304 Reception (nobody logged on:
 * staffing alarm); sara watches 301 and 302. Each test leaves the stand-in as it found it.
 */
@RunWith(RobolectricTestRunner.class)
public class SupervisorTest {

	@After
	public void settle() {
		// Runs after every test, pass or fail; the group-selection and supervisor-page tests also
		// undo their own settings before it runs.
		Device.settle();
	}

	/**
	 * Kept so tests can pause and resume MainActivity, which makes it take up changes made on
	 * other screens, such as a new group selection or another agent's role.
	 */
	ActivityController<MainActivity> mainController;

	MainActivity login() {
		Device.fillSettings("sara", "sara123", "2001");
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainController.get();
		Device.setConnectSwitch(main, true);
		// loggedIn() holds at once after the switch, but the supervisor flags and watched-service
		// count arrive later, hence the wait with a limit of 20.
		assertTrue(Device.loggedIn());
		assertTrue(Device.waitFor(() -> HostCommHandler.getConnectState() == 3 && UserStatus.superAllowed
				&& UserStatus.supServiceCount > 0, 20));
		return main;
	}

	/** An activity the screen started, run as the device would. */
	<T extends Activity> ActivityController<T> started(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent it returns, so each started activity can be
		// fetched only once; the null check fails the test when a click started nothing.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Building with the same intent hands its extras to the new activity, and setup() runs it
		// through create, start and resume.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		Device.idle();
		return c;
	}

	/** Duty page → supervisor row → SupervisorActivity, left open. */
	ActivityController<SupervisorActivity> openSupervisorPage(MainActivity main) {
		// The idle lets the Duty page lay out before the supervisor row is looked up; the row must
		// be visible, which needs supervision to be allowed for the user.
		MainActivity.gotoDuty();
		Device.idle();
		View row = main.findViewById(R.id.SupervisorView);
		assertEquals(View.VISIBLE, row.getVisibility());
		row.findViewById(R.id.NextButton).performClick();
		return started(main, SupervisorActivity.class);
	}

	/** Supervision on or off through the supervisor page. */
	void supervise(MainActivity main, boolean on) {
		ActivityController<SupervisorActivity> c = openSupervisorPage(main);
		Switch s = c.get().findViewById(R.id.switch1);
		// Clicks only when the state differs, so supervise(main, true) on an already supervising
		// user does not switch supervision off.
		if (s.isChecked() != on)
			s.performClick();
		assertTrue(Device.waitFor(() -> UserStatus.superActive == on, 10));
		// Finishing and then running the lifecycle to destroy keeps the supervisor page from
		// staying resumed above MainActivity.
		c.get().finish();
		c.pause().stop().destroy();
	}

	/** Page 2 in the queues view, every queue known with its figures. */
	AgentFragment showQueues() {
		MainActivity.gotoStatus();
		Device.idle();
		AgentFragment f = AgentFragment.theOne;
		// Queues view, all services, alarms first; the sort is set here so the tests can rely on
		// row order.
		f.servButton.performClick();
		menu(f, R.id.action_show_all_services);
		menu(f, R.id.action_alarm_first);
		// The count of 4 alone is not enough: the figures come in later, so it also waits until
		// queue 304, the last one, has a positive dynamicUpdate.
		assertTrue(Device.waitFor(() -> QueueStateItem.getDisplayCount() == 4
				&& QueueStateItem.findByQueueID(304) != null && QueueStateItem.findByQueueID(304).dynamicUpdate > 0, 10));
		return f;
	}

	/** Page 2 in the agents view, the list fetched anew. */
	AgentFragment showAgents(int filter, int count) {
		MainActivity.gotoStatus();
		Device.idle();
		AgentFragment f = AgentFragment.theOne;
		f.agentButton.performClick();
		menu(f, filter);
		// Each filter choice starts a new fetch, so it waits both for no fetch pending and for the
		// expected count.
		assertTrue(Device.waitFor(() -> !AgentFragment.agentListAdapter.fetchPending && AgStateItem.displayCount == count, 10));
		return f;
	}

	/** Picks an item of the options menu page 2 shows now, as the device builds and dispatches it. */
	static void menu(AgentFragment f, int id) {
		Activity main = f.getActivity();
		// A new menu is built on every call so it reflects the view page 2 shows now; a hidden
		// item fails the test, because a user could not pick it.
		RoboMenu menu = new RoboMenu(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		MenuItem item = menu.findItem(id);
		assertNotNull(item);
		assertTrue(item.isVisible());
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		Device.idle();
	}

	static View row(AgentFragment f, int position) {
		// Passing null as the convert view builds a fresh row each time, so the row shows the
		// adapter's current data.
		return f.lv.getAdapter().getView(position, null, f.lv);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String image(View v, int id) {
		// Reads the view's private mUri field by reflection and returns its last path segment,
		// which the tests compare with names such as alert_mark; a view without a uri gives an
		// empty string.
		Uri uri = ReflectionHelpers.getField(v.findViewById(id), "mUri");
		return uri == null ? "" : uri.getLastPathSegment();
	}

	static List<String> texts(AgentFragment f, int id) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < f.lv.getAdapter().getCount(); i++)
			l.add(text(row(f, i), id));
		return l;
	}

	static List<String> listTexts(ListView lv) {
		List<String> l = new ArrayList<>();
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			l.add(((TextView) a.getView(i, null, lv).findViewById(android.R.id.text1)).getText().toString());
		return l;
	}

	/** Taps the row showing this queue or agent id (the row's tag). */
	static void tapRow(AgentFragment f, int id) {
		for (int i = 0; i < f.lv.getAdapter().getCount(); i++) {
			View v = row(f, i);
			// The row's tag holds a queue id such as 303 or an agent id such as 102.
			if (((Integer) v.getTag()) == id) {
				// The position is passed as the item id as well.
				f.lv.performItemClick(v, i, i);
				Device.idle();
				return;
			}
		}
		throw new AssertionError("no row for " + id);
	}

	/**
	 * Keeps the last matching line, so it returns the newest request of that kind, or null when
	 * none came; the tests call equals on the expected string, so null just fails. The trailing
	 * semicolon keeps a longer function name with the same prefix from matching.
	 */
	static String lastRequest(String fc) {
		String last = null;
		for (String line : Device.host.received())
			if (line.contains("fc=" + fc + ";"))
				last = line;
		return last;
	}

	static void answer(int button) {
		// Acts on the dialog shown last; the button is a DialogInterface constant such as
		// BUTTON_POSITIVE.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		Device.idle();
	}

	@Test
	public void queuesViewShowsRowsFiltersAndSortsAndAlertAreaCountsAlarmsAndOpensIt() {
		MainActivity main = login();
		supervise(main, true);
		AgentFragment f = showQueues();

		// Alarms first, then by name.
		assertEquals(List.of("Reception", "Sales", "Support", "Callbacks"), texts(f, R.id.serviceName));
		// In alarm-first order row 1 is Sales, the queue with the wait alarm.
		View sales = row(f, 1);
		assertEquals("1", text(sales, R.id.waitCount));
		assertEquals("66%", text(sales, R.id.servLevel));
		assertEquals("1 (1) - " + main.getString(R.string.AG_TitleIdle) + ": 1", text(sales, R.id.staffing));
		assertEquals(View.VISIBLE, sales.findViewById(R.id.hiBarSegment).getVisibility());
		assertEquals(View.GONE, sales.findViewById(R.id.loBarSegment).getVisibility());
		assertEquals("state_badge_alert", image(sales, R.id.badgeView));		// watched
		assertEquals("alert_mark", image(sales, R.id.stateView));
		// Row 0 is Reception, which sara does not watch, hence the nosup badge.
		assertEquals("state_badge_alert_nosup", image(row(f, 0), R.id.badgeView));
		View callbacks = row(f, 3);
		assertEquals("3", text(callbacks, R.id.waitCount));
		assertEquals("state_badge_ready_nosup", image(callbacks, R.id.badgeView));
		assertEquals(View.VISIBLE, callbacks.findViewById(R.id.loBarSegment).getVisibility());

		// Callbacks drops out as the only queue without an alarm.
		menu(f, R.id.action_show_alarm);
		assertEquals(List.of("Reception", "Sales", "Support"), texts(f, R.id.serviceName));
		assertEquals(main.getString(R.string.ST_AlarmServices), Device.subtitle(main));
		// Only 301 and 302 are watched.
		menu(f, R.id.action_show_watched);
		assertEquals(List.of("Sales", "Support"), texts(f, R.id.serviceName));
		menu(f, R.id.action_show_all_services);
		menu(f, R.id.action_alphabetic);
		assertEquals(List.of("Callbacks", "Reception", "Sales", "Support"), texts(f, R.id.serviceName));
		// Alarm-first is restored, so the alert-area step below finds the usual order.
		menu(f, R.id.action_alarm_first);

		// Leave page 2 in the agents view; the alert area on page 0 brings back the queues.
		f.agentButton.performClick();
		MainActivity.backToMain();
		Device.idle();
		View bar = main.getSupportActionBar().getCustomView();
		assertEquals(View.VISIBLE, bar.findViewById(R.id.alert_area).getVisibility());
		// Three queues are in alarm: Support, Sales and Reception.
		assertEquals("3", text(bar, R.id.alert_count));
		bar.findViewById(R.id.alert_area).performClick();
		Device.idle();
		// The alert area switches page 2 back to queues: page position 2, display type 48, while
		// the staffing view later shows 32.
		assertEquals(2, MainActivity.lastPosition);
		assertEquals(48, QueueStateItem.mainDispType);
		assertEquals(main.getString(R.string.title_section_queues), Device.title(main));
		assertTrue(Device.waitFor(() -> AgentFragment.theOne.lv.getAdapter().getCount() == 4, 5));
	}

	@Test
	public void queueDetailsShowFiguresGraphsWatchOpenCloseAndStaffButton() {
		MainActivity main = login();
		supervise(main, true);
		AgentFragment f = showQueues();
		tapRow(f, 303);
		// Peeked before started() removes the intent, because the same request is needed later to
		// deliver the staff button's result.
		Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
		ActivityController<QueueDetailsActivity> qc = started(main, QueueDetailsActivity.class);
		QueueDetailsActivity qd = qc.get();
		assertEquals("Callbacks", qd.getSupportActionBar().getTitle());
		assertEquals("100%", text(qd.getWindow().getDecorView(), R.id.servLevelValue));
		assertEquals("3", text(qd.getWindow().getDecorView(), R.id.queueLengthValue));
		assertEquals("1 (2)", text(qd.getWindow().getDecorView(), R.id.staffValue));
		assertEquals("5", text(qd.getWindow().getDecorView(), R.id.answeredValue));

		// The graph: wider than its scroll view, scrolled to the newest end; each tile's series
		// ends with the figure the queue has now.
		ServGraphView graph = qd.findViewById(R.id.graphView);
		HorizontalScrollView scroll = qd.findViewById(R.id.scrollView);
		TextView graphTitle = qd.findViewById(R.id.main_title);
		TextView yTitle = qd.findViewById(R.id.y_title);
		// The graph's series arrives asynchronously after the screen opens.
		assertTrue(Device.waitFor(() -> graph.values.length > 0, 5));
		// The first graph is service level, so its newest point equals the 100% shown above.
		assertEquals(100, graph.values[graph.values.length - 1]);
		assertEquals(qd.getString(R.string.QD_ServLevelT), graphTitle.getText().toString());
		assertEquals("100%", yTitle.getText().toString());
		assertTrue(graph.getWidth() > scroll.getWidth());
		// Scrolled fully to the right: scrollX equals the graph width minus the scroll view width.
		assertEquals(graph.getWidth() - scroll.getWidth(), scroll.getScrollX());
		// A bitmap the size of the graph, so draw() can run over its whole area.
		Canvas canvas = new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888));
		// Each entry holds the tile's view id, its title string and the newest value expected; -1
		// marks the wait-time tile, whose value is checked after the loop.
		int[][] tiles = { { R.id.queueLengthView, R.string.QD_QueueLengthT, 3 }, { R.id.staffingView, R.string.QD_StaffingT, 2 },
				{ R.id.answeredView, R.string.QD_AnsweredT, 5 }, { R.id.maxWaitView, R.string.QD_WaitTimeT, -1 } };
		for (int[] t : tiles) {
			qd.findViewById(t[0]).performClick();
			// A tap clears the series before the new one is fetched, so values is empty at once.
			assertEquals(0, graph.values.length);
			assertTrue(Device.waitFor(() -> graph.values.length > 0, 5));
			assertEquals(qd.getString(t[1]), graphTitle.getText().toString());
			graph.draw(canvas);		// bars (queue length, answered) and lines draw without fault
			if (t[2] >= 0) {
				assertEquals(t[2], graph.values[graph.values.length - 1]);
				assertEquals("10", yTitle.getText().toString());
			}
		}
		// After the loop the graph shows the last tile, the waiting time.
		assertTrue(graph.values[graph.values.length - 1] >= 300);	// the oldest case has waited 300 s
		assertTrue(yTitle.getText().toString().endsWith(" s") || yTitle.getText().toString().endsWith("min"));

		// Watch on and off.
		Switch watch = qd.findViewById(R.id.watchSwitch);
		assertFalse(watch.isChecked());
		watch.performClick();
		// Watching 303 sends the full list with 303 added; switching it off sends 301,302 again.
		assertTrue(Device.waitFor(() -> "AQQ00;fc=SETSUPSERVICES;id=101;sids=301,302,303".equals(lastRequest("SETSUPSERVICES")), 5));
		watch.performClick();
		assertTrue(Device.waitFor(() -> "AQQ00;fc=SETSUPSERVICES;id=101;sids=301,302".equals(lastRequest("SETSUPSERVICES")), 5));

		// Close (OK), open (Cancel: stays closed), open (back: stays closed), open (OK).
		Switch open = qd.findViewById(R.id.openSwitch);
		assertTrue(open.isChecked());
		open.performClick();
		assertEquals(qd.getString(R.string.AG_CloseService), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		// OK on the close dialog sends the request, and Device.host then shows the queue closed.
		assertTrue(Device.waitFor(() -> !Device.host.queueOpen(303), 5));
		open.performClick();
		assertEquals(qd.getString(R.string.AG_OpenService), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Cancel turns the switch back, so it still shows the queue closed.
		assertFalse(open.isChecked());
		open.performClick();
		ShadowAlertDialog.getLatestAlertDialog().cancel();		// back: stays closed as well
		Device.idle();
		assertFalse(open.isChecked());
		open.performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Device.waitFor(() -> Device.host.queueOpen(303), 5));
		// Only the two OK answers sent SETQSTATE; Cancel and back sent nothing.
		assertEquals(2, Device.host.received().stream().filter(l -> l.contains("fc=SETQSTATE;id=101;sid=303")).count());

		// Staff button: back to page 2 in the staffing view of this queue.
		qd.findViewById(R.id.staffButton).performClick();
		assertTrue(qd.isFinishing());
		// The staff button ends the details screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(qd).getResultCode());
		qc.pause().stop().destroy();
		// Controllers built apart are not linked, so the result is delivered to MainActivity by
		// hand and the resume lets it act on it.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(qd).getResultIntent());
		mainController.pause().resume();
		Device.idle();
		assertEquals(32, QueueStateItem.mainDispType);
		assertEquals(main.getString(R.string.ST_TitleStaffing), Device.title(main));
		assertEquals("Callbacks", Device.subtitle(main));

		// The staffing view: GETSTAFFING current, then available, then the agents. Default order:
		// those not in the queue first, then those in it, each group after its label.
		assertTrue(Device.waitFor(() -> Device.host.sawRequest("GETSTAFFING", "sid=303;type=current")
				&& Device.host.sawRequest("GETSTAFFING", "sid=303;type=available")
				&& !AgentFragment.agentListAdapter.fetchPending && AgStateItem.displayCount == 6, 10));
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < 6; i++) {
			View v = row(f, i);
			// Label rows carry labelText; agent rows show name and skill, and an agent outside the
			// queue has an empty skill, as in "Holm Per/".
			shown.add(v.findViewById(R.id.labelText) != null ? text(v, R.id.labelText)
					: text(v, R.id.eventDescription) + "/" + text(v, R.id.skillText));
		}
		assertEquals(List.of(main.getString(R.string.AG_TypeInctive), "Holm Per/", "Lind Sara/",
				main.getString(R.string.AG_TypeActive), "Berg Olof/Basic", "Strand Eva/Basic"), shown);
	}

	@Test
	public void agentsViewFiltersAndAgentGroupSelectionGoToGetAgData() {
		MainActivity main = login();
		AgentFragment f = showAgents(R.id.action_show_all, 5);
		assertEquals(List.of("Berg Olof", "Dahl Mia", "Holm Per", "Lind Sara", "Strand Eva"), texts(f, R.id.eventDescription));
		menu(f, R.id.action_show_loggedon);
		// Only Berg Olof and Strand Eva are logged on, and only Strand Eva is ready.
		assertTrue(Device.waitFor(() -> !AgentFragment.agentListAdapter.fetchPending && AgStateItem.displayCount == 2, 5));
		assertEquals(List.of("Berg Olof", "Strand Eva"), texts(f, R.id.eventDescription));
		assertEquals(main.getString(R.string.AG_FilterLogon), Device.subtitle(main));
		menu(f, R.id.action_show_ready);
		assertTrue(Device.waitFor(() -> !AgentFragment.agentListAdapter.fetchPending && AgStateItem.displayCount == 1, 5));
		assertEquals(List.of("Strand Eva"), texts(f, R.id.eventDescription));
		assertEquals("agent_ready_badge", image(row(f, 0), R.id.badgeView));
		menu(f, R.id.action_show_all);

		// Groups: the chooser shows the own group and the selection; the selection screen ticks one.
		menu(f, R.id.action_select_group);
		// The chooser shows the user's own group as "Team Nord".
		ActivityController<AgentGroupActivity> gc = started(main, AgentGroupActivity.class);
		assertEquals(main.getString(R.string.AG_MyGroup) + ": Team Nord", text(gc.get().getWindow().getDecorView(), R.id.myGroup));
		gc.get().findViewById(R.id.button2).performClick();
		ActivityController<AgGroupSelectActivity> sc = started(gc.get(), AgGroupSelectActivity.class);
		assertEquals(main.getString(R.string.AG_SelectGroups), sc.get().getSupportActionBar().getTitle());
		ListView groups = sc.get().findViewById(R.id.listView1);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < groups.getAdapter().getCount(); i++)
			names.add(text(groups.getAdapter().getView(i, null, groups), R.id.description));
		// The selection screen lists the no-group entry first, then the groups by name.
		assertEquals(List.of(main.getString(R.string.AG_Groupless), "Team Nord", "Team Syd"), names);
		((CheckBox) groups.getAdapter().getView(2, null, groups).findViewById(R.id.check)).performClick();
		sc.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(sc.get().isFinishing());
		sc.pause().stop().destroy();
		// The resume makes the chooser reload and show the new selection.
		gc.pause().resume();
		assertEquals(List.of("Team Syd"), listTexts(gc.get().findViewById(R.id.listView1)));
		gc.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		gc.pause().stop().destroy();

		mainController.pause().resume();
		// The resumed list is fetched again with cat=Team Syd, giving its two members.
		assertTrue(Device.waitFor(() -> !AgentFragment.agentListAdapter.fetchPending && AgStateItem.displayCount == 2, 5));
		assertTrue(Device.host.sawRequest("GETAGDATA", ";cat=Team Syd"));
		assertEquals(List.of("Dahl Mia", "Strand Eva"), texts(f, R.id.eventDescription));
		// Clears the selection so later tests see every agent.
		UserSettings.setSelectedGroups("");
	}

	@Test
	public void anotherAgentGetsARoleAndIsLoggedOff() {
		MainActivity main = login();
		supervise(main, true);
		AgentFragment f = showAgents(R.id.action_show_all, 5);
		// Tapping Holm Per (102) asks Device.host for his data as from sara (101).
		tapRow(f, 102);
		assertTrue(Device.host.sawRequest("GETAGINFO", "id=102;fromag=101"));
		ActivityController<AgRoleActivity> rc = started(main, AgRoleActivity.class);
		AgRoleActivity role = rc.get();
		assertEquals("Holm Per", role.getSupportActionBar().getTitle());
		assertTrue(Device.waitFor(() -> role.lv.getAdapter().getCount() == 2
				&& text(role.lv.getAdapter().getView(1, null, role.lv), R.id.description).equals("Sales"), 5));
		assertEquals("0705550102", text(role.getWindow().getDecorView(), R.id.phoneNo));
		assertEquals(main.getString(R.string.CS_SelectRoleLogon), text(role.getWindow().getDecorView(), R.id.title1));
		// The log-off button stays hidden while the agent is not logged on.
		assertEquals(View.INVISIBLE, role.findViewById(R.id.button_logoff).getVisibility());
		// Choosing the role at position 1 (Sales) ends the screen; Device.host then shows 102
		// logged on with currole 2 and ready.
		role.lv.performItemClick(role.lv.getAdapter().getView(1, null, role.lv), 1, 1);
		assertTrue(role.isFinishing());
		assertTrue(Device.waitFor(() -> "2".equals(Device.host.agentField(102, "currole"))
				&& "1".equals(Device.host.agentField(102, "ready")), 5));
		rc.pause().stop().destroy();

		// Back on the list, now logged on: log him off.
		mainController.pause().resume();
		// Waits until the refreshed list shows 102 logged on, so the next tap opens the role
		// screen in its logged-on form.
		assertTrue(Device.waitFor(() -> !AgentFragment.agentListAdapter.fetchPending
				&& AgStateItem.findByAgentID(102) != null && AgStateItem.findByAgentID(102).logon == 1, 5));
		tapRow(f, 102);
		rc = started(main, AgRoleActivity.class);
		Button logoff = rc.get().findViewById(R.id.button_logoff);
		assertEquals(View.VISIBLE, logoff.getVisibility());
		assertEquals(main.getString(R.string.CS_SelectRole), text(rc.get().getWindow().getDecorView(), R.id.title1));
		logoff.performClick();
		assertEquals(main.getString(R.string.AG_ConfirmLogoff), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(rc.get().isFinishing());
		assertTrue(Device.waitFor(() -> "0".equals(Device.host.agentField(102, "logon")), 5));
		// Logging off another agent is sent as DETACH for 102 from 101.
		assertTrue(Device.host.sawRequest("DETACH", "id=102;fromag=101"));
		rc.pause().stop().destroy();
		mainController.pause().resume();
		assertTrue(Device.waitFor(() -> !AgentFragment.agentListAdapter.fetchPending
				&& AgStateItem.findByAgentID(102) != null && AgStateItem.findByAgentID(102).logon == 0, 5));
		assertEquals(3, HostCommHandler.getConnectState());		// the supervisor's own session stays
		assertEquals("1", Device.host.agentField(101, "attached"));
	}

	@Test
	public void supervisorPageSwitchesSupervisionAndSendsChosenServices() {
		MainActivity main = login();
		// Supervision is switched off first, so the switch starts unchecked and its click turns it
		// on.
		supervise(main, false);
		showQueues();
		ActivityController<SupervisorActivity> c = openSupervisorPage(main);
		SupervisorActivity sup = c.get();
		assertEquals(main.getString(R.string.AcSuperTitle), sup.getSupportActionBar().getTitle());
		Switch s = sup.findViewById(R.id.switch1);
		assertFalse(s.isChecked());
		s.performClick();
		assertTrue(Device.waitFor(() -> UserStatus.superActive && "1".equals(Device.host.agentField(101, "super")), 5));
		assertTrue(s.isChecked());
		// With supervision on, the page lists the two watched queues.
		assertEquals(List.of("Sales", "Support"), listTexts(sup.findViewById(R.id.listView1)));

		// Services: every queue with a tick for the watched ones; tick Callbacks.
		sup.findViewById(R.id.button2).performClick();
		Intent request = shadowOf(sup).peekNextStartedActivityForResult().intent;
		ActivityController<SuperServiceActivity> sc = started(sup, SuperServiceActivity.class);
		ListView lv = sc.get().findViewById(R.id.listView1);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			rows.add(text(v, R.id.description) + (((CheckBox) v.findViewById(R.id.check)).isChecked() ? "+" : ""));
		}
		// Every queue in name order; "+" marks the ones ticked as watched.
		assertEquals(List.of("Callbacks", "Reception", "Sales+", "Support+"), rows);
		((CheckBox) lv.getAdapter().getView(0, null, lv).findViewById(R.id.check)).performClick();
		sc.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(sc.get().isFinishing());
		sc.pause().stop().destroy();
		// The result delivered is RESULT_CANCELED, yet the next wait expects 303 in the sent list,
		// so ticking the box takes effect without an OK result.
		shadowOf(sup).receiveResult(request, Activity.RESULT_CANCELED, null);
		c.pause().resume();
		assertTrue(Device.waitFor(() -> "AQQ00;fc=SETSUPSERVICES;id=101;sids=301,302,303".equals(lastRequest("SETSUPSERVICES")), 5));
		assertEquals(List.of("Callbacks", "Sales", "Support"), listTexts(sup.findViewById(R.id.listView1)));

		s.performClick();
		// Turning the switch off clears superActive and Device.host's super field.
		assertTrue(Device.waitFor(() -> !UserStatus.superActive && "0".equals(Device.host.agentField(101, "super")), 5));
		assertFalse(s.isChecked());
		c.pause().stop().destroy();
		// Unwatches 303 and sends the list again, so Device.host is back to 301 and 302 for the
		// next test.
		UserStatus.setSuperForService(303, false);
		HostCommHandler.requestSetSupServices();
	}
}
