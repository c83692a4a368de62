/*
 * Drives the app against Device's host through whole case flows: tag listing and saving,
 * recording, the finish dialog after the other party hangs up, failed transfers and calls, and the
 * redirect link. Each test starts with onDuty. It keeps the login in the static session between
 * tests and logs out through the connect switch only when the user or phone changes. Cases are
 * then booked from the activity page, and the test checks both the screens and the requests the
 * host saw. Screens the app starts are built by hand from the intents Robolectric records, so the
 * test moves each one through its lifecycle itself.
 */
package com.vellavik.triocc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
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

/**
 * Taking and handling cases, part two: tags, recording and the host's events about a call. The
 * agent per (id 102; sara where recstop=2 is needed) logs in, logs on with the Duty page's buttons
 * and books a case of its own that the test puts in a queue (older than every seeded case, so
 * "book next" takes it), and finishes it before the test ends.
 */
@RunWith(RobolectricTestRunner.class)
public class CaseEventsTest {

	/**
	 * JUnit runs this after each test, whether it passed or failed.
	 */
	@After
	public void settle() {
		Device.settle();
	}
	/**
	 * per's agent id at the host. It addresses the host's agent record and the STARTRECORD and
	 * hangUpRemote calls.
	 */
	static final int PER = 102;

	/** The login kept from an earlier test of this class ("user/phone"), "" when none. */
	static String session = "";

	/**
	 * The MainActivity from the latest onDuty. Expected strings and dialog titles are resolved
	 * through it.
	 */
	MainActivity main;

