/*
 * Tests booking, viewing and finishing cases against Device's host, with an ImageDecoder shadow so
 * downloaded case icons can be decoded. onDuty logs in, switching agents through the connect
 * switch only when another agent is connected, and logs on if needed. It then records mark, the
 * size of the host's received list, so that sent() searches only requests made afterwards. Helpers
 * book cases from the activity page and catch each new dialog as a new latest AlertDialog. tidy()
 * then finishes any open case and ends post-processing, so the next test starts with a free agent.
 */
package com.vellavik.triocc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * Puts the file-reading decoder in place for every test of the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaseTest.FileImageDecoder.class)
public class CaseTest {
	/**
	 * What the device lacks: Robolectric's image decoder reads no file descriptor, so an ImageView
	 * given a file: Uri (a downloaded case icon) cannot show it. Here such a Uri is read as a file
	 * and decoded from its stream.
	 */
	@Implements(ImageDecoder.class)
	public static class FileImageDecoder extends ShadowImageDecoder {
		@Implementation
		protected static ImageDecoder.Source createSource(ContentResolver cr, Uri uri, Resources res) {
			// Takes the Uri's path as a file path and ignores the resolver and resources.
			return ImageDecoder.createSource(new File(uri.getPath()));
		}

		@Implementation
		protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
				ImageDecoder.Source source) throws IOException {
			// Wraps the descriptor in a stream and hands it, with an 8192-byte buffer, to the
			// stream-based overload.
			return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, source);
		}
	}

	/**
	 * Host agent ids: per is 102, sara is 101.
	 */
	static final int PER = 102, SARA = 101;

	MainActivity activity;
	/**
	 * agent is the id tidy() cleans up for. mark is the received-list size at the end of onDuty,
	 * where sent() starts searching.
	 */
	int agent, mark;

	MainActivity onDuty() {
		return onDuty(PER, "per", "per123", "2002");
	}

	/** Logged in as that user, logged on with the Duty page's Ready button, back on the activity page. */
	MainActivity onDuty(int id, String user, String password, String phone) {
		// Logs out only when connected as some other agent. The settings are filled for the new
		// user before the switch is turned off.
		if (HostCommHandler.getConnectState() == 3 && UserStatus.agentID != id) {
			Device.fillSettings(user, password, phone);
			Device.setConnectSwitch(Device.launch(), false);
			assertTrue(Device.waitFor(() -> HostCommHandler.getConnectState() == 0, 5));
		}
		agent = id;
		activity = Device.login(user, password, phone);
		// Waits until the host's logon field matches the app's logonState, e.g. 1 and "1", so the
		// app has synced with the host.
		assertTrue(Device.waitFor(() -> HostCommHandler.getConnectState() == 3 && UserStatus.agentID == id
				&& String.valueOf(UserStatus.logonState).equals(Device.host.agentField(id, "logon")), 30));
		// An agent still logged on from an earlier test skips the Ready button.
		if (UserStatus.logonState == 0) {
			MainActivity.gotoDuty();
			Device.idle();
			activity.findViewById(R.id.button_ready).performClick();
			assertTrue(Device.waitFor(() -> UserStatus.logonState == 1, 5));
		}
		MainActivity.backToMain();
		Device.idle();
		// Requests before this point, such as the login's, are not matched by sent().
		mark = Device.host.received().size();
		return activity;
	}

	/** Whether this request (fc, containing the text) reached the host since onDuty. */
	boolean sent(String fc, String text) {
		List<String> lines = Device.host.received();
		// E.g. mark 12 with 15 lines scans the last three. The semicolons around fc keep one code
		// from matching another that starts with the same letters.
		for (String line : lines.subList(mark, lines.size()))
			if (line.contains(";fc=" + fc + ";") && line.contains(text))
				return true;
		return false;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static AlertDialog nextDialog(AlertDialog old) {
		// Waits for a showing dialog that differs from old. With old null, any showing dialog
		// passes.
		assertTrue(Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != old
				&& ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5));
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Takes the next case with the book button, answering a task's or callback's offer with OK. */
	void bookNext(int vid) {
		assertTrue(Device.waitFor(() -> ActivityFragment.bookButton.getVisibility() == View.VISIBLE, 5));
		// Remembered so the offer that the booking opens can be told from earlier dialogs.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		ActivityFragment.bookButton.performClick();
		assertTrue(Device.waitFor(() -> UserStatus.currentVisit == vid, 5));
		// Incoming calls ("in") are booked directly. Tasks and callbacks open an offer that must
		// be accepted.
		if (!"in".equals(UserStatus.currentClass))
			nextDialog(before).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 5 follows an accepted "in" call, 11 an accepted task or callback.
		assertTrue(Device.waitFor(() -> UserStatus.agState == 5 || UserStatus.agState == 11, 5));
	}

	/** Puts the case in its queue, books it and opens its card from the activity page. */
	CaseDetailActivity bookAndOpenCard(String caseRecord) {
		bookNext(Device.host.addCase(caseRecord));
		ActivityFragment.caseInfo.findViewById(R.id.NextButton).performClick();
		// The card is started for a result, so it is taken from the for-result record.
		Intent cardIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(CaseDetailActivity.class, cardIntent).setup().get();
	}

	/** The Done button's finish dialog, opened. */
	AlertDialog pressDone() {
		assertTrue(Device.waitFor(() -> ActivityFragment.doneButton.getVisibility() == View.VISIBLE, 5));
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		ActivityFragment.doneButton.performClick();
		return nextDialog(before);
	}

	/** Leaves per without a case for the next test: finish with the first item, post-processing ended. */
	@After
	public void tidy() {
		// A case is still open when the host's agent record has a sid but no ppcause. It is then
		// finished with the first item.
		if (Device.host.agentField(agent, "sid") != null && Device.host.agentField(agent, "ppcause") == null) {
			shadowOf(pressDone()).clickOnItem(0);
			Device.waitFor(() -> Device.host.agentField(agent, "sid") == null, 5);
		}
		// ppcause marks post-processing at the host. Once the app's flag is set too, Done ends it.
		// These waits are not asserted, so a failed cleanup does not fail the test.
		if (Device.host.agentField(agent, "ppcause") != null) {
			Device.waitFor(() -> UserStatus.postProcFlag, 5);
			ActivityFragment.doneButton.performClick();
			Device.waitFor(() -> Device.host.agentField(agent, "ppcause") == null && !UserStatus.postProcFlag, 5);
		}
		Device.settle();
	}

	@Test
	public void bookTakesNextCaseThroughTheAcceptDialog() {
		onDuty();
		// age=5000 seconds is 1:23:20, which is why the queue line's Max starts with "1:23:". The
		// queue count is read from the host's record.
		int vid = Device.host.addCase("rec=case;sid=303;class=cmb;cmb=0705550166;d.name=Ulla Berg;subj=Call me;age=5000;len=30");
		String count = Device.host.agentField(PER, "cnt");
		assertTrue(Device.waitFor(() -> text(ActivityFragment.queueInfo, R.id.picComment)
				.startsWith("Queue: " + count + "  Max: 1:23:"), 5));
		assertEquals(View.VISIBLE, ActivityFragment.bookButton.getVisibility());

		ActivityFragment.bookButton.performClick();
		AlertDialog offer = nextDialog(null);
		assertTrue(sent("BOOKCALL", "vid=*"));
		assertEquals("Callback", shadowOf(offer).getTitle().toString());
		assertEquals("Call back to 0705550166?", shadowOf(offer).getMessage().toString());
		// Declining reports state 23 and gives the case back to the queue, with its agent field at
		// "0".
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(Device.waitFor(() -> sent("TASKSTATE", "state=23")
				&& "0".equals(Device.host.caseField(vid, "agent")), 5));

		ActivityFragment.bookButton.performClick();
		// The same case comes back on the next booking and is accepted this time.
		nextDialog(offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Device.waitFor(() -> sent("CALLFORME", "dest=0705550166"), 5));
		// The case timer starts at 0:0x once the callback is under way.
		assertTrue(Device.waitFor(() -> UserStatus.agState == 11
				&& text(ActivityFragment.caseInfo, R.id.picComment).startsWith("Case time: 0:0"), 8));
		assertEquals(View.VISIBLE, ActivityFragment.caseInfo.getVisibility());
		assertEquals("CALLBACK", text(ActivityFragment.caseInfo, R.id.eventDescription));
		assertEquals("Callbacks", text(ActivityFragment.caseDetails, R.id.serviceInfo));
		assertEquals("Ulla Berg\n0705550166", text(ActivityFragment.caseDetails, R.id.callerInfo));
	}

	/**
	 * Has no assertions: the test passes if nothing throws. The sleep lets real time pass so the
	 * posted tick is due when idle() runs after destroy.
	 */
	@Test
	public void timerTickWaitingWhenTheAppClosesIsDropped() throws InterruptedException {
		agent = PER;
		Device.fillSettings("per", "per123", "2002");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Device.idle();
		// The activity page's timer posts its tick, and the app closes before the tick runs.
		main.pause().stop();
		Thread.sleep(1500);
		main.destroy();
		Device.idle();
	}

	@Test
	public void queueListRowOpensCardWhoseMenuBooksThatCase() {
		onDuty();
		// iconid=41 makes the list fetch CaseIcon_41.png from the host and store it as an asset
		// before the row's badge is drawn.
		int vid = Device.host.addCase("rec=case;sid=301;class=task;subj=Printer jam;body=Paper stuck in tray 2;iconid=41;age=4000");
		assertTrue(Device.waitFor(() -> UserStatus.queueCount > 0, 5));
		ActivityFragment.queueInfo.findViewById(R.id.NextButton).performClick();
		Intent listIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		QueueListActivity list = Robolectric.buildActivity(QueueListActivity.class, listIntent).setup().get();
		ListView rows = list.findViewById(R.id.listView1);
		// The badge is drawn from the downloaded file, which is where FileImageDecoder comes in.
		assertTrue(Device.waitFor(() -> !QueueListActivity.queueListAdapter.fetchPending && rows.getChildCount() > 0
				&& ((ImageView) rows.getChildAt(0).findViewById(R.id.badgeView)).getDrawable() != null, 5));
		assertTrue(sent("LISTTASKS", "cap=783"));
		assertTrue(Device.waitFor(() -> sent("GETDOCFILE", "docfile=CaseIcon_41.png")
				&& new File(MainActivity.getAssetPath("CaseIcon_41.png")).exists(), 5));
		View row = rows.getChildAt(0);
		assertEquals("Support", text(row, R.id.eventDescription));
		assertEquals("Printer jam", text(row, R.id.picComment));

		rows.performItemClick(row, 0, 0);
		Intent cardIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		CaseDetailActivity card = Robolectric.buildActivity(CaseDetailActivity.class, cardIntent).setup().get();
		String html = shadowOf((WebView) card.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<td>" + vid + "</td>") && html.contains("<td>Printer jam</td>")
				&& html.contains("Paper stuck in tray 2"));

		// The card's book item ends it with the vid as result code. The test hands that result
		// back through the list to the main activity, which then books that vid.
		shadowOf(card).clickMenuItem(R.id.action_book);
		assertEquals(vid, shadowOf(card).getResultCode());
		shadowOf(list).receiveResult(cardIntent, vid, null);
		assertEquals(vid, shadowOf(list).getResultCode());
		shadowOf(activity).receiveResult(listIntent, vid, null);
		assertTrue(Device.waitFor(() -> sent("BOOKCALL", "vid=" + vid)
				&& UserStatus.currentVisit == vid && UserStatus.agState == 11, 5));
	}

	@Test
	public void documentLinkOnTheCardIsFetchedAndShown() throws Exception {
		onDuty();
		CaseDetailActivity card = bookAndOpenCard("rec=case;sid=301;class=task;subj=Read the guide;docs=Guide:371:instructions.txt;age=5500");
		WebView web = card.findViewById(R.id.webView1);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// A document entry is rendered as a red link whose href is the file name.
		assertTrue(html, html.contains("<a href=\"instructions.txt\"style=\"color:red\">Guide </a>"));

		String base = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
		// Simulates tapping the link by loading the page's base URL plus the file name.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "instructions.txt");
		File doc = new File(MainActivity.getAssetPath("instructions.txt"));
		assertTrue(Device.waitFor(() -> doc.exists(), 5));
		assertTrue(sent("GETDOCFILE", "docfile=instructions.txt"));
		// The downloaded asset must match the host's file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/host/instructions.txt").toPath()), Files.readAllBytes(doc.toPath()));
		// After the download the page is sent to the local file through JavaScript.
		assertTrue(Device.waitFor(() -> "document.location = 'instructions.txt'".equals(shadowOf(web).getLastEvaluatedJavascript()), 5));
	}

	@Test
	public void cardShowsTheCaseTextsWithTheirMarkupCharactersAsText() {
		onDuty();
		CaseDetailActivity card = bookAndOpenCard("rec=case;sid=301;class=task;subj=Invoice <7781> & reminder;d.name=Ek & Son"
				+ ";body=Send <A4> & <A3>;app.txt=Size|<1 m & \"thin\";age=5500");
		String html = shadowOf((WebView) card.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<td>Invoice &lt;7781&gt; &amp; reminder</td>") && html.contains("<td>Ek &amp; Son</td>")
				&& html.contains("<td>Send &lt;A4&gt; &amp; &lt;A3&gt;</td>") && html.contains("<td>Size:</td><td>&lt;1 m &amp; &quot;thin&quot;</td>"));
	}

	@Test
	public void pdfDocumentOfTheCardIsHandedToAViewerThroughTheAppsFileProvider() throws Exception {
		onDuty();
		// A PDF viewer app on the phone
		ComponentName viewer = new ComponentName("com.example.pdfviewer", "com.example.pdfviewer.View");
		IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW, "application/pdf");
		pdf.addCategory(Intent.CATEGORY_DEFAULT);
		ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		apps.addActivityIfNotPresent(viewer);
		apps.addIntentFilterForActivity(viewer, pdf);
		CaseDetailActivity card = bookAndOpenCard("rec=case;sid=301;class=task;subj=Send the terms;docs=Terms:590:terms.pdf;age=5500");
		WebView web = card.findViewById(R.id.webView1);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				shadowOf(web).getLastLoadDataWithBaseURL().baseUrl + "terms.pdf");

		assertTrue(Device.waitFor(() -> shadowOf(card).peekNextStartedActivity() != null, 5));
		Intent view = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The PDF is handed over as a content: Uri of the app's file provider with a read grant,
		// not as a file path.
		assertEquals("content", view.getData().getScheme());
		assertEquals("com.vellavik.triocc.fileprovider", view.getData().getAuthority());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading through the resolver shows the provider serves the downloaded file unchanged.
		try (InputStream in = card.getContentResolver().openInputStream(view.getData())) {
			assertArrayEquals(Files.readAllBytes(new File("stubs/host/terms.pdf").toPath()), in.readAllBytes());
		}
	}

	@Test
	public void doneFinishesCaseAndEndsPostProcessing() {
		onDuty();
		int vid = Device.host.addCase("rec=case;sid=301;class=in;ano=0705550177;d.name=Kim Ny;age=6000;len=60");
		bookNext(vid);
		AlertDialog finish = pressDone();
		shadowOf(finish).clickOnItem(0);
		assertTrue(Device.waitFor(() -> sent("HANGUPCALL", "vid=" + vid), 5));
		// After hang-up, post-processing starts and its timer shows between 0:01 and 0:05.
		assertTrue(Device.waitFor(() -> text(ActivityFragment.caseInfo, R.id.picComment).matches("Post-processing 0:0[1-5]"), 5));

		ActivityFragment.doneButton.performClick();
		// Done during post-processing sends HOLDOFF with hold=0, clears the flag and hides the
		// case panel.
		assertTrue(Device.waitFor(() -> sent("HOLDOFF", "hold=0") && !UserStatus.postProcFlag
				&& ActivityFragment.caseInfo.getVisibility() == View.INVISIBLE, 3));
	}

	@Test
	public void callbackDoneReportsReachedAndHangsUp() {
		onDuty();
		int vid = Device.host.addCase("rec=case;sid=303;class=cmb;cmb=0705550188;d.name=Ove Ek;age=6500;len=60");
		bookNext(vid);
		AlertDialog finish = pressDone();
		shadowOf(finish).clickOnItem(0);
		// Finishing a callback with the first item reports state 21 and hangs up the call.
		assertTrue(Device.waitFor(() -> sent("TASKSTATE", "vid=" + vid + ";state=21")
				&& sent("HANGUPCALL", "vid=" + vid), 5));
	}

	@Test
	public void doneTransfersCaseToAnotherService() {
		// The transfer screen lists the queues the app knows, which it fetches only for users with
		// service status (appfuncs S): sara has it, per has not.
		onDuty(SARA, "sara", "sara123", "2001");
		// Waits for all four queues before booking, so the transfer screen has them to list.
		assertTrue(Device.waitFor(() -> QueueStateItem.getTotalCount() == 4, 10));
		int vid = Device.host.addCase("rec=case;sid=301;class=in;ano=0705550179;age=7000;len=60");
		bookNext(vid);
		// Item 1 of the finish dialog opens the transfer screen for a result.
		shadowOf(pressDone()).clickOnItem(1);
		Intent transferIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		TransferCaseActivity transfer = Robolectric.buildActivity(TransferCaseActivity.class, transferIntent).setup().get();
		ListView services = transfer.findViewById(R.id.listView1);
		// Lets the list lay out its rows before they are searched.
		Device.idle();
		int sales = -1;
		for (int i = 0; i < services.getChildCount(); i++)
			if (text(services.getChildAt(i), R.id.description).equals("Sales"))
				sales = i;
		assertTrue("no Sales row of " + services.getChildCount(), sales >= 0);
		services.performItemClick(services.getChildAt(sales), sales, 0);
		// button_logoff on the transfer screen sends the transfer. Sales is service 302, so the
		// case moves there with no agent.
		transfer.findViewById(R.id.button_logoff).performClick();
		assertTrue(Device.waitFor(() -> sent("TRANSFERCALL", "dest=sid:302")
				&& "302".equals(Device.host.caseField(vid, "sid")) && "0".equals(Device.host.caseField(vid, "agent")), 5));
		assertTrue(transfer.isFinishing());
	}
}
