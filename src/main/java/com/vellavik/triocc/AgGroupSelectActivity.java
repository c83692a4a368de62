package com.vellavik.triocc;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * All agent groups, each with a checkbox. A tick is stored at once through
 * UserSettings.setSelectedGroups; AgentGroupActivity shows the selection when this screen returns.
 */
public class AgGroupSelectActivity extends AppCompatActivity {

    final static String TAG = "AgGroupSelectActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ag_group_select);
        getSupportActionBar().setTitle(getString(R.string.AG_SelectGroups));

        ListView lv = (ListView)findViewById(R.id.listView1);
        lv.setAdapter(new AgGroupAdapter());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            MainActivity.clickFeedback();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