	@Test
	public void tagsAreListedAddedFromTheCardAndAskedForAfterFinishing() {
		onDuty("per", "per123", "2002");
		// tagctrl=7 has bit 4 set (7 = 1 + 2 + 4). The finish step near the end of this test
		// relies on that to open the tag page.
		int vid = bookTask("rec=case;sid=303;class=task;subj=Check the address;tagctrl=7;age=3600");

		// The card of the current case, and its tag list from the menu: empty, so the add page opens.
		ActivityFragment.caseInfo.findViewById(R.id.NextButton).performClick();
		// The app starts the card from the NextButton click. The test builds it from that recorded
		// intent so it can call its menu directly.
		CaseDetailActivity card = Robolectric.buildActivity(CaseDetailActivity.class, nextStarted(main)).setup().get();
		// openTagList waits until the list's fetch is no longer pending, so GETTAGLIST and
		// GETCASETAGS have both been answered by the next checks.
		ActivityController<CaseLabelActivity> list = openTagList(card);
		String jobno = Device.host.caseField(vid, "jobno");
		assertTrue(Device.host.sawRequest("GETTAGLIST", "sid=303"));
		assertTrue(Device.host.sawRequest("GETCASETAGS", "jobno=" + jobno));
		// The case has no tags yet, so the list screen starts AddLabelActivity itself. That intent
		// is the next one recorded for the list.
		Intent addIntent = nextStarted(list.get());
		assertEquals(AddLabelActivity.class.getName(), addIntent.getComponent().getClassName());

		AddLabelActivity add = Robolectric.buildActivity(AddLabelActivity.class, addIntent).setup().get();
		ListView tags = add.findViewById(R.id.listView1);
		assertEquals("Reached|Not reached|Visit booked|Other", rowTexts(tags, R.id.description));
		// Row 2 is Visit booked, the tag the CUSTPARAM check below expects.
		View ticked = row(tags, 2);
		((CheckBox) ticked.findViewById(R.id.check)).setChecked(true);
		// A row view scrolled away and reused for another tag shows that tag's own tick.
		assertFalse(((CheckBox) tags.getAdapter().getView(3, ticked, tags).findViewById(R.id.check)).isChecked());
		// Reuses row 0's view for position 2. The tick set through the first row view must still
		// show, so the tick lives with the tag, not with the view.
		assertTrue(((CheckBox) tags.getAdapter().getView(2, row(tags, 0), tags).findViewById(R.id.check)).isChecked());
		((EditText) add.findViewById(R.id.editText)).setText("Moved to Lund");
		// Save is driven through onOptionsItemSelected with a fake item carrying the save id.
		add.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
		assertTrue(add.isFinishing());
		// calltag carries the ticked tag's text and comment the typed text. taglist differs by
		// service: the next test sends 7 for service 301 and 8 for 303.
		assertTrue(Device.waitFor(() -> Device.host.sawRequest("CUSTPARAM",
				"vid=" + vid + ";ex.taglist=8;ex.calltag=Visit booked;ex.comment=Moved to Lund"), 5));
		// The add page's result comes back as canceled, yet the list shows the new tag. Its
		// display therefore does not depend on a RESULT_OK.
		shadowOf(list.get()).receiveResult(addIntent, Activity.RESULT_CANCELED, null);
		assertEquals("Visit booked", rowTexts((ListView) list.get().findViewById(R.id.listView1), R.id.labels));
		// Destroying this list lets the next openTagList build a fresh screen that fetches from
		// the host again.
		list.pause().stop().destroy();

		// The next listing comes from the host and shows the new record.
		list = openTagList(card);
		ListView shown = list.get().findViewById(R.id.listView1);
		assertEquals("Visit booked", rowTexts(shown, R.id.labels));
		assertEquals("Moved to Lund", rowTexts(shown, R.id.comments));
		// Now that the case has a tag, the list screen starts no add page by itself.
		assertNull(shadowOf(list.get()).getNextStartedActivity());
		list.pause().stop().destroy();
		card.finish();

		// Finishing a case whose tagctrl advises tags (bit 4) opens the add page for it.
		ActivityFragment.doneButton.performClick();
		// For this task the first item of the finish dialog is Finish. It is chosen next, and
		// HANGUPCALL is sent for the visit.
		AlertDialog finish = dialogTitled(R.string.FinishCase);
		assertEquals(main.getString(R.string.Finish), shadowOf(finish).getItems()[0].toString());
		shadowOf(finish).clickOnItem(0);
		assertTrue(Device.waitFor(() -> Device.host.sawRequest("HANGUPCALL", "vid=" + vid), 5));
		Intent after = nextStarted(main);
		assertEquals(AddLabelActivity.class.getName(), after.getComponent().getClassName());
		assertEquals(vid, after.getIntExtra("visit", 0));
		// The after-finish intent carries a tagctrl of 1, not the case's 7, along with the visit
		// number.
		assertEquals(1, after.getIntExtra("tagctrl", 0));
		add = Robolectric.buildActivity(AddLabelActivity.class, after).setup().get();
		ListView again = add.findViewById(R.id.listView1);
		// The add page sets its adapter only once the host's tag list arrives, so the test polls
		// for it.
		assertTrue(Device.waitFor(() -> again.getAdapter() != null, 5));
		assertEquals("Reached|Not reached|Visit booked|Other", rowTexts(again, R.id.description));
		// On the page opened after finishing, the rows' check boxes are INVISIBLE rather than
		// gone. Row 2 serves as the sample.
		assertEquals(View.INVISIBLE, row(again, 2).findViewById(R.id.check).getVisibility());
	}

	@Test
	public void tickLeftOnALongerTagListIsNeitherReadNorSentForTheNextCase() {
		onDuty("per", "per123", "2002");
		// Service 301 has five tags. Row 4, the fifth, is Other, which is what the first CUSTPARAM
		// must carry.
		AddLabelActivity add = tagPageAfterFinishing("rec=case;sid=301;class=task;subj=Five tags;tagctrl=7;age=3600");
		((CheckBox) row(add.findViewById(R.id.listView1), 4).findViewById(R.id.check)).setChecked(true);
		add.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
		assertTrue(Device.waitFor(() -> Device.host.sawRequest("CUSTPARAM", "ex.taglist=7;ex.calltag=Other"), 5));

		// The second case uses service 303's four-tag list. Its page must not take over the tick
		// that was set on row 4 of the earlier five-row page.
		add = tagPageAfterFinishing("rec=case;sid=303;class=task;subj=Four tags;tagctrl=7;age=3600");
		((CheckBox) row(add.findViewById(R.id.listView1), 0).findViewById(R.id.check)).setChecked(true);
		add.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
		assertTrue(add.isFinishing());
		// calltag carries the tag ticked on this page, Reached, together with 303's taglist 8.
		assertTrue(Device.waitFor(() -> Device.host.sawRequest("CUSTPARAM", "ex.taglist=8;ex.calltag=Reached"), 5));
		assertFalse(Device.host.sawRequest("CUSTPARAM", "ex.calltag=Reached;"));
	}

