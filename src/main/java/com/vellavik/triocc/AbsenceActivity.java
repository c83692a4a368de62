/*
 * Lets the user either set an absence or clear the current one, and hands the choice back to the
 * caller as a "state" string extra with RESULT_OK. onCreate picks one of two layouts from
 * UserStatus.absenceState. With an active absence it only offers clearing it. Otherwise it builds
 * up to twelve code buttons, date and time pickers and a target time. The target date and time
 * live in static fields shared with the static picker fragments, which write back into them and
 * refresh the labels through theOne, the live instance. Button clicks, context-menu durations and
 * the pickers all feed those fields before Save formats them.
 */
package com.vellavik.triocc;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AbsenceActivity extends AppCompatActivity {

    /**
     * Id of the chosen AbsenceInfo. It stays -1 until a code button is clicked or long-clicked,
     * and Save writes it into offcause as it is.
     */
    private int absenceCode = -1;

    static final String TAG = "AbsenceActivity";

    static final int DATE_PICKER_ID = 1111;
    static final int TIME_PICKER_ID = 1112;

    private boolean is24h = true;

    private TextView dateText;
    private TextView timeText;

    /**
     * Target date and time, with a 1-based month. They are static so the picker fragments can read
     * and set them, and on the absence layout onCreate replaces these initial values through
     * setDaysMinutesFromNow.
     */
    static int day = 1;
    static int month = 11;
    static int year = 2015;
    static int hour = 8;
    static int minute = 0;

    /**
     * Current activity instance used by the fragments' callbacks. It is set in onCreate and
     * cleared in onDestroy, so a callback arriving after destruction only updates the static
     * fields.
     */
    static AbsenceActivity theOne = null;

    /**
     * Button views filled in order from AbsenceInfo.theCodes, so slot i shows code i.
     */
    static int[] theIds = new int[] {
        R.id.button00, R.id.button01, R.id.button02,
        R.id.button03, R.id.button04, R.id.button05,
        R.id.button06, R.id.button07, R.id.button08,
        R.id.button09, R.id.button10, R.id.button11
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        theOne = this;
        AbsenceState currentState = UserStatus.absenceState;
        // Any code of 0 or above counts as an active absence, so this layout only offers clearing
        // it.
        if (currentState != null  &&  currentState.absenceCode >= 0) {
            setContentView(R.layout.activity_no_absence);
            getSupportActionBar().setTitle(getString(R.string.AcAbsenceTitle));
            TextView cur = (TextView) findViewById(R.id.currentText);
            cur.setText(currentState.toDisplayFormat(AbsenceState.FORMAT_SHORT, AbsenceState.FORMAT_RELATIVE));
            Button saveButton = (Button) findViewById(R.id.saveButton);
            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // offcause=-1 on its own means no absence, and AbsenceState.parseStdFormat
                    // then skips date and time.
                    String newState = String.format("offcause=-1");
                    Intent data = new Intent();
                    data.putExtra("state", newState);
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
        } else {
            setContentView(R.layout.activity_absence);
            getSupportActionBar().setTitle(getString(R.string.AcSetAbsence));
            Button saveButton = (Button) findViewById(R.id.saveButton);
            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Example: code 3 on 2015-11-19 at 08:00 gives
                    // offcause=3;offdate=151119;offtime=0800, since the year keeps only its last
                    // two digits.
                    String newState = String.format("offcause=%d;offdate=%02d%02d%02d;offtime=%02d%02d",
                            absenceCode,
                            year % 100, month, day,
                            hour, minute);
                    Intent data = new Intent();
                    data.putExtra("state", newState);
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
            // The default target is an hour from now, pushed on to the next multiple of five
            // minutes.
            setDaysMinutesFromNow(0, 0, 60);

            dateText = (TextView) findViewById(R.id.dateText);
            Button dateButton = (Button) findViewById(R.id.dateButton);
            dateButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DialogFragment newFragment = new DatePickerFragment();
                    newFragment.show(getFragmentManager(), "datePicker");
                }
            });
            timeText = (TextView) findViewById(R.id.timeText);
            Button timeButton = (Button) findViewById(R.id.timeButton);
            timeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DialogFragment timeFragment = new TimePickerFragment();
                    timeFragment.show(getFragmentManager(), "timePicker");
                }
            });

            // Must run after setContentView, since it looks the buttons up in the absence layout.
            setButtons();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onDestroy () {
        Log.i(TAG, "onDestroy");
        theOne = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        TrioCCApp.setActive(true);
        SrvLog.i(TAG, "onResume ");
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up closes the screen without setting a result, so the caller gets RESULT_CANCELED.
            MainActivity.clickFeedback();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Click on a code button: the AbsenceInfo stored under the saveButton tag key selects the code
     * and may move the target. A nonzero hour or minute offset sets the target to now plus that
     * offset. If addDay is above zero, the target then becomes the next working day at toTime,
     * overriding the offset. A code with neither leaves the target unchanged.
     */
    View.OnClickListener doClick = new View.OnClickListener() {
        public void onClick(View v) {
            AbsenceInfo info = (AbsenceInfo) v.getTag(R.id.saveButton);
            Log.i(TAG, "Click on " + info.shortName);
            absenceCode = info.id;
            TextView cur = (TextView) findViewById(R.id.currentText);
            cur.setText(info.longName);
            if (info.addMinute != 0  ||  info.addHour != 0) {
                setDaysMinutesFromNow(0, 0, info.addHour*60 + info.addMinute);
            }
            if (info.addDay > 0) {
                setDaysMinutesFromNow(1, info.toTime, 0);
            }
            MainActivity.clickFeedback();
        }
    };

    /**
     * Selects the code like a click, but opens the duration context menu instead of applying the
     * code's own offset. Only buttons with no day offset and a nonzero time offset get this
     * listener.
     */
    View.OnLongClickListener doLongClick = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            AbsenceInfo info = (AbsenceInfo) v.getTag(R.id.saveButton);
            Log.i(TAG, "Long Click on " + info.shortName);
            absenceCode = info.id;
            TextView cur = (TextView) findViewById(R.id.currentText);
            cur.setText(info.longName);
            openContextMenu(v);
            return true;
        }
    };

    /**
     * Shows the target on the date and time buttons themselves, for example 2015-11-19 and 08:00.
     */
    private void updateTargetTime() {
        TextView dateButton = (TextView) findViewById(R.id.dateButton);
        dateButton.setText(String.format("%04d-%02d-%02d", year, month, day));
        TextView timeButton = (TextView) findViewById(R.id.timeButton);
        timeButton.setText(String.format("%02d:%02d", hour, minute));
    }


    //
    // Fill the absence buttons from the known absence codes
    //
    public void setButtons () {
        for (int i = 0; i < theIds.length; i++) {
            String name = String.format("Button%02d", i);
            Button button = (Button) findViewById(theIds[i]);
            if (button != null) {
                // Slots past the parsed code count are made invisible rather than removed, so they
                // keep their space in the layout.
                if (i >= AbsenceInfo.getCount()) {
                    button.setVisibility(View.INVISIBLE);
                } else {
                    AbsenceInfo info = AbsenceInfo.theCodes[i];
                    button.setText(info.shortName);
                    button.setVisibility(View.VISIBLE);
                    button.setTag(R.id.saveButton, info);
                    button.setOnClickListener(doClick);

                    // Day-based codes get no duration menu, since their time comes from toTime.
                    if (info.addDay == 0  &&  (info.addMinute != 0  ||  info.addHour != 0)) {
                        registerForContextMenu(button);
                        button.setOnLongClickListener(doLongClick);
                    }
                }
            }
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AbsenceInfo info = (AbsenceInfo) v.getTag(R.id.saveButton);
        Log.i(TAG, "onCreateContextMenu " + info.shortName);
        menu.setHeaderTitle(getString(R.string.AcSetDuration));
        // Item ids 0 to 4 index theMinutes in onContextItemSelected, so the two lists must stay in
        // the same order.
        menu.add(0, 0, 0, "0:30");
        menu.add(0, 1, 0, "0:45");
        menu.add(0, 2, 0, "1:00");
        menu.add(0, 3, 0, "1:30");
        menu.add(0, 4, 0, "2:00");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int num = item.getItemId();
        int[] theMinutes = new int[] {
                30, 45, 60, 90, 120
        };
        // Example: picking 1:30 gives item id 3, so the target becomes 90 minutes from now.
        setDaysMinutesFromNow(0, 0, theMinutes[num]);
        return true;
    }

    /**
     * Sets the static target either to a number of days ahead at time, given as HHMM, or, when
     * days is 0, to now plus minutes. In the minutes case the sum is pushed on to the next
     * multiple of five. At 10:07 with 60 it adds 63, giving 11:10; at 10:10 it adds 65, giving
     * 11:15.
     */
    void setDaysMinutesFromNow(int days, int time, int minutes) {
        Calendar c = new GregorianCalendar();
        c.setTime(new Date());
        if (days > 0) {
            // Skip the weekend: Friday and Saturday move on to Monday
            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                // days is replaced rather than added to, so a Friday call always lands on Monday
                // whatever count was passed.
                days = 3;
            } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                days = 2;
            }
            c.add(Calendar.DAY_OF_MONTH, days);
            // Example: a toTime of 830 gives 08:30.
            c.set(Calendar.HOUR_OF_DAY, time / 100);
            c.set(Calendar.MINUTE, time % 100);
            c.set(Calendar.SECOND, 0);
        } else {
            c.add(Calendar.MINUTE, minutes + (5 - c.get(Calendar.MINUTE) % 5));
        }

        year = c.get(Calendar.YEAR);
        // Calendar months are 0-based, while the static month is 1-based.
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        updateTargetTime();
    }

    //
    // Time picker
    //
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Opens on the current target, using the device's 12- or 24-hour setting.
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
            hour = hourOfDay;
            minute = minuteOfHour;
            if (theOne != null) {
                theOne.updateTargetTime();
            }
        }
    }

    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();

            // Start the picker at the currently selected target date
            return new DatePickerDialog(getActivity(), this, year, month - 1, day);
        }

        public void onDateSet(DatePicker view, int nyear, int nmonth, int nday) {
            // Store the chosen date
            year = nyear;
            // The picker's month is 0-based, so it is converted to the 1-based static month.
            month = nmonth + 1;
            day = nday;
            if (theOne != null) {
                theOne.updateTargetTime();
            }
        }
    }


}
