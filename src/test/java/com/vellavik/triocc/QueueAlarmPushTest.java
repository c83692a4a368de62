package com.vellavik.triocc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

/**
 * A new alarm of a supervised queue reaches the supervisor sara without a touch: the host sends
 * the queue's status line by itself. Callbacks (303) has no alarm at the start; three more cases
 * put it over its limit of five waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueAlarmPushTest {

	@Test
	public void casesPuttingASupervisedQueueOverItsLimitRaiseTheAlarmCountAndRingTheBell() {
		MainActivity main = Device.login("sara", "sara123", "2001");
		assertTrue(Device.waitFor(() -> UserStatus.supServiceCount > 0, 20));
		// Supervision on and Callbacks watched, as the supervisor page sends them.
		HostCommHandler.requestSuperState(1);
		UserStatus.setSuperForService(303, true);
		HostCommHandler.requestSetSupServices();
		assertTrue(Device.waitFor(() -> UserStatus.superActive && Device.host.sawRequest("SETSUPSERVICES", "sids=301,302,303"), 5));
		// The queues view fetches the queues once; then the Activity page.
		MainActivity.gotoStatus();
		Device.idle();
		AgentFragment.theOne.servButton.performClick();
		assertTrue(Device.waitFor(() -> QueueStateItem.findByQueueID(303) != null
				&& QueueStateItem.findByQueueID(303).dynamicUpdate > 0, 10));
		MainActivity.backToMain();
		Device.idle();
		TextView count = main.getSupportActionBar().getCustomView().findViewById(R.id.alert_count);
		int before = QueueStateItem.unConfirmedAlarms();
		assertEquals("" + before, count.getText().toString());
		List<ShadowMediaPlayer> players = JoinsTest.bellPlayers();

		for (int i = 0; i < 3; i++)
			Device.host.addCase("rec=case;sid=303;class=task;subj=Call the customer back;age=0");
		assertTrue(Device.waitFor(() -> count.getText().toString().equals("" + (before + 1)), 10));
		assertFalse(players.isEmpty());
		JoinsTest.assertBellRang(players.get(players.size() - 1));
	}
}