	@Test
	public void tagPageSavedBeforeItsListCameAndTagListWithoutACaseDoNotCrash() {
		onDuty("per", "per123", "2002");
		int vid = bookTask("rec=case;sid=301;class=task;subj=Save at once;tagctrl=7;age=3600");
		finishCall(vid);
		// Saved before the host's tag list has come.
		AddLabelActivity add = Robolectric.buildActivity(AddLabelActivity.class, nextStarted(main)).create().get();
		assertNull(((ListView) add.findViewById(R.id.listView1)).getAdapter());
		add.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
		assertTrue(add.isFinishing());
		// Saving still sends CUSTPARAM for the visit with a jobno field, so the save does not wait
		// for the list.
		assertTrue(Device.waitFor(() -> Device.host.sawRequest("CUSTPARAM", "vid=" + vid + ";jobno="), 5));

		// Finished in onCreate, the screen goes no further on a device.
		CaseLabelActivity list = Robolectric.buildActivity(CaseLabelActivity.class, new Intent(main, CaseLabelActivity.class)).create().get();
		assertTrue(list.isFinishing());
	}

	@Test
	public void recordButtonStartsAndStopsRecordingAndItsImageFollows() {
		onDuty("per", "per123", "2002");
		// An "in" case is booked directly with no offer dialog. len=120 keeps the call going
		// during the recording steps.
		int vid = bookNext("rec=case;sid=301;class=in;ano=0705550177;d.name=Rut Ek;age=3600;len=120");
		// After booking an "in" case the tests wait for agState 5. green_button is the record
		// button's image while no recording runs.
		assertTrue(Device.waitFor(() -> UserStatus.agState == 5 && recImage() == R.drawable.green_button, 5));
		ActivityFragment.recButton.performClick();
		// STARTRECORD is addressed by the agent id, 102 for per.
		assertTrue(Device.waitFor(() -> Device.host.sawRequest("STARTRECORD", "id=" + PER), 5));
		assertTrue(Device.waitFor(() -> recImage() == R.drawable.green_button_rec, 5));

		// per's recstop=1: stopping can only save.
		ActivityFragment.recButton.performClick();
		AlertDialog stop = dialogTitled(R.string.StopRecPrompt);
		// With recstop=1 the stop dialog has a single item, Save.
		assertEquals(1, shadowOf(stop).getItems().length);
		assertEquals(main.getString(R.string.StopRecSave), shadowOf(stop).getItems()[0].toString());
		shadowOf(stop).clickOnItem(0);
		assertTrue(Device.waitFor(() -> Device.host.sawRequest("STOPRECORD", "save=1"), 5));
		assertTrue(Device.waitFor(() -> recImage() == R.drawable.green_button, 5));
		// The host names a saved recording after the visit, e.g. visit 7 gives rec_7.wav.
		assertEquals("rec_" + vid + ".wav", Device.host.caseField(vid, "recfile"));
		// Finishing the case leaves per free for the next test that reuses the session.
		finishCall(vid);
	}

	@Test
	public void stopRecordingOffersDiscardWhenRecstopAllowsIt() {
		// sara's recstop=2 (per's is 1).
		onDuty("sara", "sara123", "2001");
		int vid = bookNext("rec=case;sid=301;class=in;ano=0705550178;d.name=Ebba Ek;age=3600;len=120");
		// Waits for the record button to become visible instead of checking its image, which the
		// next step checks after the click.
		assertTrue(Device.waitFor(() -> UserStatus.agState == 5 && ActivityFragment.recButton.getVisibility() == View.VISIBLE, 5));
		ActivityFragment.recButton.performClick();
		assertTrue(Device.waitFor(() -> recImage() == R.drawable.green_button_rec, 5));
		ActivityFragment.recButton.performClick();
		AlertDialog stop = dialogTitled(R.string.StopRecPrompt);
		// recstop=2 adds Discard as the second item, and picking it sends save=0.
		assertEquals(main.getString(R.string.StopRecDiscard), shadowOf(stop).getItems()[1].toString());
		shadowOf(stop).clickOnItem(1);
		assertTrue(Device.waitFor(() -> Device.host.sawRequest("STOPRECORD", "save=0"), 5));
		assertTrue(Device.waitFor(() -> recImage() == R.drawable.green_button, 5));
		// A discarded recording leaves the case without a recfile at the host.
		assertNull(Device.host.caseField(vid, "recfile"));
		finishCall(vid);
	}

