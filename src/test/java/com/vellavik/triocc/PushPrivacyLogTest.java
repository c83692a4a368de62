/*
 * Tests, each through the app and the local host, that push tokens reach the login, that data
 * pushes become notifications while the app is in the background, that the privacy page shows the
 * host's policy link only when that host has one, and that the log snapshot is sent to the host
 * chunk by chunk. push builds the intent the messaging service receives and starts the service
 * with it. openPrivacy follows the Duty menu to PrivacyActivity and returns its WebView. Each test
 * ends with Device.settle, so replies still in flight arrive before the next test runs.
 */
package com.vellavik.triocc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PushPrivacyLogTest {

	@After
	public void settle() {
		Device.settle();
	}

	@Test
	public void pushTokenReachesAttachAndDataPushesBecomeAlertNotificationsInBackground() throws Exception {
		Device.fillSettings("per", "per123", "2002");
		// The controller is kept rather than using Device.launch, so the test can pause and stop
		// the activity later and still read the permission request the launch made.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// On Android 13 and later notifications show only once the user allows them.
		assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		Device.setConnectSwitch(activity, true);
		assertTrue(Device.waitFor(() -> HostCommHandler.getConnectState() == 3, 20));
		String token = FirebaseMessaging.getInstance().getToken().getResult();
		// The ATTACH request must carry the token, prefixed with APAND:, in its apntoken field.
		assertTrue(Device.host.sawRequest("ATTACH", ";apntoken=APAND:" + token));

		// The user detaches, then leaves the app
		Device.setConnectSwitch(activity, false);
		// Pausing and then stopping sends the app to the background, where the later pushes are
		// expected to post notifications.
		controller.pause().stop();
		Device.idle();

		NotificationManager manager = (NotificationManager)
				RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notes = shadowOf(manager);
		push("PUSH_DETACHED", "nordcc", "Detached", "alert");
		// A detach push for this cc posts no notification, so the count stays 0.
		assertEquals(0, notes.size());

		push("PUSH_CASE_IN_QUEUE", "Support|3", "New case", "third");
		Notification n = notes.getNotification(0);
		// The args Support|3 are split at the bar into the queue name and the waiting count.
		assertEquals("New case in Support (3 waiting)", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("ALERT", n.getChannelId());
		NotificationChannel alert = manager.getNotificationChannel("ALERT");
		assertEquals("android.resource://com.vellavik.triocc/2131755050", alert.getSound().toString());
		// The push asked for the sound third, and the ALERT channel's sound is expected to be the
		// raw resource whose entry name is sound_third.
		assertEquals("sound_third", activity.getResources().getResourceEntryName(2131755050));

		push("PUSH_PAUSED_AT", "10:15", "Paused", "alert");
		// This notification is posted under id 4017, apart from the case notification under id 0.
		assertEquals("You were paused at 10:15", notes.getNotification(4017).extras.getString(Notification.EXTRA_TEXT));

		push("", "", "Plain words from the host", "alert");
		assertEquals("Plain words from the host", notes.getNotification(0).extras.getString(Notification.EXTRA_TEXT));
		// With no message id the text is shown as sent and posted under id 0, where it replaces
		// the case notification, so two remain: ids 0 and 4017.
		assertEquals(2, notes.size());
	}

	@Test
	public void pushWithoutSoundRightAfterASoundAlertsInBackgroundWithTheAlertSound() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		push("PUSH_PAUSED_AT", "10:15", "Paused", "alert");	// in the app: the info sound plays
		controller.pause().stop();
		Device.idle();

		push("PUSH_CASE_IN_QUEUE", "Support|3", "New case", null);
		NotificationManager manager = (NotificationManager)
				RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("New case in Support (3 waiting)", shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals("android.resource://com.vellavik.triocc/2131755045", manager.getNotificationChannel("ALERT").getSound().toString());
	}

	/** The push service delivers a data message: it starts the service with the payload as extras (a null sound: none). */
	static void push(String messageId, String args, String message, String sound) {
		Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
				.putExtra("from", "push-sender")
				.putExtra("messageId", messageId)
				.putExtra("messageArgs", args)
				.putExtra("message", message);
		if (sound != null)
			intent.putExtra("sound", sound);
		// Robolectric creates the service and then hands it the intent with flags 0 and start id
		// 1, as the system would do for a delivered message.
		Robolectric.buildService(MyInstanceIDListenerService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void privacyPageFromDutyMenuShowsHostPolicyLinkOnlyWhenTheHostHasOne() throws Exception {
		MainActivity activity = Device.login("sara", "sara123", "2001");
		WebView page = openPrivacy(activity);
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("display:block"));
		assertTrue(html.contains("<a href=\"http://privacy.nordcc.example/policy.html\">"));
		// The logo is written out to a file from the raw resource, and the page's base URL is that
		// file's folder, so the HTML can load it by its bare name; the two byte arrays must match.
		File logo = new File(MainActivity.getAssetPath("englogo.png"));
		assertEquals("file://" + logo.getParent() + "/", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
		try (InputStream raw = activity.getResources().openRawResource(R.raw.englogo)) {
			assertArrayEquals(readAll(raw), Files.readAllBytes(logo.toPath()));
		}
		// Switching off before per logs in makes the next login build a new connection for the
		// other user.
		Device.setConnectSwitch(activity, false);

		activity = Device.login("per", "per123", "2002");
		html = shadowOf(openPrivacy(activity)).getLastLoadDataWithBaseURL().data;
		// per's host has no policy link, so that block is hidden and the host's address does not
		// appear.
		assertTrue(html.contains("display:none"));
		assertFalse(html.contains("privacy.nordcc.example"));
		Device.setConnectSwitch(activity, false);
	}

	static WebView openPrivacy(MainActivity activity) {
		MainActivity.gotoDuty();
		Device.idle();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_privacy));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PrivacyActivity.class.getName(), started.getComponent().getClassName());
		// Robolectric does not start the requested activity by itself, so it is built from the
		// captured intent.
		PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, started).setup().get();
		return privacy.findViewById(R.id.webView1);
	}

	static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// Reads 4096 bytes at a time until read returns -1 at the end of the stream.
		while ((n = in.read(buf)) > 0)
			b.write(buf, 0, n);
		return b.toByteArray();
	}

	@Test
	public void dutyMenuSnapshotsTheLogAndSendsItToTheHostChunkByChunk() throws Exception {
		MainActivity activity = Device.login("per", "per123", "2002");
		// Texts with letters of more than one byte reach the log too.
		for (int i = 0; i < 6; i++)
			push("", "", "Åsa Öström väntar på Hönö. ".repeat(4), "alert");
		MainActivity.gotoDuty();
		Device.idle();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_send_log));
		// No snapshot has been taken yet, so there is nothing to send.
		assertEquals("Nothing to send", ShadowToast.getTextOfLatestToast());

		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_log_snapshot));
		String stamp = SrvLog.lastSnapshotName;
		File[] snapshot = activity.getFilesDir().listFiles((d, name) -> name.startsWith("TrioCC-" + stamp + "_"));
		assertTrue(snapshot.length > 0);
		long size = 0;
		for (File f : snapshot)
			size += f.length();
		// The snapshot's files together must exceed one chunk, so sending them needs more than one
		// LOGDATA request.
		assertTrue(size > SrvLog.MAX_LOGCHUNK_SIZE);

		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_send_log));
		assertEquals("Will send log to server", ShadowToast.getTextOfLatestToast());
		assertTrue(Device.waitFor(() -> !SrvLog.logSendActive(), 20));
		// After sending ends, the host must have seen LOGDATA for this stamp with eof=1.
		assertTrue(Device.waitFor(() -> Device.host.sawRequest("LOGDATA", "stamp=" + stamp + ";eof=1"), 5));
		for (File f : snapshot) {
			// Takes the two digits just before the four-character extension: a name ending _03.log
			// gives 3, and the host should have stored that part as ag<agentID>_<stamp>_3.log.
			int index = Integer.parseInt(f.getName().substring(f.getName().length() - 6, f.getName().length() - 4));
			File got = new File(Device.host.logDir(), "ag" + UserStatus.agentID + "_" + stamp + "_" + index + ".log");
			assertEquals(new String(Files.readAllBytes(f.toPath())), new String(Files.readAllBytes(got.toPath())));
		}

		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_send_log));
		// The snapshot has been sent, so a second send finds nothing left.
		assertEquals("Nothing to send", ShadowToast.getTextOfLatestToast());
		Device.setConnectSwitch(activity, false);
	}
}
