/*
 * Full-screen detail pager over the search results: it opens at the position passed in the
 * launching intent and lets the user swipe between contacts, one SearchDetailFragment per page.
 * The page count is taken from ContactInfo once, when the activity is created. The action bar's up
 * button closes the activity.
 */
package com.vellavik.triocc;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class SearchScrollActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    ViewPager   mViewPager;
    /**
     * Set only in onCreate, so the pager keeps this number of pages for the life of the activity.
     */
    int         pageCount = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_scroll);

        // Starting position chosen by the caller; without the extra the pager opens on the first
        // contact.
        int pos = getIntent().getIntExtra("index", 0);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        pageCount = ContactInfo.getCount();

        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(new MyPagerAdapter (getFragmentManager()));
        mViewPager.addOnPageChangeListener(this);
        // Runs after setAdapter so the pager has pages to select.
        mViewPager.setCurrentItem(pos);

        getSupportActionBar().setTitle(getString(R.string.AB_Details));
    }

    /**
     * Titles the action bar with the contact's name, falling back to a numbered label when no
     * contact exists at that position.
     */
    void setHeaderTitle(int pos) {
        ContactInfo ci = SearchFragment.getContactInfo(pos);
        if (ci != null) {
            getSupportActionBar().setTitle(ci.name);
        }
        else {
            getSupportActionBar().setTitle("Contact # " + pos);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() ==  android.R.id.home ) { // back button
            SearchScrollActivity.this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Nothing to do
    }

    @Override
    public void onPageSelected (int position) {
        // Nothing to do
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Nothing to do
    }

    // Adapter that allows detail view to scroll through multiple pages
    private  class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            // Creates a new detail fragment for the requested position; FragmentPagerAdapter keeps
            // fragments it has already created and reuses them.
            return SearchDetailFragment.newInstance(pos);
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }
}
