/*
 * Drives the search page and the case-history page end to end under Robolectric against the
 * scripted host in Device, checking both what the screen shows and which request lines the host
 * received. Each test starts from onDuty, which logs sara in and leaves her paused. The user-step
 * helpers (pickSource, enter, openDetails, returnResult, click) stand in for taps, and the screen
 * helpers (list, row, text, image) read what is shown. Detail screens are built by hand from the
 * intent the main activity asked to start, and their result is fed back with receiveResult, so
 * every openDetails is followed by returnResult before the next one. DeviceContacts stands in for
 * the phone's contacts provider with a fixed table.
 */
package com.vellavik.triocc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Page 1 (company, alternative and phone directories, keypad, contact details) and page 3 (past
 * cases, one case's number and recording), run by sara (supervisor, altbrowse GFO:, recording
 * allowed) on duty but paused, so the host offers her no calls of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

	/**
	 * Runs after every test, passed or failed, because the app keeps its state in static fields
	 * such as UserStatus and SearchFragment that the next test would otherwise start from.
	 */
	@After
	public void settle() {
		Device.settle();
	}

	@Test
	public void companySearchListsMatchesWithAbsenceAndEmptyResultAndNotOnDuty() {
		// The counts below depend on sara being paused, so the host puts no case of its own in the
		// way.
		MainActivity activity = onDuty();
		pickSource(activity, R.id.action_search_company);
		assertEquals(activity.getString(R.string.search_company), Device.title(activity));

		enter("e");
		// Waiting for fetchPending to clear as well as for the count keeps the rows from being
		// read while a fetch is still filling the adapter.
		assertTrue(Device.waitFor(() -> !fetching() && list().getAdapter().getCount() == 2, 5));
		// The request line shows that a company search goes out as a standard-name lookup with
		// tccmode=1 and the typed text as pattern.
		assertTrue(Device.host.sawRequest("CDLOOKUP", "field=stdname;tccmode=1;pattern=e"));
		View eva = row(list(), 0), johan = row(list(), 1);
		assertEquals("Eva Strand", text(eva, R.id.eventDescription));
		// Eva has no absence: her comment is empty and she shows a badge but no state icon, which
		// image reports as 0.
		assertEquals("", text(eva, R.id.picComment));
		assertEquals(R.raw.agent_blue_badge, image(eva, R.id.badgeView));
		assertEquals(0, image(eva, R.id.stateView));
		assertEquals("Johan Ek", text(johan, R.id.eventDescription));
		// The message argument puts Johan's actual comment in the failure report, since only its
		// start and its 08:00 end are fixed.
		assertTrue(text(johan, R.id.picComment), text(johan, R.id.picComment).matches("Travel - .* 08:00"));
		assertEquals(R.raw.abs_icon_4, image(johan, R.id.stateView));
		assertEquals(0, image(johan, R.id.badgeView));

		enter("zzz");
		// Waiting on the request rather than on the count, because a count of 0 alone would not
		// prove that the zzz search had been answered.
		assertTrue(Device.waitFor(() -> !fetching() && Device.host.sawRequest("CDLOOKUP", "pattern=zzz"), 5));
		assertEquals(0, list().getAdapter().getCount());

		enter("e");
		assertTrue(Device.waitFor(() -> !fetching() && list().getAdapter().getCount() == 2, 5));
		// Logging off first: the search below must then show the NotConnected dialog, leave the
		// list empty and send no lookup.
		setDuty(activity, R.id.button_logoff);
		MainActivity.gotoSearch();
		Device.idle();
		// Counted before the search, so any lookup it sends shows up as a rise in this number.
		int lookups = requests("CDLOOKUP");
		enter("e");
		assertEquals(activity.getString(R.string.NotConnected),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(0, list().getAdapter().getCount());
		// assertFalse on waitFor passes only when no new CDLOOKUP line arrives during the whole
		// second.
		assertFalse(Device.waitFor(() -> requests("CDLOOKUP") > lookups, 1));
	}

	@Test
	public void absenceCodeListLongerThanTwentyWithAShortEntryStillNamesTheAbsence() {
		// codes is the host's own list, changed in place; kept is a copy so the finally block can
		// put the original codes back for later tests.
		List<String> codes = Device.startHost().absenceCodes(), kept = new ArrayList<>(codes);
		try {
			codes.add(0, "9:Broken");	// fewer than seven fields
			// Sixteen well-formed codes, ids 6 through 21, on top of the short entry, to push the
			// list past twenty.
			for (int id = 6; id <= 21; id++)
				codes.add(id + ":Code" + id + ":Code " + id + ":0:1:0:0");
			// A new attach fetches the codes again.
			Device.setConnectSwitch(onDuty(), false);
			// Baseline taken after switching off, so the rise asserted below comes from the new
			// attach.
			int fetched = requests("GETABSENCECODES");
			MainActivity activity = onDuty();
			assertTrue(requests("GETABSENCECODES") > fetched);

			pickSource(activity, R.id.action_search_company);
			enter("johan");
			assertTrue(Device.waitFor(() -> !fetching() && list().getAdapter().getCount() == 1, 5));
			// Johan must still read as Travel, so neither the short entry nor the long list shifts
			// which code his absence is named by.
			assertTrue(text(row(list(), 0), R.id.picComment).matches("Travel - .* 08:00"));
		} finally {
			codes.clear();
			codes.addAll(kept);
		}
	}

	@Test
	public void alternativeDirectoryFromAltbrowseMenuSearchesWithAltsource() {
		MainActivity activity = onDuty();
		Menu menu = pickSource(activity, R.id.action_search_alt);
		// The alternative directory item is present in the menu built for sara.
		assertNotNull(menu.findItem(R.id.action_search_alt));
		assertEquals(activity.getString(R.string.search_alt), Device.title(activity));

		enter("k");
		assertTrue(Device.waitFor(() -> !fetching() && list().getAdapter().getCount() == 1, 5));
		// altsource=1 is what marks a lookup as going to the alternative directory; the rest
		// matches the company search.
		assertTrue(Device.host.sawRequest("CDLOOKUP", "field=stdname;tccmode=1;pattern=k;altsource=1"));
		assertEquals("Kalle Vik", text(row(list(), 0), R.id.eventDescription));

		// In the alternative directory the department is a company, and a search from it is by name.
		Intent open = openDetails(activity, 0);
		// Robolectric does not start the detail screen itself, so it is built from the intent the
		// main activity asked to start.
		SearchScrollActivity details = Robolectric.buildActivity(SearchScrollActivity.class, open).setup().get();
		ListView rows = details.findViewById(R.id.listView1);
		// Row 5 is the department row; in this directory it is labelled as the company.
		assertEquals(activity.getString(R.string.AB_Company), text(row(rows, 5), R.id.title));
		assertEquals("Partner AB", text(row(rows, 5), R.id.info));
		// Tapping the row finishes the detail screen with a result, which returnResult hands back
		// to page 1.
		click(rows, 5);
		returnResult(activity, open, details);
		// The new lookup carries the company name as pattern and keeps altsource=1.
		assertTrue(Device.waitFor(() -> !fetching()
				&& Device.host.sawRequest("CDLOOKUP", "field=stdname;tccmode=1;pattern=Partner AB;altsource=1"), 5));
	}

	@Test
	public void phoneSearchAsksToReadTheContactsThenListsThemByName() {
		// Registered under the contacts authority so that the app's contacts queries are answered
		// from PEOPLE.
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		MainActivity activity = onDuty();
		pickSource(activity, R.id.action_search_phone);
		assertEquals(activity.getString(R.string.search_phone), Device.title(activity));
		// Picking the phone source is what asks for READ_CONTACTS.
		assertArrayEquals(new String[] { Manifest.permission.READ_CONTACTS },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);

		// Not allowed yet: a search reads nothing.
		enter("ann");
		assertEquals(0, list().getAdapter().getCount());
		// Granted only after the first search, so the empty list above shows what a search does
		// without the permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

		// Names starting with the text, or with a later word starting with it; only with a number.
		enter("ann");
		// Annika Strom also starts with ann, but she has no number, so the provider leaves her out
		// and only two rows remain.
		assertEquals(2, list().getAdapter().getCount());
		// trim because the name text may carry surrounding spaces; only the name itself is
		// checked.
		assertEquals("Anna Berg", text(row(list(), 0), R.id.eventDescription).trim());
		assertEquals("Lars Annell", text(row(list(), 1), R.id.eventDescription).trim());
		Intent open = openDetails(activity, 0);
		SearchScrollActivity details = Robolectric.buildActivity(SearchScrollActivity.class, open).setup().get();
		ListView rows = details.findViewById(R.id.listView1);
		// Row 0 comes from the phones query and row 2 from the emails query, each asked by the
		// contact's id.
		assertEquals("0701112233", text(row(rows, 0), R.id.info));
		assertEquals("anna@home.example", text(row(rows, 2), R.id.info));

		// Two words: the first starts the name, the second starts a later word.
		enter("lars ann");
		// Only Lars Annell has a name starting with lars and a later word starting with ann.
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("Lars Annell", text(row(list(), 0), R.id.eventDescription).trim());

		// A company contact's department, searched again from its details once the phone's
		// contacts are picked: looked up among them, the search field being empty by then.
		pickSource(activity, R.id.action_search_company);
		// Bo Upptagen from the company directory gives the details whose department row is used
		// below.
		enter("bo");
		assertTrue(Device.waitFor(() -> !fetching() && list().getAdapter().getCount() == 1, 5));
		pickSource(activity, R.id.action_search_phone);
		open = openDetails(activity, 0);
		details = Robolectric.buildActivity(SearchScrollActivity.class, open).setup().get();
		// Row 5 holds the department Logistics; with the phone source picked, the search from it
		// runs among the contacts, where Logistics Desk matches.
		click(details.findViewById(R.id.listView1), 5);
		returnResult(activity, open, details);
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("Logistics Desk", text(row(list(), 0), R.id.eventDescription).trim());
	}

	@Test
	public void keypadDialsTheTypedNumberAndTransfersDuringACall() {
		MainActivity activity = onDuty();
		pickSource(activity, R.id.action_search_keypad);
		assertEquals(activity.getString(R.string.search_keypad), Device.title(activity));
		// The keypad source relabels the search button as Dial.
		assertEquals(activity.getString(R.string.Dial),
				((Button) SearchFragment.mainView.findViewById(R.id.button_do_search)).getText().toString());

		enter("0705550199");
		// Entering a number opens a dialog titled with it, offering a plain and a recorded call.
		ShadowAlertDialog dial = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("0705550199", dial.getTitle().toString());
		assertArrayEquals(new CharSequence[] { activity.getString(R.string.MakeCall),
				activity.getString(R.string.MakeCall) + " " + activity.getString(R.string.MakeCallRec) }, dial.getItems());
		// Item 1 is the recorded call, so the request carries record=1 beside checkprogress=1.
		dial.clickOnItem(1);
		assertTrue(Device.waitFor(
				() -> Device.host.sawRequest("CALLFORME", "dest=0705550199/as1;checkprogress=1;record=1"), 5));
		// The number is busy: the call ends and the number is remembered as busy.
		assertTrue(Device.waitFor(() -> UserStatus.agState == 1 && SearchFragment.checkConnectWasBusy("0705550199"), 10));

		// A caller is taken from the Activity page; the keypad then transfers the call.
		Device.host.addCase("rec=case;sid=301;class=in;ano=0705550177;d.name=Test Caller;age=9999;len=60");
		// The case with sid=301 is offered on the Activity page, where the book button shows once
		// it has arrived.
		MainActivity.backToMain();
		Button book = activity.findViewById(R.id.bookButton);
		assertTrue(Device.waitFor(() -> book.getVisibility() == View.VISIBLE, 10));
		book.performClick();
		// agState 5 is the state reached after taking the case; the keypad's choices differ from
		// here on.
		assertTrue(Device.waitFor(() -> UserStatus.agState == 5, 10));
		MainActivity.gotoSearch();
		Device.idle();
		// During the call the number just found busy offers only PutInQueue.
		enter("0705550199");
		AlertDialog queue = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { activity.getString(R.string.PutInQueue) }, shadowOf(queue).getItems());
		// Dismissed so the next getLatestAlertDialog returns the dialog opened for 2014, not this
		// one.
		queue.dismiss();
		enter("2014");
		dial = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Another number during the call offers only a transfer.
		assertArrayEquals(new CharSequence[] { activity.getString(R.string.MakeTransfer) }, dial.getItems());
		dial.clickOnItem(0);
		assertTrue(Device.waitFor(() -> Device.host.sawRequest("TRANSFERCALL",
				"dest=2014/as1;checkprogress=1;waitscheme=301;destinfo=name="), 5));
		assertTrue(Device.waitFor(() -> UserStatus.agState == 1, 10));
	}

	@Test
	public void contactDetailsCallWithAndWithoutRecordingMailAndSearchAgain() {
		MainActivity activity = onDuty();
		pickSource(activity, R.id.action_search_company);
		enter("bo");
		assertTrue(Device.waitFor(() -> !fetching() && list().getAdapter().getCount() == 1, 5));

		// Phone row, plain call: progress asked for.
		Intent open = openDetails(activity, 0);
		SearchScrollActivity details = Robolectric.buildActivity(SearchScrollActivity.class, open).setup().get();
		// The header shows the name in upper case, while the requests below carry it as Bo
		// Upptagen.
		assertEquals("BO UPPTAGEN", ((TextView) details.findViewById(R.id.nameHeader)).getText().toString());
		ListView rows = details.findViewById(R.id.listView1);
		click(rows, 0);
		ShadowAlertDialog dial = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Two choices, as on the keypad: plain call and recorded call.
		assertEquals(2, dial.getItems().length);
		dial.clickOnItem(0);
		returnResult(activity, open, details);
		// The plain call sends the number with waitscheme and the name, and ends with
		// checkprogress=1 since the number is not yet known as busy.
		assertTrue(Device.waitFor(() -> last("CALLFORME").contains(";dest=0705550199/as1;waitscheme=")
				&& last("CALLFORME").endsWith(";destinfo=name=Bo Upptagen;checkprogress=1"), 5));
		// The host reports the number busy, so it is remembered for the next call to it.
		assertTrue(Device.waitFor(() -> UserStatus.agState == 1 && SearchFragment.checkConnectWasBusy("0705550199"), 10));

		// Recorded call to the number that was just busy: no progress asked for.
		open = openDetails(activity, 0);
		details = Robolectric.buildActivity(SearchScrollActivity.class, open).setup().get();
		click(details.findViewById(R.id.listView1), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		returnResult(activity, open, details);
		assertTrue(Device.waitFor(() -> last("CALLFORME").endsWith("destinfo=name=Bo Upptagen;record=1"), 5));
		// The recorded call passes through agState 20 before the agent is back at 1.
		assertTrue(Device.waitFor(() -> UserStatus.agState == 20, 5));
		assertTrue(Device.waitFor(() -> UserStatus.agState == 1, 10));

		// E-mail row: a chooser for sending to the address.
		open = openDetails(activity, 0);
		details = Robolectric.buildActivity(SearchScrollActivity.class, open).setup().get();
		// Row 2 is the e-mail row.
		click(details.findViewById(R.id.listView1), 2);
		returnResult(activity, open, details);
		// The e-mail tap starts a chooser wrapping an ACTION_SEND whose recipient list is the
		// contact's address.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "bo.upptagen@nordcc.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// Room, title and department rows search again on that field.
		String[][] again = { { "3", "field=room;pattern=D101", "D101" }, { "4", "field=title;pattern=Driver", "Driver" },
				{ "5", "field=organization;pattern=Logistics", "Logistics" } };
		// Each entry is the row tapped, a fragment the new lookup must contain and the comment its
		// result row must show; e.g. row 4 sends field=title;pattern=Driver and shows Driver.
		for (String[] a : again) {
			open = openDetails(activity, 0);
			details = Robolectric.buildActivity(SearchScrollActivity.class, open).setup().get();
			click(details.findViewById(R.id.listView1), Integer.parseInt(a[0]));
			returnResult(activity, open, details);
			// The message names the request fragment, so a failure shows which row's search went
			// wrong.
			assertTrue(a[1], Device.waitFor(() -> Device.host.sawRequest("CDLOOKUP", a[1]) && !fetching()
					&& list().getAdapter().getCount() == 1, 5));
			assertEquals("Bo Upptagen", text(row(list(), 0), R.id.eventDescription));
			assertEquals(a[2], text(row(list(), 0), R.id.picComment));
		}
	}

	@Test
	public void historyListsPastCasesAndACaseCallsBackAndPlaysItsRecording() throws IOException {
		MainActivity activity = onDuty();
		ListView drawer = activity.findViewById(R.id.navigation_drawer);
		// Drawer position 3 opens the history page; the position is given as both position and id.
		drawer.performItemClick(drawer.getChildAt(3), 3, 3);
		assertTrue(Device.waitFor(() -> !HistoryFragment.historyListAdapter.fetchPending
				&& HistoryFragment.getTaskCount() >= 2, 5));
		// The history page asks the host for at most 20 past cases.
		assertTrue(Device.host.sawRequest("GETCASELOG", "maxcount=20"));
		ListView history = null;
		// The list is taken from the HistoryFragment among the activity's fragments, because the
		// pager holds several pages.
		for (Fragment f : activity.getFragmentManager().getFragments())
			if (f instanceof HistoryFragment)
				history = f.getView().findViewById(R.id.listView1);
		// Rows are found by case id with caseRow rather than by position, so the order of the log
		// does not matter.
		View in = row(history, caseRow(4004)), out = row(history, caseRow(4005));
		assertEquals("Sales 0705550126", text(in, R.id.eventDescription));
		// An incoming case shows date, time and its length in parentheses, 6 seconds for case
		// 4004; the outgoing case below has no length part.
		assertTrue(text(in, R.id.picComment).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d \\(6s\\)"));
		assertEquals(R.raw.case_in_badge, image(in, R.id.badgeView));
		assertTrue(text(out, R.id.eventDescription).endsWith(" 0315550121"));
		assertTrue(text(out, R.id.picComment).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals(R.raw.case_cmb_badge, image(out, R.id.badgeView));

		// Tapping the case starts HistoryActivity for a result with the case id and its recording
		// file as extras.
		history.performItemClick(in, caseRow(4004), 0);
		Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(4004, open.getIntExtra("visit", 0));
		assertEquals("rec_4004.wav", open.getStringExtra("recfile"));
		// Kept as a controller so this screen can be paused, stopped and destroyed at the end.
		ActivityController<HistoryActivity> screen = Robolectric.buildActivity(HistoryActivity.class, open).setup();
		HistoryActivity past = screen.get();
		assertEquals("SALES", text(past.findViewById(R.id.Alex_1), R.id.eventDescription));
		TextView phone = past.findViewById(R.id.phoneNo);
		assertEquals("0705550126", phone.getText().toString());
		TextView state = past.findViewById(R.id.loadState);
		Button play = past.findViewById(R.id.playButton);
		assertEquals(past.getString(R.string.PB_NotLoaded), state.getText().toString());

		// The recording is fetched, then played by the device's player.
		play.performClick();
		// The first tap only fetches the recording; loadState reaches 2 once it has been stored.
		assertTrue(Device.waitFor(() -> HistoryActivity.loadState == 2, 10));
		assertTrue(Device.host.sawRequest("GETAUDIOFILE", "recfile=rec_4004.wav"));
		assertEquals(past.getString(R.string.PB_ReadyToPlay), state.getText().toString());
		// The stored file must be a WAV, which starts with RIFF.
		byte[] wav = Files.readAllBytes(new File(MainActivity.getRecordingPath("rec_4004.wav")).toPath());
		assertEquals("RIFF", new String(wav, 0, 4));
		// The transform turns the descriptor the player gets into its first four bytes and length,
		// e.g. RIFF:44 for a 44-byte file, so the data source can be compared with the stored
		// file; the info provider gives a 6000 ms length so the shadow player can start.
		DataSource.setFileDescriptorTransform((fd, offset) -> content(fd));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
		// The second tap on the now-loaded recording plays it.
		play.performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(HistoryActivity.mp).getState());
		assertEquals(DataSource.toDataSource("RIFF:" + wav.length), shadowOf(HistoryActivity.mp).getDataSource());
		assertEquals(past.getString(R.string.PB_Playback), state.getText().toString());
		// While playing, the button offers Pause.
		assertEquals(past.getString(R.string.PB_Pause), play.getText().toString());

		// The number calls back.
		phone.performClick();
		ShadowAlertDialog dial = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Tapping the number opens the call dialog titled with it.
		assertEquals("0705550126", dial.getTitle().toString());
		assertEquals(2, dial.getItems().length);
		dial.clickOnItem(0);
		// The call back goes out to the case's number, and the history screen closes itself.
		assertTrue(Device.waitFor(() -> last("CALLFORME").endsWith(";dest=0705550126/as1"), 5));
		assertTrue(past.isFinishing());

		// The case opened again releases the player left playing; a screen that closes releases its own.
		MediaPlayer player = HistoryActivity.mp;
		ActivityController<HistoryActivity> again = Robolectric.buildActivity(HistoryActivity.class, open).setup();
		// END is the shadow player's state after release.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		again.get().findViewById(R.id.playButton).performClick();
		player = HistoryActivity.mp;
		// Destroying the second screen releases the player it created.
		again.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		screen.pause().stop().destroy();

		// The user ends that call on the Activity page and skips post-processing.
		assertTrue(Device.waitFor(() -> UserStatus.agState == 11, 5));
		// The done button ends the call; item 0 of its dialog leads into post-processing, and a
		// second tap ends that.
		Button done = activity.findViewById(R.id.doneButton);
		done.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(Device.waitFor(() -> UserStatus.postProcFlag, 5));
		done.performClick();
		assertTrue(Device.waitFor(() -> UserStatus.agState == 1 && !UserStatus.postProcFlag, 5));
	}

	// ============================================================================ the user's steps

	/** Sara from a fresh launch, logged in and on duty but paused. */
	static MainActivity onDuty() {
		// Connect state 3 is the state every test here expects after login.
		MainActivity activity = Device.login("sara", "sara123", "2001");
		assertEquals(3, HostCommHandler.getConnectState());
		setDuty(activity, R.id.button_pause);
		return activity;
	}

	/** The Duty page's Log off / Pause / Ready button. */
	static void setDuty(MainActivity activity, int button) {
		// The Duty page is shown and laid out before its button is looked up.
		MainActivity.gotoDuty();
		Device.idle();
		RadioButton b = activity.findViewById(button);
		// Only an unchecked button is clicked; the wait below covers both cases.
		if (!b.isChecked())
			b.performClick();
		// Log off waits for logonState and agState both 0; pause or ready wait for both at 1.
		int logon = button == R.id.button_logoff ? 0 : 1;
		assertTrue(Device.waitFor(() -> UserStatus.logonState == logon && UserStatus.agState == logon, 10));
	}

	/** Page 1 and the source picked from its menu; returns the menu as shown. */
	static Menu pickSource(MainActivity activity, int itemId) {
		MainActivity.gotoSearch();
		Device.idle();
		// The menu is filled by the activity's own onCreatePanelMenu, so the item selected is one
		// the activity really offers for this user.
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
		// Lets the source change settle before the caller enters text.
		Device.idle();
		return menu;
	}

	/** Types into the search field and presses the button. */
	static void enter(String typed) {
		((EditText) SearchFragment.mainView.findViewById(R.id.search_pattern)).setText(typed);
		// Only starts the search; callers wait for fetching to clear where the result comes from
		// the host.
		SearchFragment.mainView.findViewById(R.id.button_do_search).performClick();
	}

	/** Taps a result; returns the detail screen's start intent. */
	static Intent openDetails(MainActivity activity, int index) {
		click(list(), index);
		// The tap records a start-for-result intent; it must target SearchScrollActivity and carry
		// the tapped index.
		Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SearchScrollActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(index, open.getIntExtra("index", -1));
		return open;
	}

	/** The detail screen's result goes back to page 1. */
	static void returnResult(MainActivity activity, Intent open, SearchScrollActivity details) {
		// The detail screen must have finished itself, else there is no result to pass on.
		assertTrue(details.isFinishing());
		// Hands the detail screen's result code and intent to page 1 as if the system had returned
		// them.
		shadowOf(activity).receiveResult(open, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		Device.idle();
	}

	static void click(ListView list, int position) {
		// The row view and the position are passed, with the position also used as id.
		list.performItemClick(row(list, position), position, position);
	}

	// ============================================================================ what the screen shows

	static ListView list() {
		return SearchFragment.mainView.findViewById(R.id.listView1);
	}

	static boolean fetching() {
		// True while a search result is still being fetched.
		return SearchFragment.searchListAdapter.fetchPending;
	}

	static View row(ListView list, int position) {
		// A fresh view is built from the adapter on each call, so it shows the adapter's current
		// data even for rows not on screen.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The raw resource an image view shows, 0 for none. */
	static int image(View parent, int id) {
		Drawable d = ((ImageView) parent.findViewById(id)).getDrawable();
		// Reports the resource the drawable was created from, so it can be compared with R.raw
		// ids.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	static int caseRow(int vid) {
		// Compares the vid field of each task, 0 when absent, with the case id asked for.
		for (int i = 0; i < HistoryFragment.getTaskCount(); i++)
			if (xtag.intOrDefault(HistoryFragment.getTaskInfo(i), "vid", 0) == vid)
				return i;
		// No row for the case fails the test at once instead of returning a wrong position.
		throw new AssertionError("no row for case " + vid);
	}

	static int requests(String fc) {
		// The trailing semicolon in the match keeps a name that only begins with fc from being
		// counted.
		int n = 0;
		for (String line : Device.host.received())
			if (line.contains("fc=" + fc + ";"))
				n++;
		return n;
	}

	static String last(String fc) {
		// Returns the latest matching line, or an empty string when none arrived, so the caller's
		// contains or endsWith check simply fails.
		String found = "";
		for (String line : Device.host.received())
			if (line.contains("fc=" + fc + ";"))
				found = line;
		return found;
	}

	/** What a file descriptor handed to the player holds: its first four bytes and its length. */
	static String content(FileDescriptor fd) {
		try {
			// Reads the whole file and returns its first four bytes and its length, e.g. RIFF:44
			// for a 44-byte WAV.
			byte[] all = new FileInputStream(fd).readAllBytes();
			return new String(all, 0, 4) + ":" + all.length;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// ============================================================================ the device's contacts

	/** The device's contacts provider: contacts by display name, their numbers and addresses. */
	public static class DeviceContacts extends ContentProvider {
		/**
		 * Each row holds id, display name, number and e-mail; null means the contact has none.
		 */
		static final String[][] PEOPLE = { // id, display name, number, e-mail
				{ "1", "Anna Berg", "0701112233", "anna@home.example" },
				{ "2", "Lars Annell", "0702223344", null },
				{ "3", "Annika Strom", null, "annika@home.example" },
				{ "4", "Bertil Ek", "0703334455", null }, { "5", "Logistics Desk", "0704445566", null } };

		@Override
		public boolean onCreate() {
			// Nothing to set up, as the data is the fixed PEOPLE table.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			String path = uri.getPath();
			// The name search; any other path is the per-contact number or e-mail query below.
			if (path.equals("/contacts")) {
				// "display_name LIKE ? [OR display_name LIKE ?] AND has_phone_number > 0"
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_SOURCE,
						ContactsContract.Contacts.HAS_PHONE_NUMBER });
				for (String[] p : PEOPLE) {
					boolean like = false;
					// Each LIKE argument becomes a regex: quoted literally, with every % turned
					// into .*, matched case-insensitively against the whole name; any one argument
					// matching is enough. E.g. ann% matches Anna Berg, and % ann% matches Lars
					// Annell.
					for (String a : args)
						like |= Pattern.compile(Pattern.quote(a).replace("%", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE)
								.matcher(p[1]).matches();
					// Contacts without a number are left out, as has_phone_number > 0 asks.
					if (like && p[2] != null)
						c.addRow(new Object[] { p[0], p[1], ContactsContract.DisplayNameSources.STRUCTURED_NAME, 1 });
				}
				return c;
			}
			// "contact_id = ?" on data/phones or data/emails
			boolean phones = path.endsWith("/phones");
			MatrixCursor c = new MatrixCursor(new String[] {
					phones ? ContactsContract.CommonDataKinds.Phone.NUMBER : ContactsContract.CommonDataKinds.Email.DATA });
			for (String[] p : PEOPLE)
				if (p[0].equals(args[0]) && p[phones ? 2 : 3] != null)
					c.addRow(new Object[] { p[phones ? 2 : 3] });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Only queries are answered; the other calls report no type and change nothing.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
