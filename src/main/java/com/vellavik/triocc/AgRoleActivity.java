/*
 * Shows one agent's state and lets the user put that agent into a role or log them off. The agent
 * id comes from the "agent" intent extra. Each method looks up the AgStateItem again by that id,
 * so views reflect the latest state. The role list is built from the agent's targetSkills map, and
 * a tapped row index is mapped back to a key by walking the same map. That key is sent as the role
 * number with state 2. The static refreshView lets other code redraw the live instance.
 */
package com.vellavik.triocc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

// ------------------- AgRoleActivity ---------------------
public class AgRoleActivity extends AppCompatActivity {

    static AgRoleActivity        theOne;

    /**
     * Placeholder until reloadList replaces it with the agent's roles.
     */
    String					theRoles[]= {"Loading| "};
    ListView                lv=null;
    int                     agentID;
    AgRoleListAdapter		roleListAdapter;
    static String TAG = "AgRoleActivity";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ag_role);

        Bundle extras = getIntent().getExtras();
        agentID = extras.getInt("agent");

        AgStateItem ai = AgStateItem.findByAgentID(agentID);

        getSupportActionBar().setTitle(ai.name.replace(",", " "));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView badgeV = (ImageView) findViewById(R.id.badgeView);
        ImageView clientV = (ImageView) findViewById(R.id.clientView);

        String cName = "";
        // ready outranks logon. An agent with neither gets the logoff badge, loaded from the raw
        // resources by URI.
        if (ai.ready>0) {
           cName = "agent_ready_badge";
        } else if (ai.logon>0) {
            cName = "agent_pause_badge";
        } else {
            cName = "agent_logoff_badge";
        }
        badgeV.setImageURI(Uri.parse("android.resource://" + MainActivity.getMainPackageName() + "/raw/" + cName));
        cName = "";

        // Only client 2 picks an icon, mobile or full by mobType. 0, 3 and any other value fall
        // through to client_noclient.
        switch (ai.client) {
            case 0: cName = "";
                break;
            case 2: if (ai.mobType>0) cName = "client_mobile"; else cName = "client_full";

                break;
            case 3: break;
            default:
                break;
        }
        if (cName.length()==0) {
            cName = "client_noclient";
        }
        clientV.setImageURI(Uri.parse("android.resource://" + MainActivity.getMainPackageName() + "/raw/" + cName));



        updateItems();

        // Set up logoff button and listener
        Button b = (Button) findViewById(R.id.button_logoff);

        // A null transformation keeps the button text in its own case instead of the platform's
        // all-caps style.
        b.setTransformationMethod(null);
        // Logoff is offered only for a logged-on agent. Otherwise the button is hidden but keeps
        // its space.
        if (ai.logon>0) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

                    builder.setTitle(MainActivity.mainContext.getString(R.string.AG_ConfirmLogoff));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.i(TAG,"Clicked on OK");
                            // Asks the host to detach this agent, then closes the screen. Cancel
                            // just dismisses the dialog.
                            HostCommHandler.requestDetachOther(agentID);
                            finish();
                        }
                    });
                    builder.setNegativeButton(R.string.option_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }

            });
        } else {
            b.setVisibility(View.INVISIBLE);
        }

        // Create list item click listener for role list
        lv = (ListView)findViewById(R.id.listView1);
        lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Log.i(TAG,"Click on item "+position);
                switchToRoleAtIndex(position);
            }
        });

        // reloadList needs lv, which is assigned just above.
        reloadList();

        // theOne is set last, so refreshView reaches this instance only once lv exists.
        theOne = this;

    }

    @Override
    public void onDestroy() {
        Log.i(TAG,"onDestroy");
        theOne = null;

        super.onDestroy();
    }

    /**
     * Picks the number to show: the extension when there is a client. Without a client, it uses
     * the extension when logged on and non-empty, or else the first entry of ncNumList. Example:
     * ncNumList "2001,2002" gives "2001".
     */
    void updateItems() {
        TextView phone = (TextView) findViewById(R.id.phoneNo);
        TextView title = (TextView) findViewById(R.id.title1);
        AgStateItem ai = AgStateItem.findByAgentID(agentID);
        String number = "";
        if (ai.client!=0) {
            number = ai.extension;
        } else {
            // Legacy for no agent client
            if (ai.logon>0 && ai.extension.length()>0) {
                number = ai.extension;
            } else {
                // Use non-client number if any
                String n = ai.ncNumList;
                if(n.length()>0) {
                    String nm[] = n.split(",");
                    number = nm[0];
                }
            }
        }

        if (ai.logon>0) {
            title.setText(MainActivity.mainContext.getString(R.string.CS_SelectRole) );
        } else {
            title.setText(MainActivity.mainContext.getString(R.string.CS_SelectRoleLogon) );
        }

        // With no number but some roles, the missing-number text is shown in place of a number.
        if (number.length()==0 & ai.targetSkills.size()>0) {
            number = MainActivity.mainContext.getString(R.string.AG_MissingNumber);
        }

        phone.setText(number );

    }

    /**
     * A role can be set only if the agent has a usable number. That means a client with an
     * extension, or no client plus either a non-empty extension while logged on or an ncNumList
     * longer than 3 characters. Example: "12" fails and "2001" passes.
     */
    void    switchToRoleAtIndex(int index) {
        AgStateItem ai = AgStateItem.findByAgentID(agentID);
        boolean numOK = ai.client>0 && ai.extension.length()>0;

        if (ai.client==0) {
            // No client, use extension if logged on, else the non console list
            if (ai.logon>0 && ai.extension.length()>0) {
                numOK = true;
            }
            if (ai.ncNumList.length()>3) {
                numOK = true;
            }
        }

        if (!numOK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(theOne);

            builder.setTitle(MainActivity.mainContext.getString(R.string.AG_MissingNumber));
            builder.setPositiveButton(R.string.option_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();

            return;
        }

        // Grab role key from target skills list
        String roleKey = "0";
        int i=0;


        // Counts entries in the map's iteration order, as reloadList does, so row i maps to the
        // i-th key while the map is unchanged.
        for (Map.Entry<String, String> entry : ai.targetSkills.entrySet()) {
            if (i==index) {
                roleKey = entry.getKey();
                break;
            }
            i++;
        }
        int  roleNo = 0;
        // A key that is not numeric leaves roleNo at 0.
        try {
            roleNo = Integer.parseInt(roleKey);
        } catch(Exception e) {}
        // Requests state 2 with the chosen role for this agent, then closes the screen.
        HostCommHandler.requestSetStateForAgent(ai.agentID, 2, roleNo, null);
        finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            MainActivity.clickFeedback();

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The checked row is the entry whose key equals curRole as a string, and only while logged on.
     * Otherwise it stays -1 and no row matches.
     */
    void reloadList() {
        AgStateItem ai = AgStateItem.findByAgentID(agentID);
        int			checkedItem = -1;
        theRoles = new String[ai.targetSkills.size()];

        // Grab role list from target map
        int i=0;
        for (Map.Entry<String, String> entry : ai.targetSkills.entrySet()) {
            String name = entry.getValue();
            String roleKey = entry.getKey();
            if (roleKey.equals(""+ai.curRole) && (ai.logon>0)) {
                checkedItem = i;
            }
            theRoles[i] = name;
            i++;
        }
        roleListAdapter = new AgRoleListAdapter(theRoles,checkedItem);
        lv.setAdapter(roleListAdapter);
        roleListAdapter.notifyDataSetChanged();
    }

    /**
     * Reloads both the role list and the number and title, if an instance is alive.
     */
    public static void refreshView() {
        if (theOne!=null) {
            theOne.reloadList();
            theOne.updateItems();
        }
    }

}
