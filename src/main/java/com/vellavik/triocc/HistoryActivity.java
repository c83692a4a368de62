/*
 * Shows one earlier case, found by the visit number passed in the intent, and offers two actions:
 * a call or transfer to the case's phone number, and playback of the case's call recording.
 * Playback moves through the loadState values 0 (not on the device), 1 (download requested), 2
 * (ready) and 3 (playing), driven by onPlay, the player's completion listener and the static
 * gotFData callback. gotFData is static and receives downloaded data from outside the activity.
 * The views, output stream, byte count and player it touches are therefore static fields shared
 * with the current instance.
 */
package com.vellavik.triocc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class HistoryActivity extends AppCompatActivity {


    /**
     * Case record for the visit; when the lookup returns null, onCreate stops before any view is
     * filled or any listener is set.
     */
    CaseInfo theInfo;
    int  visit;
    /**
     * Number shown on screen, used as the dialog title and sent with the call request.
     */
    static String destNo = "";
    static Button  playButton;
    static TextView loadStateText;
    /**
     * Playback state: 0 not on the device, 1 download requested, 2 ready to play, 3 playing.
     */
    static int loadState;
    /**
     * Downloads are written under this name and are renamed to recFileName only when the end
     * marker arrives.
     */
    static  final  String tempFileName = "download.mp3";
    static final  String TAG ="HistoryActivity";
    /**
     * An empty name means no recording. A name without a dot is shown as recorded but gets no play
     * button.
     */
    static  String recFileName = "";
    static View caseInfo;
    static MediaPlayer mp;
    static FileOutputStream outputStream;
    /**
     * Count of decoded bytes written during the current download; gotFData uses it to tell a real
     * file from an empty reply.
     */
    static int fileSize;

    /**
     * Kept open while the player reads through its file descriptor; createPlayer closes the
     * previous stream before opening a new one.
     */
    static FileInputStream inputStream;
    /**
     * Context for the call dialog and the not-on-duty message; onDestroy clears it.
     */
    static Activity thisActivity;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.i(TAG, "onCreate");
        thisActivity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        Bundle extras = getIntent().getExtras();

        // getInt yields 0 when the extra is missing.
        visit = extras.getInt("visit");
        theInfo = CaseInfo.getCaseInfo(visit);
        if (theInfo == null)
            return;

        recFileName = extras.getString("recfile", "");

        caseInfo = findViewById(R.id.Alex_1);
        TextView descriptionTV = caseInfo.findViewById(R.id.eventDescription);
        descriptionTV.setText(theInfo.getServiceName().toUpperCase());

        TextView commentTV = caseInfo.findViewById(R.id.picComment);
        commentTV.setText(theInfo.timeStamp);


        Button nextButton = caseInfo.findViewById(R.id.NextButton);
        nextButton.setVisibility(View.INVISIBLE);


        TextView phoneNo = findViewById(R.id.phoneNo);
        // Callback and outgoing cases (classes cmb and out) dial the cmb field; every other class
        // dials the ano field.
        if ((theInfo.jobClass.equals("cmb")) ||(theInfo.jobClass.equals("out")))
            destNo =  theInfo.cmb;
       else
           destNo =  theInfo.ano;
        destNo = CaseInfo.stripASpace(destNo);
        phoneNo.setText( destNo);
        
        phoneNo.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] itemList;


                // Off duty: only the notice is shown and no dialog opens.
                if (!UserStatus.userInDuty()) {
                    MainActivity.showUserNotActive(thisActivity);

                    return;
                }


                // The menu depends on UserStatus.agState: 5 gives a single transfer item, 1 gives
                // a plain call and a recorded call, and any other value opens nothing.
                if (UserStatus.agState == 5) {
                    String transferItem = getString((R.string.MakeTransfer));
                    itemList = new String[] {transferItem};
                }
                else if (UserStatus.agState == 1) {
                    String dialItem = getString((R.string.MakeCall));
                    String dialItemRecord = dialItem + " " + getString(R.string.MakeCallRec);

                    itemList = new String[] {dialItem, dialItemRecord};
                }
                else
                    return;
                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                builder.setTitle( destNo);


                // The record option is tied to index 1, which only the two-item list from state 1
                // has. In state 5 the single transfer item is index 0, so no option is sent.
                builder.setItems( itemList, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int select) {
                        String mkCallOpt = "";
                        if (select == 1)
                            mkCallOpt = "record=1";
                        HostCommHandler.requestTransferCall(SearchFragment.adjustPhoneNumber(destNo), mkCallOpt);
                        // After the request, the screen returns to main and this activity closes,
                        // so the dialog acts only once.
                        MainActivity.backToMain();
                        HistoryActivity.this.finish();
                    }

                });
                builder.setNegativeButton( R.string.option_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Cancel

                    }
                });
                builder.show();

            }

        });

        loadStateText =  findViewById(R.id.loadState);
        loadStateText.setText("");

        playButton = findViewById(R.id.playButton);
        playButton.setOnClickListener( onPlay);

        // The recording name decides the screen: empty shows "not recorded", a name without a dot
        // shows "recorded" with no button, and a name with a dot gets the play button.
        if (recFileName.length() > 0) {
            if (recFileName.indexOf(".") >= 0) {
                File file = new File(MainActivity.getRecordingPath(recFileName));

                // If the file is already stored locally, playback starts at state 2; otherwise
                // state 0 makes the first press download it.
                if (file.exists()) {
                    loadState = 2;
                    loadStateText.setText(getString(R.string.PB_ReadyToPlay));
                    playButton.setText(getString(R.string.PB_Playback));
                }
                else {
                    loadState = 0;
                    loadStateText.setText(getString(R.string.PB_NotLoaded));
                }
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                loadStateText.setText(getString(R.string.PB_Recorded));
                playButton.setVisibility(View.INVISIBLE);

            }
        }
        else {
            loadStateText.setText(getString(R.string.PB_NotRecorded));
            playButton.setVisibility(View.INVISIBLE);
        }


        MainActivity.listAssets();

        // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which closes the
        // screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Stops and releases a player left in the static field by an earlier screen, so the next
        // play creates a new one.
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }



    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // The player is released here because it is static and would otherwise outlive this
        // screen.
        thisActivity = null;
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the bar shows only the up arrow.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh is consumed with no action on this screen.
        if (item.getItemId() == R.id.action_refresh) {
            return true;
        }
        else if(item.getItemId()== android.R.id.home)
        {
            MainActivity.clickFeedback();
            finish();
            return  true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * One button serves every state. State 1 has no branch, so presses during a download do
     * nothing until gotFData sets 0 or 2.
     */
    View.OnClickListener onPlay = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String   pathName;

            if (loadState == 0) {

                // The state is set before the request so that a second press cannot open the temp
                // file again.
                loadState = 1;

                pathName = MainActivity.getRecordingPath(tempFileName);

                try {
                    outputStream = new FileOutputStream(pathName);

                } catch (Exception e) { e.printStackTrace(); }

                loadStateText.setText(getString((R.string.PB_LoadingFile)));
                fileSize = 0;
                // The reply arrives in chunks through gotFData, which writes them to outputStream.
                HostCommHandler.requestLoadFile(recFileName);

            }
            else if (loadState == 2) {
                // A fresh createPlayer call and seekTo(0) make each press in state 2 play from the
                // start, including a press after a pause.
                createPlayer();
                if (mp != null) {
                    mp.seekTo(0);
                    mp.start();
                    loadStateText.setText(getString(R.string.PB_Playback));
                    playButton.setText(getString(R.string.PB_Pause));

                }
                // The state becomes 3 even if no player could be made.
                loadState = 3;
            }
            else if (loadState  == 3) {
                // Pausing returns to state 2, so the next press goes through createPlayer again.
                if (mp != null) {
                    mp.pause();

                    loadStateText.setText((getString(R.string.PB_ReadyToPlay)));
                    playButton.setText(getString(R.string.PB_Playback));
                }

                loadState = 2;
            }

        }
    };

    /**
     * Reuses the static player if one exists and otherwise makes a new one. It loads the local
     * recording through a file descriptor and prepares it synchronously, so onPlay can start it
     * straight after this returns. Exceptions are printed and not rethrown.
     */
    public void createPlayer() {
        String pathName = MainActivity.getRecordingPath(recFileName);

        if (mp == null) {

            if (Build.BRAND.toLowerCase().equals( "generic"))
                Log.i("playerActivity", "In emulator");


            mp = new MediaPlayer();
        }
        try {
            Log.i("playerActivity", "Will play " + pathName);

            FileDescriptor fd = null;

            try {
                if (inputStream != null)
                    inputStream.close();
                inputStream =  new FileInputStream( pathName);
            } catch (Exception e) { e.printStackTrace(); }

            try {

                fd = inputStream.getFD();
            } catch (Exception e) { e.printStackTrace(); }

            mp.setDataSource(fd);
            // At the end of playback the screen returns to state 2 with the play label, matching a
            // manual pause.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    loadState = 2;
                    loadStateText.setText(getString(R.string.PB_ReadyToPlay));
                    playButton.setText(getString(R.string.PB_Playback));
                }
            });
            mp.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return;


    }

    /**
     * Each call carries either an eof tag or a base64 chunk in the D tag. Chunks are decoded and
     * appended to the temp file. At eof the file is closed and renamed to the recording name, and
     * the outcome is judged by fileSize. Strings come from MainActivity.mainContext because this
     * static method has no activity.
     */
    public static void  gotFData(String data)
    {
        if (xtag.intOrDefault(data, "eof", 0) > 0) {
            Log.i("PlayerActivity", "Got EOF");
            playButton.setEnabled(true);
            playButton.setVisibility(View.VISIBLE);

            try {
                outputStream.close();

                File file = new File(MainActivity.getRecordingPath(tempFileName));

                if (!file.renameTo(new File(MainActivity.getRecordingPath(recFileName))))
                    Log.i(TAG, "File rename failed for " + MainActivity.getRecordingPath(recFileName));
                else
                    Log.i(TAG, "Downloaded file renamed to  " + MainActivity.getRecordingPath(recFileName));


            } catch (Exception e) { e.printStackTrace(); }

            // Zero bytes received counts as a failed load: the state goes back to 0 so the next
            // press fetches again, and the renamed file is deleted so onCreate will not treat it
            // as ready.
            if (fileSize > 0) {
                loadStateText.setText(MainActivity.mainContext.getResources().getString(R.string.PB_ReadyToPlay));
                playButton.setText(MainActivity.mainContext.getResources().getString(R.string.PB_Start));
                loadState = 2;
            }
            else {
                playButton.setText(MainActivity.mainContext.getResources().getString(R.string.PB_FetchFile));
                loadState = 0;
                playButton.setVisibility(View.VISIBLE);
                loadStateText.setText(MainActivity.mainContext.getResources().getString(R.string.PB_LoadFailed));

                File file =  new File(MainActivity.getRecordingPath(recFileName));
                file.delete();
            }
            return;
        }


        byte[] decodedBytes = null;
        String dataString = xtag.stringOrDefault(data, "D", "");

        try {
            // Base64 packs 3 bytes into 4 characters; for example, an 8-character chunk decodes to
            // 6 bytes and adds 6 to fileSize.
            decodedBytes = Base64.decode(dataString, Base64.DEFAULT);


            outputStream.write(decodedBytes);

            fileSize += decodedBytes.length;


        }
        catch (Exception e)
        { e.printStackTrace(); }

        return;
    }
    @Override
    public void onResume() {
        TrioCCApp.setActive(true);

        SrvLog.i(TAG, "onResume ");
        super.onResume();

    }
}
