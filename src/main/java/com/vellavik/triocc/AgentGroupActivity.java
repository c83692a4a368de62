/*
 * Shows the user's own group category and the agent groups currently selected in UserSettings. A
 * button opens AgGroupSelectActivity to change the selection. The list is rebuilt in every
 * onResume, so changes made on that screen appear on return. The up arrow closes the screen.
 */
package com.vellavik.triocc;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class AgentGroupActivity extends AppCompatActivity {
    boolean statusUpdate = false;

    ArrayList<String> groupList = new ArrayList<String>();
    ArrayList<String> groupNames;

    final static String TAG = "AgentGroupActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent_group);
        getSupportActionBar().setTitle(getString(R.string.AG_AgentGroups));
        final AgentGroupActivity ac = this;

        ((Button)findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View clickedView)
            {
                Intent intent = new Intent (ac, AgGroupSelectActivity.class);
                startActivityForResult(intent, 500);
                overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
            }
        });
        // Setup and inflate the action bar with back arrow and title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Show My Groups
        TextView myGrp = (TextView) findViewById(R.id.myGroup);
        String myGroups = "--";
        // An empty category is shown as "--".
        if (UserStatus.userCategory.length() > 0)
            myGroups = UserStatus.userCategory;
        myGrp.setText(getText(R.string.AG_MyGroup)+": "+myGroups);

    }


    @Override
    public void onResume ()
    {
        // Clean the queuelist when coming back
        QueueStateItem.rebuildQueueList();

        setNameList ();
        // A fresh adapter is built over the newly built groupNames on each resume.
        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<String>(this,R.layout.slim_list_item,android.R.id.text1,groupNames);
        ListView lv = (ListView)findViewById(R.id.listView1);
        lv.setAdapter(arrayAdapter);
        super.onResume();
    }

    @Override
    public void onDestroy ()
    {
        groupNames = null;
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            // Click feedback comes first, then the screen closes with no result.
            MainActivity.clickFeedback();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the selected group codes in their order, showing the groupless code as its localized
     * label. An empty selection gives an empty list.
     */
    void setNameList ()
    {
        groupNames = new ArrayList<String>();
        ArrayList<String> selected = UserSettings.selectedAgentGroups;
        for (int inx=0;inx<selected.size();inx++)
        {
            String groupCode = selected.get(inx);
            if (groupCode.equals(UserSettings.groupLessCode()))
                groupCode = MainActivity.mainContext.getString(R.string.AG_Groupless);

            groupNames.add(groupCode);
        }
    }


}
