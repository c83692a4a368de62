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
 * agent per (id 102) logs in, logs on with the Duty page's buttons and books a case of its own
 * that the test puts in a queue (older than every seeded case, so "book next" takes it).
 */
@RunWith(RobolectricTestRunner.class)
public class CaseEventsTest {
	static final int PER = 102;

	MainActivity main;

	@After
	public void logOut() {
		if (main != null && HostCommHandler.getConnectState() == 3) {
			Device.setConnectSwitch(main, false);
			Device.waitFor(() -> HostCommHandler.getConnectState() == 0, 5);
		}
	}

	@Test
	public void tagsAreListedAddedFromTheCardAndAskedForAfterFinishing() {
		onDuty("2002");
		int vid = bookNext("rec=case;sid=303;class=task;subj=Check the address;tagctrl=7;age=3600");
		AlertDialog offer = latestDialog();
		assertEquals(main.getString(R.string.TitleTask), shadowOf(offer).getTitle().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Device.waitFor(() -> UserStatus.agState == 11, 5));

		// The card of the current case, and its tag list from the menu: empty, so the add page opens.
		ActivityFragment.caseInfo.findViewById(R.id.NextButton).performClick();
		CaseDetailActivity card = Robolectric.buildActivity(CaseDetailActivity.class, nextStarted(main)).setup().get();
		ActivityController<CaseLabelActivity> list = openTagList(card);
		String jobno = Device.host.caseField(vid, "jobno");
		assertTrue(Device.host.sawRequest("GETTAGLIST", "sid=303"));
		assertTrue(Device.host.sawRequest("GETCASETAGS", "jobno=" + jobno));
		Intent addIntent = nextStarted(list.get());
		assertEquals(AddLabelActivity.class.getName(), addIntent.getComponent().getClassName());

		AddLabelActivity add = Robolectric.buildActivity(AddLabelActivity.class, addIntent).setup().get();
		ListView tags = add.findViewById(R.id.listView1);
		assertEquals("Reached|Not reached|Visit booked|Other", rowTexts(tags, R.id.description));
		((CheckBox) row(tags, 2).findViewById(R.id.check)).setChecked(true);
		((EditText) add.findViewById(R.id.editText)).setText("Moved to Lund");
		add.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
		assertTrue(add.isFinishing());
		assertTrue(Device.waitFor(() -> Device.host.sawRequest("CUSTPARAM",
				"vid=" + vid + ";ex.taglist=8;ex.calltag=Visit booked;ex.comment=Moved to Lund"), 5));
		shadowOf(list.get()).receiveResult(addIntent, Activity.RESULT_CANCELED, null);
		assertEquals("Visit booked", rowTexts((ListView) list.get().findViewById(R.id.listView1), R.id.labels));
		list.pause().stop().destroy();

		// The next listing comes from the host and shows the new record.
		list = openTagList(card);
		ListView shown = list.get().findViewById(R.id.listView1);
		assertEquals("Visit booked", rowTexts(shown, R.id.labels));
		assertEquals("Moved to Lund", rowTexts(shown, R.id.comments));
		assertNull(shadowOf(list.get()).getNextStartedActivity());
		list.pause().stop().destroy();
		card.finish();

		// Finishing a case whose tagctrl advises tags (bit 4) opens the add page for it.
		ActivityFragment.doneButton.performClick();
		AlertDialog finish = latestDialog();
		assertEquals(main.getString(R.string.Finish), shadowOf(finish).getItems()[0].toString());
		shadowOf(finish).clickOnItem(0);
		assertTrue(Device.waitFor(() -> Device.host.sawRequest("HANGUPCALL", "vid=" + vid), 5));
		Intent after = nextStarted(main);
		assertEquals(AddLabelActivity.class.getName(), after.getComponent().getClassName());
		assertEquals(vid, after.getIntExtra("visit", 0));
		assertEquals(1, after.getIntExtra("tagctrl", 0));
		add = Robolectric.buildActivity(AddLabelActivity.class, after).setup().get();
		ListView again = add.findViewById(R.id.listView1);
		assertTrue(Device.waitFor(() -> again.getAdapter() != null, 5));
		assertEquals("Reached|Not reached|Visit booked|Other", rowTexts(again, R.id.description));
		assertEquals(View.INVISIBLE, row(again, 2).findViewById(R.id.check).getVisibility());
	}

	// ============================================================================ helpers

	/** Logged in as per with that phone and logged on (ready) with the Duty page's buttons. */
	void onDuty(String phone) {
		main = Device.login("per", "per123", phone);
		assertEquals(3, HostCommHandler.getConnectState());
		MainActivity.gotoDuty();
		Device.idle();
		main.findViewById(R.id.button_ready).performClick();
		assertTrue(Device.waitFor(() -> UserStatus.logonState == 1 && UserStatus.readyState == 1, 5));
		assertEquals("1", Device.host.agentField(PER, "logon"));
		MainActivity.backToMain();
		Device.idle();
	}

	/** Puts a case in a queue and books the next case with the book button; returns its vid. */
	int bookNext(String caseRecord) {
		int vid = Device.host.addCase(caseRecord);
		assertTrue(Device.waitFor(() -> ActivityFragment.bookButton.getVisibility() == View.VISIBLE, 5));
		ActivityFragment.bookButton.performClick();
		assertTrue(Device.waitFor(() -> UserStatus.currentVisit == vid, 5));
		assertTrue(Device.host.sawRequest("BOOKCALL", "vid=*"));
		return vid;
	}

	ActivityController<CaseLabelActivity> openTagList(CaseDetailActivity card) {
		Menu menu = new RoboMenu(card);
		card.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.action_label));
		card.onOptionsItemSelected(menu.findItem(R.id.action_label));
		ActivityController<CaseLabelActivity> list = Robolectric.buildActivity(CaseLabelActivity.class, nextStarted(card)).setup();
		assertTrue(Device.waitFor(() -> !list.get().theAdapter.fetchPending, 5));
		return list;
	}

	static Intent nextStarted(Activity activity) {
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertNotNull(i);
		return i;
	}

	static AlertDialog latestDialog() {
		assertTrue(Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The texts of one view of every row, joined with '|'. */
	static String rowTexts(ListView list, int id) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			b.append(i > 0 ? "|" : "").append(((TextView) row(list, i).findViewById(id)).getText());
		return b.toString();
	}
}
