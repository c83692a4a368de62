/*
 * Starts MainActivity under Robolectric and clicks through every navigation drawer entry. After
 * each click it checks that the pager shows the same page index and that the custom action-bar
 * title matches that page.
 */
package com.vellavik.triocc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startsAndOpensEachDrawerPage() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer = activity.findViewById(R.id.navigation_drawer);
		ViewPager pager = activity.findViewById(R.id.pager);
		// The expected titles are not all the drawer's labels: page 0 expects the AcCommDisc
		// string, and pages 1 and 2 take their titles from their fragments' getTitle.
		String[] titles = { activity.getString(R.string.AcCommDisc), SearchFragment.getTitle(),
				AgentFragment.getTitle(), activity.getString(R.string.title_section_history),
				activity.getString(R.string.title_section_duty), activity.getString(R.string.action_settings) };
		// Counting down from 5 means each click after the first moves the pager back one page, and
		// the last click returns it to page 0.
		for (int page = 5; page >= 0; page--) {
			drawer.performItemClick(drawer.getChildAt(page), page, page);
			// Runs the tasks queued on the main looper, so any page change and title update the
			// click posted are done before the checks.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(page, pager.getCurrentItem());
			TextView title = activity.getSupportActionBar().getCustomView().findViewById(R.id.main_title);
			assertEquals(titles[page], title.getText().toString());
		}
	}
}