	@Test
	public void otherPartyHangingUpOpensTheFinishDialogWithoutContinue() {
		onDuty("per", "per123", "2002");
		int vid = bookNext("rec=case;sid=303;class=cmb;cmb=0705550166;d.name=Nora Berg;subj=Call me back;age=3600;len=120");
		// A callback booking opens the TitleCMB offer. Accepting it calls the cmb number through
		// CALLFORME and puts the agent in state 11.
		AlertDialog offer = dialogTitled(R.string.TitleCMB);
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Device.waitFor(() -> Device.host.sawRequest("CALLFORME", "dest=0705550166"), 5));
		assertTrue(Device.waitFor(() -> UserStatus.agState == 11, 5));

		// The host ends the call from the remote side, with no action in the app.
		Device.host.hangUpRemote(PER);
		AlertDialog finish = dialogTitled(R.string.FinishCase);
		assertEquals(main.getString(R.string.TaskFinished), shadowOf(finish).getItems()[0].toString());
		assertEquals(main.getString(R.string.NotReached), shadowOf(finish).getItems()[1].toString());
		View cont = finish.getButton(AlertDialog.BUTTON_NEGATIVE);
		// The negative button is the Continue choice. After a remote hang-up it is either not
		// created or not shown.
		assertTrue(cont == null || cont.getVisibility() != View.VISIBLE);
		shadowOf(finish).clickOnItem(0);
		// Picking TaskFinished reports state 21 for the task and hangs the call up, the same
		// requests CaseTest sees when a callback is finished from Done.
		assertTrue(Device.waitFor(() -> Device.host.sawRequest("TASKSTATE", "vid=" + vid + ";state=21")
				&& Device.host.sawRequest("HANGUPCALL", "vid=" + vid), 5));
	}

	@Test
	public void busyTransferShowsTransferFailed() {
		onDuty("per", "per123", "2002");
		int vid = bookNext("rec=case;sid=301;class=in;ano=0705550179;d.name=Alva Ek;age=3600;len=120");
		assertTrue(Device.waitFor(() -> UserStatus.agState == 5, 5));
		// Dialing during an active call offers a transfer as the dialog's first item.
		AlertDialog choose = dialFromKeypad("0705550199");
		assertEquals(main.getString(R.string.MakeTransfer), shadowOf(choose).getItems()[0].toString());
		shadowOf(choose).clickOnItem(0);
		assertTrue(Device.waitFor(() -> Device.host.sawRequest("TRANSFERCALL", "dest=0705550199"), 5));
		// The host answers a transfer to 0705550199 as busy, and the app shows TransferFailed with
		// the DestBusy message.
		AlertDialog failed = dialogTitled(R.string.TransferFailed);
		assertEquals(main.getString(R.string.DestBusy), shadowOf(failed).getMessage().toString());
		// Closing the failure dialog leaves the case active, so it is finished through the normal
		// Done path.
		failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		finishCall(vid);
	}

	@Test
	public void phoneThatCannotBeConnectedShowsThePhoneConnectionError() {
		// 2099 is a phone the host cannot connect, so the CALLFORME below fails.
		onDuty("per", "per123", "2099");
		AlertDialog choose = dialFromKeypad("0705550177");
		shadowOf(choose).clickOnItem(0);
		assertTrue(Device.waitFor(() -> Device.host.sawRequest("CALLFORME", "dest=0705550177"), 5));
		AlertDialog error = dialogTitled(R.string.EC_ConnFailed);
		// The error message is formatted with the phone number from the login, not with the number
		// dialed.
		assertEquals(String.format(main.getString(R.string.EC_PhoneConnFailed), "2099"),
				shadowOf(error).getMessage().toString());
	}

	@Test
	public void emptyNumberFromTheKeypadShowsTheConnectionErrorAndTheAgentStaysFree() {
		onDuty("per", "per123", "2002");
		// An empty number is not stopped in the app: CALLFORME goes out with an empty dest, which
		// is why the match text is "dest=;".
		shadowOf(dialFromKeypad("")).clickOnItem(0);
		assertTrue(Device.waitFor(() -> Device.host.sawRequest("CALLFORME", "dest=;"), 5));
		dialogTitled(R.string.EC_ConnFailed);
		// After the error the agent stays in state 1, both in the app and in the host's record.
		assertTrue(Device.waitFor(() -> UserStatus.agState == 1 && "1".equals(Device.host.agentField(PER, "state")), 5));
	}

	@Test
	public void redirectLineLeadsToASearchForThePerson() {
		onDuty("per", "per123", "2002");
		// bno is the number the call was redirected from. The host resolves it to Lisa Nord, whose
		// absence text starts with Lunch.
		int vid = bookNext("rec=case;sid=301;class=in;ano=0705550188;d.name=Leo Falk;bno=0705550111;age=3600;len=120");
		TextView redir = ActivityFragment.caseDetails.findViewById(R.id.redirInfo);
		assertTrue(Device.waitFor(() -> redir.getText().toString().equals(main.getString(R.string.Redirected) + ", Lisa Nord"), 5));
		assertTrue(((TextView) ActivityFragment.caseDetails.findViewById(R.id.absenceInfo)).getText().toString().startsWith("Lunch"));

		redir.performClick();
		// Clicking the redirect line searches the contact data by uid, 15 here.
		assertTrue(Device.waitFor(() -> Device.host.sawRequest("CDLOOKUP", "field=uid;pattern=15"), 5));
		assertTrue(Device.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 5));
		Intent found = nextStarted(main);
		assertEquals(SearchScrollActivity.class.getName(), found.getComponent().getClassName());
		// The search yields one contact, and the scroll screen opens on index 0.
		assertEquals(0, found.getIntExtra("index", -1));
		assertEquals(1, ContactInfo.getCount());
		assertEquals("Lisa Nord", ContactInfo.getItemAtIndex(0).name);
		// Leaves the search screen before the case is finished from the activity page.
		MainActivity.backToMain();
		Device.idle();
		finishCall(vid);
	}

	// ============================================================================ helpers

	/**
	 * Logged in and logged on (ready) with the Duty page's buttons. A login with the same user and
	 * phone is kept from test to test; another one is logged out first with the connect switch.
	 */
	void onDuty(String user, String password, String phone) {
		// Logs out only when a different user or phone is already connected. State 0 means no
		// connection, so there is nothing to log out.
		if (!session.equals(user + "/" + phone) && HostCommHandler.getConnectState() != 0) {
			// The switch is on the Duty page of a launched activity. Turning it off is how the
			// tests log out.
			Device.setConnectSwitch(Device.launch(), false);
			assertTrue(Device.waitFor(() -> HostCommHandler.getConnectState() == 0, 5));
		}
		// The session is recorded before the login, so a failed login still counts as this user's
		// session.
		session = user + "/" + phone;
		main = Device.login(user, password, phone);
		assertEquals(3, HostCommHandler.getConnectState());
		MainActivity.gotoDuty();
		Device.idle();
		// Ready on the Duty page logs the agent on and makes it ready. Both states must read 1
		// afterwards.
		main.findViewById(R.id.button_ready).performClick();
		assertTrue(Device.waitFor(() -> UserStatus.logonState == 1 && UserStatus.readyState == 1, 5));
		MainActivity.backToMain();
		Device.idle();
	}

	/** Puts a case in a queue and books the next case with the book button; returns its vid. */
	int bookNext(String caseRecord) {
		// addCase returns the new case's vid at the host.
		int vid = Device.host.addCase(caseRecord);
		// The book button appears only once the queue holds a case.
		assertTrue(Device.waitFor(() -> ActivityFragment.bookButton.getVisibility() == View.VISIBLE, 5));
		ActivityFragment.bookButton.performClick();
		assertTrue(Device.waitFor(() -> UserStatus.currentVisit == vid, 5));
		// vid=* books whatever comes next rather than a named case, and the host hands out its
		// oldest one.
		assertTrue(Device.host.sawRequest("BOOKCALL", "vid=*"));
		return vid;
	}

	/** Books the task and accepts its offer; returns its vid once the agent works on it. */
	int bookTask(String caseRecord) {
		int vid = bookNext(caseRecord);
		// A task's booking opens a TitleTask offer. OK accepts it, and state 11 means the agent
		// now works on it.
		dialogTitled(R.string.TitleTask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Device.waitFor(() -> UserStatus.agState == 11, 5));
		return vid;
	}

	/** Books the task, accepts it, finishes it and returns the tag page that finishing opens. */
	AddLabelActivity tagPageAfterFinishing(String caseRecord) {
		int vid = bookTask(caseRecord);
		finishCall(vid);
		AddLabelActivity add = Robolectric.buildActivity(AddLabelActivity.class, nextStarted(main)).setup().get();
		// The page is only usable once the host's tag list has arrived and the adapter is set.
		assertTrue(Device.waitFor(() -> ((ListView) add.findViewById(R.id.listView1)).getAdapter() != null, 5));
		return add;
	}

	/** Done, then Finish in the finish dialog. */
	void finishCall(int vid) {
		ActivityFragment.doneButton.performClick();
		// Item 0 of the finish dialog finishes the case, which the host sees as HANGUPCALL for
		// that visit.
		shadowOf(dialogTitled(R.string.FinishCase)).clickOnItem(0);
		assertTrue(Device.waitFor(() -> Device.host.sawRequest("HANGUPCALL", "vid=" + vid), 5));
	}

	/** The search page's keypad: the number typed and Dial pressed; returns the dialog it opens. */
	AlertDialog dialFromKeypad(String number) {
		MainActivity.gotoSearch();
		Device.idle();
		SearchFragment.thisFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_search_keypad));
		((EditText) SearchFragment.mainView.findViewById(R.id.search_pattern)).setText(number);
		SearchFragment.mainView.findViewById(R.id.button_do_search).performClick();
		// The dial dialog is titled with the typed number itself, e.g. "0705550177", or an empty
		// title for "".
		return dialogTitled(number);
	}

	static int recImage() {
		// Reads which drawable resource the record button's current background was created from,
		// to tell its idle and recording images apart.
		return shadowOf(ActivityFragment.recButton.getBackground()).getCreatedFromResId();
	}

	AlertDialog dialogTitled(int title) {
		return dialogTitled(main.getString(title));
	}

	/** Waits for a showing dialog with that title. */
	static AlertDialog dialogTitled(String title) {
		// Polls because dialogs open only after the host replies. Only the most recent dialog is
		// checked, so the wait fails if a newer dialog with another title covers it.
		assertTrue("dialog " + title, Device.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && title.equals(shadowOf(d).getTitle().toString());
		}, 5));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	ActivityController<CaseLabelActivity> openTagList(CaseDetailActivity card) {
		Menu menu = new RoboMenu(card);
		card.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.action_label));
		card.onOptionsItemSelected(menu.findItem(R.id.action_label));
		ActivityController<CaseLabelActivity> list = Robolectric.buildActivity(CaseLabelActivity.class, nextStarted(card)).setup();
		// fetchPending turns false once the host's replies for the list are applied.
		assertTrue(Device.waitFor(() -> !list.get().theAdapter.fetchPending, 5));
		return list;
	}

	static Intent nextStarted(Activity activity) {
		// Takes the intent off the recorded queue, so each call returns the next started activity
		// and fails when there is none.
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertNotNull(i);
		return i;
	}

	static View row(ListView list, int position) {
		// Builds a new row view each call, with no convertView, so checks read the adapter's data
		// rather than a view on screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** The texts of one view of every row, joined with '|'. */
	static String rowTexts(ListView list, int id) {
		StringBuilder b = new StringBuilder();
		// E.g. four tag rows give "Reached|Not reached|Visit booked|Other".
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			b.append(i > 0 ? "|" : "").append(((TextView) row(list, i).findViewById(id)).getText());
		return b.toString();
	}
}
