/*
 * Keeps one TCP session to the configured host and trades semicolon-separated key=value command
 * lines with it, each tagged by an fc field. A background AsyncTask loop connects while a
 * persistent connection is wanted, hands every received line to handleMessage on the UI thread,
 * and reconnects after a cool-off when the socket ends. handleMessage sends each fc to handlers
 * here or in other classes, and outgoing commands pass through SendDataToNetwork to a separate
 * writer thread. doMaintain drives the attach state machine in attachState and, once attached,
 * sends at most one pending request per call from a set of flags. After SYSCONNECT the host may
 * switch the session to block-encrypted frames through bfStuff, and static entry points work on
 * the single instance theOne created by InitComm.
 */
package com.vellavik.triocc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class HostCommHandler
{
	private static final String TAG = "HostCommHandler";

	public Handler					handler = null;
	public NetworkTask				networktask;
	/**
	 * Holds one ATTST_* value. The socket loop resets it to ATTST_DOWN whenever a session ends,
	 * and so do the takedown paths, which makes doMaintain start the attach sequence again.
	 */
	public int						attachState = ATTST_DOWN;
	/**
	 * Set to 1 once a socket connects and not reset in this class, so after the first connection
	 * hostOnline alone gates the work in doMaintain.
	 */
	private int						tunnelState = 0;
	private int						commState = 0;
	private int						tcnt = 0;
	private int						agInfoTimer = 0;
	/**
	 * One-shot flag set on a successful ATTACH; the next GETAGINFO carries callinfo=1 and clears
	 * it.
	 */
	private boolean					wantCallInfo = false;

	static HostCommHandler			theOne = null;
	/**
	 * rc of the last connectFailed call, reported by getConnectError and cleared when the
	 * persistent connection is switched back on.
	 */
	private int						lastConnectError = 0;
	/**
	 * These request flags are set from many places but only doMaintain consumes them, one per call
	 * and only once attachState is ATTST_UP.
	 */
	private boolean					askForAbsence = false;
	private boolean					askForActiveQueues = false;
	private boolean					changeUserCaps = false;
	private boolean					rCCLookup = false;
	private boolean					rSetAgState = false;
	/**
	 * Inputs to sendSetAgState; it resets both to -1 after use, and -1 means the field is left out
	 * of the request.
	 */
	private int						wantedRole = 0;
	private int						wantedSQState = 0;

	private BroadcastReceiver mPowerKeyReceiver = null;

	/**
	 * Makes the next doMaintain pass send GETAGINFO; set by maintainConnection,
	 * requestQuickUpdate, requestAbsence and a successful SETAGSTATE.
	 */
	static boolean					askForInfo = false;
	/**
	 * Seconds since the epoch. restartIfStuck reads the receive time and maintainConnection reads
	 * both times, with 0 meaning none recorded.
	 */
	static long						lastAgInfoReceive = 0;
	static long						lastAgInfoSend = 0;
	static boolean					checkAgInfoTimeout = false;
	static boolean					appActiveSeen = false;
	static String					makeCallDest = "";
	static String					makeCallClass = "";
	static BFStuff					bfStuff = new BFStuff();
	static Boolean supportsCrypto = true;
	/**
	 * 0 means plain CRLF-terminated lines; any other value means encrypted length-prefixed frames
	 * in both directions. The socket loop resets it to 0 at the end of every session.
	 */
	static int						cryptoMode = 0;
	/**
	 * True after a successful ATTACH. connectFailed only retries while it is true and clears it on
	 * any failure it does not retry.
	 */
	static Boolean					loginConfirmed = false;
	/**
	 * Consecutive retryable failures counted by connectFailed; any AGSTATE, AGINFO or successful
	 * SETAGSTATE reply resets it.
	 */
	static int						connectRetries = 0;
	/**
	 * Time of the last sign of foreground use, in seconds. doMaintain compares it with
	 * BACKGROUND_CONNECT_LIMIT while the app is inactive, and 0 disables that check.
	 */
	static long						lastActiveData = 0;
	public static Boolean			detachByUser = false;
	public static boolean			persistantConnection = false;
	public static int				events = 0;
	/**
	 * Number of connected doMaintain passes to skip before the attach sequence moves on; each pass
	 * takes one off.
	 */
	public static int				postConnectHold = 0;
	/**
	 * True only while a socket session is open. The socket loop's finally block and TakeDown set
	 * it false, which stops doMaintain and sendAppActive from sending.
	 */
	public static boolean			hostOnline = false;
	/**
	 * "S" or "D", set by the last requestLoadFile or requestLoadDoc call, tells handleFData which
	 * screen gets FDATA replies. Only the latest request type is remembered.
	 */
	static String					fDataType = "";

	/**
	 * Upper bound on an encrypted frame payload and on the supplementary service list; cmdBuf adds
	 * two bytes for the frame length prefix.
	 */
	static final int				MAX_CMD_SIZE = 2000;
	/**
	 * Seconds the app may stay inactive without new activity before doMaintain takes the
	 * connection down.
	 */
	static final int				BACKGROUND_CONNECT_LIMIT = 60;

	/**
	 * The numeric order matters: getConnectState and hasConnected compare against these values, so
	 * any new state must keep the attach steps in ascending order.
	 */
	public static final int			ATTST_DOWN = 0;
	public static final int			ATTST_SEND_SYSC = 1;
	public static final int			ATTST_SYSC_OK = 2;
	public static final int			ATTST_SEND_GETCCLIST = 3;
	public static final int			ATTST_SEND_GETCCUSER = 4;
	public static final int			ATTST_GETCCUSER_OK = 5;
	public static final int			ATTST_SEND_ATT = 6;
	public static final int			ATTST_UP = 7;
	public static final int			ATTST_COMMTEST = 8;

	/**
	 * Returns 1 when it creates the instance and 0 if one already exists. The constructor
	 * registers a receiver on MainActivity.mainContext, so that context must be set first. Setting
	 * appActiveSeen lets the network loop connect once a persistent connection is also requested.
	 */
	public static int InitComm()
	{
		if ( theOne != null )
			return 0;

		theOne = new HostCommHandler();
		appActiveSeen = true;
		return 1;
	}

	/**
	 * The no-argument Handler binds to the calling thread's Looper, so this must run on a Looper
	 * thread such as the UI thread; every UI update and connectFailed call from the network task
	 * is posted there.
	 */
	public HostCommHandler()
	{
		handler = new Handler();
		commState = 0;

		// Start network operations
		networktask = new NetworkTask();
		// The task loops without end and only opens a socket while persistantConnection and
		// appActiveSeen are set and the app is not flagged as long in background.
		networktask.execute();

		registBroadcastReceiver();

		Log.i(TAG, "Started network");
	}

	/**
	 * register broadcasts that could affect the services
	 */
	private void registBroadcastReceiver() {
		final String SCREEN_ON = Intent.ACTION_SCREEN_ON;
		final String SCREEN_OFF = Intent.ACTION_SCREEN_OFF;
		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

		//add actions you wish to listen for
		filter.addAction(SCREEN_ON);
		filter.addAction(SCREEN_OFF);

		// set receiver
		mPowerKeyReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
		        SrvLog.i(TAG, "Screen event: " + action + " Network: " + getNetworkClass(MainActivity.mainContext));

		        //for both events
				if (action.equals(SCREEN_OFF) || action.equals(SCREEN_ON)) {
					events++;
				}
				//for screen turned off
				if (action.equals(SCREEN_OFF)) {
					TrioCCApp.setActive(false);
				}
			}
		};
		// register receiver
		MainActivity.mainContext.registerReceiver(mPowerKeyReceiver, filter);
	}

	/**
	 * Android throws IllegalArgumentException when the receiver was never registered; only in that
	 * case is the reference dropped.
	 */
	private void unregisterReceiver() {
		//unregister the receiver before destroyed
		try {
			MainActivity.mainContext.unregisterReceiver(mPowerKeyReceiver);
		} catch (IllegalArgumentException e) {
			mPowerKeyReceiver = null;
		}
	}

    /**
     * Produces a short label for logs. Null context gives "??", no connected network gives "-",
     * Wi-Fi gives "WIFI", and other non-mobile types or unknown subtypes give "?". Mobile subtypes
     * map to "2G", "3G" or "4G"; for example, a mobile network reporting NETWORK_TYPE_LTE returns
     * "4G".
     */
    public static String getNetworkClass(Context context) {
        if(context == null)
            return "??";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if(info==null || !info.isConnected())
            return "-"; //not connected
        if(info.getType() == ConnectivityManager.TYPE_WIFI)
            return "WIFI";
        else
        {
	        if(info.getType() != ConnectivityManager.TYPE_MOBILE)
	            return "?";
        }
        switch(info.getSubtype())
        {
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_IDEN:    return "2G";
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_UMTS:
        case TelephonyManager.NETWORK_TYPE_EHRPD:   return "3G";
        case TelephonyManager.NETWORK_TYPE_LTE:     return "4G";
        default:                                    return "?";
        }
    }


	/**
	 * Does nothing before InitComm. Switching off closes the current session with the normal
	 * cool-off and marks the attach state down. Switching on clears the last error and any running
	 * cool-off so the loop reconnects at once, and clears detachByUser so a later DETACH reply is
	 * treated as host-initiated.
	 */
	public static void setPersistantConnection(boolean doActivate)
	{
		if ( theOne == null )
			return;
		if ( doActivate )
			UserSettings.syncFromSettings();	// before the flag: the network loop reads the settings once it is set
		persistantConnection = doActivate;
		SrvLog.i(TAG, "Persistant connection now " + persistantConnection);
		if ( doActivate == false )
		{
			theOne.networktask.TakeDown(false);
			theOne.attachState = ATTST_DOWN;
		}
		else
		{
			theOne.lastConnectError = 0;
			theOne.networktask.clearCooloff();
			detachByUser = false;
		}
		UserStatus.updateAll();
	}

	/**
	 * Flags a GETAGINFO only when agent info has been neither received nor requested for more than
	 * 20 seconds. For example, with the last receive 25 s ago and the last send 21 s ago the flag
	 * is set, but with a send 10 s ago it is not. doMaintain then runs once.
	 */
	public static void maintainConnection()
	{
		if ( theOne == null )
			return;

		long curTime = System.currentTimeMillis()/1000;
		// Did we require some info? then ask when we do not get it from the queue
		 // Ask only when the internal quiries did not do it within 20 sec. ago
		if ( curTime - lastAgInfoReceive > 20 && curTime - lastAgInfoSend > 20 )
			askForInfo = true;
		theOne.doMaintain();
	}

	/**
	 * True from ATTST_SEND_GETCCLIST upward, ATTST_COMMTEST included. theOne must already exist.
	 */
	static boolean hasConnected()
	{
		if ( theOne.attachState == ATTST_DOWN )
			return false;
		if (theOne.attachState == ATTST_SEND_SYSC)
			return false;
		if (theOne.attachState == ATTST_SYSC_OK)
			return false;
		return true;
	}

	/**
	 * Only asks for fresh agent info when fully attached and online, that is when getConnectState
	 * returns 3.
	 */
	public static void requestQuickUpdate()
	{
		int state = getConnectState();
		if ( state >= 3 )
		{
			askForInfo = true;
		}
	}

	public static void requestTaskState( int state )
	{
		// QQ01;fc=TASKSTATE;id=<agent id>;vid=<visit no>;state=<state>
		String	req;
		// Sent right away without a null check on theOne, so InitComm must have run. If no socket
		// exists yet, SendDataToNetwork drops the command and shows a toast.
		req = "AQQ00;fc=TASKSTATE;id=" + UserStatus.agentID + ";vid=" + UserStatus.currentVisit + ";state=" + state;
		theOne.networktask.SendDataToNetwork(req);
	}

	public static void requestHangup()
	{
		String	req;
		req = "AQQ00;fc=HANGUPCALL;id=" + UserStatus.agentID + ";vid=" + UserStatus.currentVisit;
		theOne.networktask.SendDataToNetwork(req);
	}

	/**
	 * Only records the wish. doMaintain sends it once attached, once no higher-priority flag is
	 * pending and once agentID is non-zero.
	 */
	public static void requestSetAgState(int wantedState, int wantedRole)
	{
		if ( theOne == null )
			return;
		theOne.wantedSQState = wantedState;
		theOne.wantedRole = wantedRole;
		theOne.rSetAgState = true;
	}

	public static void requestActiveQueues()
	{
		if ( theOne == null )
			return;
		theOne.askForActiveQueues = true;
	}

	/**
	 * Builds a comma list of service ids. For services 4, 7 and 9 it sends sids=4,7,9, and a count
	 * of 0 sends an empty sids=.
	 */
	public static void requestSetSupServices()
	{
		String cmd;
		int		count = UserStatus.supServiceCount;
		String sidList = "";

		for ( int i = 0; i < count; i++ )
		{
			int s = UserStatus.getSupService(i);
			if ( i > 0 )
				sidList += ",";
			sidList += s;
			// The check runs after appending, so the list stops after the item that crossed
			// MAX_CMD_SIZE characters.
			if (sidList.length() > MAX_CMD_SIZE)	// put a safty stopp here
				break;
		}
		cmd = "AQQ00;fc=SETSUPSERVICES;id=" + UserStatus.agentID +
				";sids=" + sidList;
		theOne.networktask.SendDataToNetwork(cmd);
	}

	/**
	 * absQuery is appended as-is after a semicolon, so it must already be in key=value form.
	 * askForInfo makes the next maintenance pass refresh agent info.
	 */
	public static void requestAbsence(String absQuery)
	{
		String	req;
		req = "AQQ00;fc=SETABSENCE;id=" + UserStatus.agentID +
				";agnum=" + UserStatus.agNumExt + ";" +
				absQuery;
		askForInfo = true;
		theOne.networktask.SendDataToNetwork(req);
	}

	public static void requestCDLookup(String field, String contentRule, String optSource)
	{
		String	req;
		if ( theOne == null )
			return;
		req = "AQQ00;fc=CDLOOKUP;id=" + UserStatus.agentID + ";field=" + field + ";pattern=" + contentRule;
		// optSource must not be null; an empty string leaves out the altsource field.
		if ( optSource.length() > 0 )
			req += ";altsource=" + optSource;
		theOne.networktask.SendDataToNetwork(req);
	}

	/**
	 * phone selects the request: "T" lists tasks, "L" fetches the last 20 case log entries, and
	 * "A" fetches up to 500 agents, filtered by the selected group when one is set. Any other
	 * value sends a name lookup for lookupFor and does not send phone itself.
	 */
	public static void requestLookup(String phone, String lookupFor)
	{
		String	req;

		if ( theOne == null )
			return;
		if ( phone == "T" )
			theOne.networktask.SendDataToNetwork("AQQ00;fc=LISTTASKS;id=" + UserStatus.agentID + ";cap=" + UserStatus.getJobCapabilities());
		else if ( phone == "L" )
			theOne.networktask.SendDataToNetwork("AQQ00;fc=GETCASELOG;id=" + UserStatus.agentID + ";maxcount=20");
		else if ( phone == "A" )
		{
			req = "AQQ00;fc=GETAGDATA;id=" + UserStatus.agentID + ";maxcount=500";
			String s = UserSettings.getSelectedGroupString();
			if ( s.length() > 0 )
				req += ";cat=" + s;
			theOne.networktask.SendDataToNetwork(req);
		}
		else
		{
			req = "AQQ00;fc=CDLOOKUP;id=" + UserStatus.agentID + ";name=" + lookupFor;
			theOne.networktask.SendDataToNetwork(req);
		}
	}

	/**
	 * A positive vid books that visit and remembers it; zero or negative books with vid=* and
	 * stores -1 as the last booked visit.
	 */
	public static void requestBookCall(int vid)
	{
		if ( theOne == null )
			return;
		if ( vid > 0 )
		{
			theOne.networktask.SendDataToNetwork("AQQ00;fc=BOOKCALL;id=" + UserStatus.agentID + ";vid=" + vid);
			UserStatus.lastBookedVisit = vid;
		}
		else
		{
			theOne.networktask.SendDataToNetwork("AQQ00;fc=BOOKCALL;id=" + UserStatus.agentID + ";vid=*");
			UserStatus.lastBookedVisit = -1;
		}
	}

	public static void requestStartRecord()
	{
		if ( theOne == null )
			return;
		// QQ00;fc=STARTRECORD;id=<agent id>
		theOne.networktask.SendDataToNetwork("AQQ00;fc=STARTRECORD;id=" + UserStatus.agentID);
	}

	public static void requestStopRecord(boolean doSave)
	{
		if ( theOne == null )
			return;
		// QQ00;fc=STOPRECORD;id=<agent id>;save=0/1
		String req = "AQQ00;fc=STOPRECORD;id=" + UserStatus.agentID + ";save=";
		if ( doSave )
			req += "1";
		else
			req += "0";
		theOne.networktask.SendDataToNetwork(req);
	}

	public static void requestUserRole( int wantedRole )
	{
		if ( theOne == null )
			return;
		// Resends the current logon and ready state from UserStatus so that only the role changes.
		theOne.networktask.SendDataToNetwork("AQQ00;fc=SETAGSTATE;id=" + UserStatus.agentID + ";currole=" + wantedRole + ";logon=" + UserStatus.logonState + ";ready=" + UserStatus.readyState);
	}

	public static void requestUserServState( int logOn, int ready )
	{
		if ( theOne == null )
			return;
		theOne.networktask.SendDataToNetwork("AQQ00;fc=SETAGSTATE;id=" + UserStatus.agentID + ";logon=" + logOn + ";ready=" + ready );
	}

	public static void requestUserPQState( int pqOpen )
	{
		if ( theOne == null )
			return;
		theOne.networktask.SendDataToNetwork("AQQ00;fc=SETAGSTATE;id=" + UserStatus.agentID + ";pqopen=" + pqOpen);
	}

	public static void requestSuperState( int wantedSuper )
	{
		if ( theOne == null )
			return;
		theOne.networktask.SendDataToNetwork("AQQ00;fc=SETAGSTATE;id=" + UserStatus.agentID + ";super=" + wantedSuper );
	}

	public static void requestGetStaffing( int wantedqid, int useType )
	{
		if ( theOne == null )
			return;
		String staffType = "available";
		// useType 1 asks for current staffing; any other value asks for available staffing.
		if ( useType == 1 )
			staffType = "current";
		theOne.networktask.SendDataToNetwork("AQQ00;fc=GETSTAFFING;id=" + UserStatus.agentID + ";sid=" + wantedqid + ";type=" + staffType);
	}

	public static void requestGetOtherAgInfo( int wantedAgent )
	{
		if ( theOne == null )
			return;
		theOne.networktask.SendDataToNetwork("AQQ00;fc=GETAGINFO;cap=" + UserStatus.getJobCapabilities() + ";id=" + wantedAgent + ";fromag=" + UserStatus.agentID + ";ncnum=1");
	}

	public static void requestDetachOther( int wantedAgent )
	{
		if ( theOne == null )
			return;
		theOne.networktask.SendDataToNetwork("AQQ00;fc=DETACH;id=" + wantedAgent + ";fromag=" + UserStatus.agentID);
	}

	public static void requestGetSkillsForAgent( int wantedAgent, int wantedQ )
	{
		if ( theOne == null )
			return;
		theOne.networktask.SendDataToNetwork("AQQ00;fc=GETSKILLS;sid=" + wantedQ + ";id=" + wantedAgent + ";exact=1");
	}

	/**
	 * logonState 0, 1 and 2 map to logged off, logged on not ready, and logged on ready; other
	 * values send no logon fields. For target 42, state 2, role 3 and an empty extension the
	 * command is AQQ00;fc=SETAGSTATE;id=<own id>;targetid=42;logon=1;ready=1;currole=3. A negative
	 * role or a null or empty extension is left out.
	 */
	public static void requestSetStateForAgent(  int wantedAgent, int logonState, int wantedRole, String agExt  )
	{
		String	req;
		if ( theOne == null )
			return;
		req = "id=" + UserStatus.agentID +
				";targetid=" + wantedAgent;
		if ( logonState == 0 )
			req += ";logon=0;ready=0";
		if ( logonState == 1 )
				req += ";logon=1;ready=0";
		if ( logonState == 2 )
				req += ";logon=1;ready=1";
		if ( agExt != null && agExt.length() > 0 )
			req += ";ext=" + agExt;
		if ( wantedRole >= 0 )
			req += ";currole=" + wantedRole;
		req = "AQQ00;fc=SETAGSTATE;" + req;
		theOne.networktask.SendDataToNetwork(req);
	}
	public static void requestSetQState( int wantedQueue, int wantedOpState, int wantedSch )
	{
		if ( theOne == null )
			return;
		theOne.networktask.SendDataToNetwork("AQQ00;fc=SETQSTATE;id=" + UserStatus.agentID + ";sid=" + wantedQueue + ";op=" + wantedOpState + ";sch=" + wantedSch);
	}

	public static void requestHoldoff( int holdOff )
	{
		if ( theOne == null )
			return;
		theOne.networktask.SendDataToNetwork("AQQ00;fc=HOLDOFF;id=" + UserStatus.agentID + ";hold=" + holdOff);
	}

	public static void requestGetTagList( int sid )
	{
		if ( theOne == null )
			return;
		theOne.networktask.SendDataToNetwork("AQQ00;fc=GETTAGLIST;id=" + UserStatus.agentID + ";sid=" + sid);
	}

	public static void requestCallInfo( int vid )
	{
		if ( theOne == null )
			return;
		theOne.networktask.SendDataToNetwork("AQQ00;fc=CALLINFO;vid=" + vid);
	}

	public static void requestGetCaseTags( int jobNo )
	{
		if ( theOne == null )
			return;
		theOne.networktask.SendDataToNetwork("AQQ00;fc=GETCASETAGS;id=" + UserStatus.agentID + ";jobno=" + jobNo);
	}

	public static void requestCustParams( String custProp )
	{
		if ( theOne == null )
			return;
		theOne.networktask.SendDataToNetwork("AQQ00;fc=CUSTPARAM;id=" + UserStatus.agentID + ";" + custProp);
	}

	public static void requestQHistMob( int sid, int forToday )
	{
		if ( theOne == null )
			return;
		theOne.networktask.SendDataToNetwork("AQQ00;fc=QHISTMOB;id=" + UserStatus.agentID + ";sid=" + sid + ";par=" + forToday);
	}

	/**
	 * detachByUser is set before the DETACH goes out so that handleDetach treats the reply as a
	 * user detach and not as a failure. Before the session passes SYSCONNECT there is nothing to
	 * detach, so the persistent connection is simply switched off.
	 */
	public static void requestDetach()
	{
		if ( theOne == null )
			return;

		detachByUser = true;

		if ( hasConnected() == true )
		{
			// This will cause a detach reply and handleDetach will do the job
			theOne.networktask.SendDataToNetwork("AQQ00;fc=DETACH;id=" + UserStatus.agentID);
		}
		else
		{
			setPersistantConnection(false);
			MainActivity.updateHeader();
		}
	}

	public static void requestTransferCall( String phone, String funcDef )
	{
		String req;
		// Calls for me unless agState is 5, or agState is 11 with the current class "task"; in
		// those cases the current call is transferred. Destination and class are kept for
		// handleCallForMe, which builds the case record from them.
		if ( UserStatus.agState != 5 && !(UserStatus.agState == 11 && UserStatus.currentClass.equals("task")) )
		{
			HostCommHandler.setStatus("Ringer upp " + phone);
			// Call for me
			makeCallDest = phone;
			makeCallClass = "out";
			SrvLog.i(TAG, "Starting call to " + phone);
			req = "AQQ00;fc=CALLFORME;id=" + UserStatus.agentID + ";dest=" + phone;
			if ( funcDef != null && funcDef.length() > 0 )
				req += ";" + funcDef;
			theOne.networktask.SendDataToNetwork(req);
			UserStatus.otherExt = CaseInfo.stripASpace(phone);
		}
		else
		{
			// Transfer call
			HostCommHandler.setStatus("Kopplar till " + phone);
			SrvLog.i(TAG, "Transfer call to " + phone);
			req = "AQQ00;fc=TRANSFERCALL;id=" + UserStatus.agentID + ";dest=" + phone;
			if ( funcDef != null && funcDef.length() > 0 )
				req += ";" + funcDef;
			theOne.networktask.SendDataToNetwork(req);
		}
	}

	/**
	 * fDataType is set before the request so that the matching FDATA reply goes to
	 * HistoryActivity. A later requestLoadDoc would redirect replies still pending.
	 */
	public static void requestLoadFile( String fname )
	{
		fDataType = "S";
		theOne.networktask.SendDataToNetwork("AQQ00;fc=GETAUDIOFILE;id=" + UserStatus.agentID + ";recfile=" + fname);
	}

	public static void requestLoadDoc( String fname )
	{
		fDataType = "D";
		theOne.networktask.SendDataToNetwork("AQQ00;fc=GETDOCFILE;id=" + UserStatus.agentID + ";docfile=" + fname);
	}

	public static void sendLogData( String logIDCode )
	{
		String req = "AQQ00;fc=LOGDATA;id=" + UserStatus.agentID + ";" + logIDCode;
		theOne.networktask.SendDataToNetwork(req);
	}

	public static void sendSetUserCap()
	{
		if ( theOne == null )
			return;
		theOne.networktask.SendDataToNetwork("AQQ00;fc=SETAGSTATE;id=" + UserStatus.agentID + ";cap=" + UserStatus.getJobCapabilities() );
	}

	/**
	 * Sent only while online and attached. An active report also refreshes lastActiveData, so the
	 * background limit in doMaintain counts from this moment.
	 */
	public static void sendAppActive( boolean isActive )
	{
		if ( theOne == null )
			return;
		if ( !hostOnline )
			return;
		if ( theOne.attachState != ATTST_UP )
			return;
		if ( isActive == true )
			lastActiveData = System.currentTimeMillis()/1000;
		theOne.networktask.SendDataToNetwork("AQQ00;fc=APPACTIVE;id=" + UserStatus.agentID + ";active=" + (isActive?"1":"0") );
	}

	/**
	 * 0 with no instance or while offline, 1 while connected but before a good SYSCONNECT reply, 2
	 * from ATTST_SYSC_OK up to a pending ATTACH (ATTST_COMMTEST also gives 2), and 3 when
	 * ATTST_UP.
	 */
	public static int getConnectState()
	{
		if ( theOne == null )
			return 0;
		if ( !hostOnline )
			return 0;
		if ( theOne.attachState == ATTST_UP )
			return 3;
		if ( theOne.attachState >= ATTST_SYSC_OK )
			return 2;
		return 1;
	}

	public static int getConnectError()
	{
		if ( theOne == null )
			return 0;
		return theOne.lastConnectError;
	}

	/**
	 * Runs on the UI thread for every received line. The fc tag is upper-cased, and a missing tag
	 * becomes "NONE", which matches no branch. Each branch is a separate test, but an fc value can
	 * match only one of them. While the app is active, every message refreshes lastActiveData.
	 */
	public void handleMessage(String cmdLine)
	{
		// Handle received command
		String fc = xtag.stringOrDefault(cmdLine, "fc", "NONE").toUpperCase();

		if ( TrioCCApp.getActive() )
			lastActiveData = System.currentTimeMillis()/1000;
		if ( fc.equals("GETCCUSER") == true )
			handleGetCCUser(cmdLine);
		if ( fc.equals("GETCCLIST") == true )
			handleGetCCList(cmdLine);
		if ( fc.equals("GETSUPSERVICES") == true )
			UserStatus.setSupServices(cmdLine);
		if ( fc.equals("SYSCONNECT") == true )
			handleSysConnect(cmdLine);
		if ( fc.equals("ATTACH") == true )
			handleAttach(cmdLine);
		if ( fc.equals("DETACH") == true )
			handleDetach(cmdLine);
		if ( fc.equals("AGENTGROUPS") == true )
			UserSettings.handleAgentGroups(cmdLine);
		if ( fc.equals("DISCONNECTED") == true )
		{
			// A DISCONNECTED notice is followed by a fresh GETAGINFO so the local agent state
			// catches up.
			ActivityFragment.handleDisconnected(cmdLine, MainActivity.mainContext);
			sendGetAgInfo();
		}
		if ( fc.equals("SETAGSTATE") == true )
			handleSetAgState(cmdLine);
		if ( fc.equals("AGSTATE") == true )
		{
			resetConnectRetryCount();
			UserStatus.unpackAgInfo(cmdLine);
		}
		// A non-zero fromag marks information about another agent, which goes to AgStateItem and
		// leaves this user's state alone. Either kind counts as received info for restartIfStuck
		// and maintainConnection.
		if ( fc.equals("GETAGINFO") == true || fc.equals("AGINFO") == true )
		{
			resetConnectRetryCount();
			lastAgInfoReceive = System.currentTimeMillis()/1000;
			checkAgInfoTimeout = false;
			int otherAg = xtag.intOrDefault(cmdLine, "fromag", 0);
			if ( otherAg > 0 )
			{
				AgStateItem.handleGetOtherAgInfo(cmdLine);
			}
			else
			{
				UserStatus.unpackAgInfo(cmdLine);
				UserStatus.extractRedirInfo(cmdLine);
				Log.i(TAG, "acnt " + UserStatus.staffReady + "("+UserStatus.staffLoggedOn+")");
				MainActivity.updateHeader();
			}
		}
		// This completes a chain started by ATTACH: askForAbsence sends GETABSENCECODES, and its
		// reply leads to GETSUPSERVICES for users allowed to supervise.
		if ( fc.equals("GETABSENCECODES") == true )
		{
			AbsenceInfo.handleAbsenceCode(cmdLine);
			if ( UserStatus.superAllowed == true )
				sendGetSupServices();
		}
		if ( fc.equals("TASKINFO") == true )
			QueueListActivity.handleTaskInfo(cmdLine);
		if ( fc.equals("CASEINFO") == true )
			HistoryFragment.handleTaskInfo(cmdLine);
		if ( fc.equals("LOOKUPITEM") == true )
			SearchFragment.handleSearchInfo(cmdLine);
		if ( fc.equals("AGDATA") == true )
			AgentFragment.handleAgentInfo(cmdLine);
		if ( fc.equals("TAKECALL") == true )
		{
			handleTakeCall(cmdLine);
		}
		if ( fc.equals("FDATA") == true )
			handleFData(cmdLine);
		if ( fc.equals("CALLFORME") == true )
			handleCallForMe(cmdLine);
		if ( fc.equals("QINFOMOB") == true )
			QueueStateItem.handleQInfoMob(cmdLine);
		if ( fc.equals("QSTMOB") == true )
			QueueStateItem.handleQStMob(cmdLine);
		if ( fc.equals("GETSTAFFING") == true )
			AgStateItem.handleGetStaffing(cmdLine);
		if ( fc.equals("GETSKILLS") == true )
			AgStateItem.handleGetSkills(cmdLine);
		if ( fc.equals("GETTAGLIST") == true )
			CaseLabelSet.handleGetTagList(cmdLine);
		if ( fc.equals("CASETAG") == true )
			CaseLabelSet.handleCaseLabel(cmdLine);
		if ( fc.equals("QHISTMOB") == true )
			QueueDetailsActivity.handleQHistMob(cmdLine);
		if ( fc.equals("CALLINFO") == true )
			CaseInfo.updateItem(cmdLine);
		// A hangup reply is answered with a GETAGINFO so the state after the call shows.
		if ( fc.equals("HANGUPCALL") == true )
			sendGetAgInfo();
		if ( fc.equals("CONNFAILED") == true )
			ActivityFragment.handleConnFailed(cmdLine, MainActivity.mainContext);
		if ( fc.equals("CALLPROGRESS") == true )
			ActivityFragment.handleCallProgress(cmdLine, MainActivity.mainContext);
	}

	/**
	 * The status text only goes to the log; the header and user status are refreshed from shared
	 * state.
	 */
	public static void setStatus(String statDesc)
	{
		SrvLog.i(TAG, "Status " + statDesc);
		MainActivity.updateHeader();
		UserStatus.updateAll();
	}

	
	// Send request functions
	
	public void sendSysConnect()
	{
		String req;

		req = "ATQ00;fc=SYSCONNECT;id=" + UserSettings.systemID;
		if ( supportsCrypto )
		{
			req += ";codetypes=plain,code01";
		}
		networktask.SendDataToNetwork(req);
	}

	public void sendGetCCList()
	{
		String req;
		// Carries the password; the send log masks it through anonymize.
		req = "AQQ00;fc=GETCCLIST;user=" + UserSettings.getUserName() + ";pwd=" + UserSettings.password;
		networktask.SendDataToNetwork(req);
	}

	public void sendGetCCUser()
	{
		String req;
		req = "AQQ00;fc=GETCCUSER;ccname=" + UserSettings.ccName + ";user=" + UserSettings.getUserName() + ";pwd=" + UserSettings.password;
		networktask.SendDataToNetwork(req);
	}

	public void sendGetAbsCodes()
	{
		String req;
		req = "AQQ00;fc=GETABSENCECODES;format=1";
		networktask.SendDataToNetwork(req);
	}

	public void sendGetSupServices()
	{
		String req;

		req = "AQQ00;fc=GETSUPSERVICES;id=" + UserStatus.agentID;
		networktask.SendDataToNetwork(req);
	}

	/**
	 * Adds the attach reference once ATTACH has provided one, and the one-shot callinfo flag.
	 * Recording the send time and arming checkAgInfoTimeout keeps maintainConnection from asking
	 * again within 20 seconds.
	 */
	public void sendGetAgInfo()
	{
		String req;

		req = "AQQ00;fc=GETAGINFO;ccname=" + UserSettings.ccName + ";cap=" + UserStatus.getJobCapabilities() + ";user=" + UserSettings.getUserName();

		if ( UserStatus.attachRef.length() > 0 )
			req += ";cref=" + UserStatus.attachRef;
		if ( wantCallInfo )
		{
			req += ";callinfo=1";
			wantCallInfo = false;
		}
		networktask.SendDataToNetwork(req);
		checkAgInfoTimeout = true;
		lastAgInfoSend = System.currentTimeMillis()/1000;
	}

	public void sendAttach()
	{
		String req;

		String progVer = VersionInfo.getProgVersion();

		String	phoneNo = UserSettings.userPhone;
		// Is it a complete phone number?
		if ( phoneNo.length() > 2 )
			if ( phoneNo.substring(0, 1).equals("+") == false )
				if ( phoneNo.contains("/as1") == false )
					// No. What we should do here is to lookup the phone number in the agent table and fetch the object type.
					// In worst case we try with Autologin as person corresponding to type n. So I am using the extension number suffix 1
					phoneNo += "/as1";

		req = "AQQ00;fc=ATTACH;id=" + UserStatus.agentID +
				";ccname=" + UserSettings.ccName +
				";ext=" + phoneNo +
				";os=And-" + Build.VERSION.RELEASE + ";ver=TrioCC-" + progVer +
				";cap=" + UserStatus.getJobCapabilities() +
				";connsupp=1" +	// This app supports connection feedback
				";cmbmode=1";
		if ( UserStatus.pushToken != null )
			req += ";apntoken=" + UserStatus.pushToken;
		// forceOnce applies to a single ATTACH and is cleared once used.
		if ( UserStatus.forceOnce == true )
		{
			req += ";force=1";
			UserStatus.forceOnce = false;
		}
		// A raw user name starting with "*" requests a particular push sound.
		if ( UserSettings.getRawUserName().indexOf("*") == 0 )
			req += ";psnd=PushThird.mp3";
		networktask.SendDataToNetwork(req);
	}

	/**
	 * wantedSQState 0, 1 and 2 map to the same logon and ready pairs as requestSetStateForAgent;
	 * other values leave them out. Both wanted values are reset to -1 so a repeat send changes
	 * nothing.
	 */
	private void sendSetAgState()
	{
		String req;
		req = "AQQ00;fc=SETAGSTATE;id=" + UserStatus.agentID;
		if ( wantedSQState == 0 )
			req += ";logon=0;ready=0";
		if ( wantedSQState == 1 )
			req += ";logon=1;ready=0";
		if ( wantedSQState == 2 )
			req += ";logon=1;ready=1";
		if ( wantedRole != -1 )
			req += ";currole=" + wantedRole;
		wantedSQState = -1;
		wantedRole = -1;
		networktask.SendDataToNetwork(req);
	}

	private void sendActiveQueues()
	{
		String req;

		req = "AQQ00;fc=ACTIVEQUEUES;laststat=" + UserStatus.lastStaticUpdate + ";" + QueueStateItem.buildAQItems();
		networktask.SendDataToNetwork(req);
	}

	public static void setLoginConfirmed( Boolean val )
	{
		Log.i(TAG, "setLoginConfirmed " + val);
		loginConfirmed = val;
	}
	public static void resetConnectRetryCount()
	{
		connectRetries = 0;
	}
	/**
	 * Retries only after a confirmed login. Codes 1081, 1082 and 1090 are retried while the
	 * pre-incremented count stays below 10, so nine in a row retry and the tenth stops; 2063
	 * always retries. A retry leaves the persistent connection on, so the loop reconnects after
	 * its cool-off. Otherwise the error is shown, loginConfirmed is cleared and the persistent
	 * connection is switched off. Example: confirmed login, rc 1081, connectRetries 9 becomes 10,
	 * which is not below 10, so the error is shown and the connection stops.
	 */
	public void connectFailed(int rc, String msg, int userinfo)
	{
		lastConnectError = rc;
		boolean retryConnect = false;
		if ( loginConfirmed )
		{
			if ( rc == 1081 || rc == 1082 || rc == 1090 )
			{
				if ( ++connectRetries < 10 )
				{
					SrvLog.i(TAG, "Will retry connection after failure with code " + rc);
					retryConnect = true;
				}
				else
					retryConnect = false;
			}
			if ( rc == 2063 )
				retryConnect = true;
		}
		if ( retryConnect == false )
		{
			MainActivity.setErrorMessageWithCode(rc, msg, userinfo);
			loginConfirmed = false;
		}
		if ( loginConfirmed == false )
			setPersistantConnection(false);
		MainActivity.updateHeader();
		UserStatus.updateAll();
	}

	/**
	 * On rc 0 the session moves to ATTST_SYSC_OK, and doMaintain runs at once to send the next
	 * step without waiting for a periodic pass.
	 */
	public void handleSysConnect(String cmdLine)
	{
		int rc = xtag.intOrDefault(cmdLine, "rc", 0);
		if ( rc == 0 )
		{
			attachState = ATTST_SYSC_OK;
			QueueListActivity.cancelDocumentLoad();
			Log.i(TAG, "SYSCONNECT OK");
			// When the host picks code01, the key value from the s field has every "l" removed and
			// is parsed as an int, with 0 used if parsing fails. From then on cryptoMode makes
			// both send and receive use the framed format.
			if ( xtag.stringOrDefault(cmdLine, "usecode", "").equals("code01") )
			{
				Log.i(TAG, "handleSysConnect: Switching to crypto mode");
				String ctmp = xtag.stringOrDefault(cmdLine, "s", "");
				int skey = 0;
				if ( ctmp.length() > 0 )
				{
					ctmp = ctmp.replace("l", "");
					try
					{
						skey = Integer.parseInt(ctmp);
					}
					catch (Exception ex)
					{
						skey = 0; // Not this time
					}
				}
				bfStuff.startSession(skey);
				cryptoMode = 1;
			}
			doMaintain();
			RoleInfo.dropAll();
		}
		else
		{
			Log.i(TAG, "SYSCONNECT failed. Code " + rc);
			connectFailed(rc, cmdLine, 0);
		}
	}

	public void handleGetCCList(String cmdLine)
	{
		int rc = xtag.intOrDefault(cmdLine, "rc", 0);
		if ( rc == 0 )
			Log.i(TAG, "GETCCLIST OK");
		else
		{
			Log.i(TAG, "GETCCLIST failed. Code " + rc);
			connectFailed(rc, cmdLine, 0);
		}
	}

	/**
	 * Stores the agent id and category the rest of the session depends on, then calls doMaintain
	 * so ATTACH goes out right away. If no push token exists yet, the state stays at
	 * ATTST_GETCCUSER_OK until a later pass finds one.
	 */
	public void handleGetCCUser(String cmdLine)
	{
		int rc = xtag.intOrDefault(cmdLine, "rc", 0);
		if ( rc == 0 )
		{
			Log.i(TAG, "GETCCUSER OK");
			UserStatus.agentID = xtag.intOrDefault(cmdLine, "agid", 0);
			UserStatus.userCategory = xtag.stringOrDefault(cmdLine, "cat", "");
			attachState = ATTST_GETCCUSER_OK;
			doMaintain();
		}
		else
		{
			Log.i(TAG, "GETCCUSER failed. Code " + rc);
			connectFailed(rc, cmdLine, 0);
		}
	}

	/**
	 * A SETAGSTATE reply for this agent, meaning one without fromag, is unpacked and followed by
	 * an agent info refresh. Replies about other agents only refresh the header.
	 */
	public void handleSetAgState(String cmdLine)
	{
		int rc = xtag.intOrDefault(cmdLine, "rc", 0);
		if ( rc == 0 )
		{
			resetConnectRetryCount();
			MainActivity.updateHeader();
			int otherAg = xtag.intOrDefault(cmdLine, "fromag", 0);
			if ( otherAg == 0 )
			{
				UserStatus.unpackAgInfo(cmdLine);
				askForInfo = true;
			}
		}
		else
		{
			Log.i(TAG, "SETAGSTATE failed. Code " + rc);
			connectFailed(rc, cmdLine, 0);
		}

	}

	/**
	 * A good ATTACH confirms the login, stores the attach reference and the host-minus-local clock
	 * difference in seconds, reads the feature flags, and marks the session ATTST_UP. It then
	 * queues follow-up requests through flags because those need the socket up and doMaintain.
	 */
	public void handleAttach(String cmdLine)
	{
		int rc = xtag.intOrDefault(cmdLine, "rc", 0);
		if ( rc == 0 )
		{
			setLoginConfirmed(true);
			UserStatus.attachRef = xtag.stringOrDefault(cmdLine, "cref", "");
			long qpTime = xtag.longOrDefault(cmdLine, "qptime", 0);
			long nowTime = System.currentTimeMillis()/1000;
			UserStatus.qpDiffTime = qpTime - nowTime;
			Log.i(TAG, "QP qpr = " + qpTime + " nomw = " + nowTime +
					" difftime = " + UserStatus.qpDiffTime);
			UserStatus.hasRecording = xtag.intOrDefault(cmdLine, "rec", 0) != 0;
			UserStatus.superAllowed = xtag.intOrDefault(cmdLine, "admin", 0) != 0;
			attachState = ATTST_UP;
			wantCallInfo = true;
			sendGetAgInfo();
			askForAbsence = true;	// The command requires active socket
			// Capabilities are read before and after appFuncs is replaced; if they differ,
			// doMaintain sends a SETAGSTATE with the new cap value.
			int	origCaps = UserStatus.getJobCapabilities();
			UserStatus.appFuncs = xtag.stringOrDefault(cmdLine, "appfuncs", "");
			UserStatus.altBrowseInfo = xtag.stringOrDefault(cmdLine, "altbrowse", "");
			int newCaps = UserStatus.getJobCapabilities();
			if ( UserStatus.appFuncs.indexOf("S") >= 0 )
				askForActiveQueues = true;
			if ( newCaps != origCaps )
				changeUserCaps = true;
			UserStatus.localPolicyHref = xtag.stringOrDefault(cmdLine, "privacyurl", "");
			doMaintain();
			UserStatus.mapKey = xtag.stringOrDefault(cmdLine, "mapkey", "");
			if ( UserStatus.mapKey.length() < 4 )
				UserStatus.mapKey = "";
		}
		else
		{
			Log.i(TAG, "ATTACH failed. Code " + rc);
			// Attach failures pass userinfo 1 to the error display, unlike the other connect
			// steps, which pass 0.
			connectFailed(rc, cmdLine, 1);
		}
		MainActivity.updateHeader();
		UserStatus.updateAll();
	}

	/**
	 * A detach the user asked for ends the persistent connection and resets the personal queue
	 * state. Any other DETACH is handled as a failure whose reason field acts as the rc, so the
	 * retry rules in connectFailed apply.
	 */
	public void handleDetach(String cmdLine)
	{
		if ( detachByUser )
		{
			setPersistantConnection(false);
			UserStatus.setPQState(0);
			MainActivity.updateHeader();
			UserStatus.updateAll();
		}
		else
		{
			int rc = xtag.intOrDefault(cmdLine, "reason", 0);
			connectFailed(rc, cmdLine, 0);
		}
	}

	public void handleCallForMe(String cmdLine)
	{
		long nowTime = System.currentTimeMillis()/1000;
		int rc = xtag.intOrDefault(cmdLine, "rc", 0);
		if ( rc == 0 )
		{
			UserStatus.currentVisit = xtag.intOrDefault(cmdLine, "vid", 0);
			CaseInfo ci = CaseInfo.getCaseInfo(UserStatus.currentVisit);
			// With no CaseInfo for the visit, the service id becomes agentID plus 1000000, so
			// agent 42 gets 1000042.
			int serviceId = UserStatus.agentID + 1000000;
			if ( ci != null )
			{
				serviceId = ci.serviceID;
			}
			UserStatus.currentCaseInfo = "fc=CALLFORME;vid=" + UserStatus.currentVisit + ";sid=" + serviceId + ";class=" + makeCallClass  + ";ano=" + makeCallDest
					+ ";atimeqp=" + (nowTime - UserStatus.qpDiffTime);
			CaseInfo.updateItem(UserStatus.currentCaseInfo);
		}
		sendGetAgInfo();	// To be updated for the new call
	}

	/**
	 * Stores the offered call as the current case; the cust field wins over ano when both are
	 * present. Every class other than "in" gets a TAKECALLACK accepting it.
	 */
	public void handleTakeCall(String cmdLine)
	{
		UserStatus.currentCaseInfo = cmdLine;
		UserStatus.currentVisit = xtag.intOrDefault(cmdLine, "vid", 0);
		UserStatus.currentServiceId = xtag.intOrDefault(cmdLine, "sid", 0);
		UserStatus.currentClass = xtag.stringOrDefault(cmdLine, "class", "").toLowerCase();
		UserStatus.currentANo = xtag.stringOrDefault(cmdLine, "cust", "");
		if ( UserStatus.currentANo.length() == 0 )
			UserStatus.currentANo = xtag.stringOrDefault(cmdLine, "ano", "");
		UserStatus.currentSubject = xtag.stringOrDefault(cmdLine, "subj", "");
		UserStatus.setTalkTimeStart(0);
		UserStatus.extractRedirInfo(cmdLine);
		CaseInfo.updateItem(cmdLine);
		UserStatus.updateAll();

		Log.i(TAG, "Send TAKECALLACK");
		if ( UserStatus.currentClass.equals("in") == false )
		{
			networktask.SendDataToNetwork("AQR00;fc=TAKECALLACK;rc=0;id=" + UserStatus.agentID + ";vid=" + UserStatus.currentVisit + ";accept=1");
		}
		ActivityFragment.handleTakeCall(cmdLine, MainActivity.mainContext);
	}

	public void handleFData(String cmdLine)
	{
		if ( fDataType.equals("S") )
			HistoryActivity.gotFData(cmdLine);
		else if ( fDataType.equals("D") )
			QueueListActivity.gotFData(cmdLine);
	}

	/**
	 * Forces a quick reconnect when agent info was received once but not for more than 40 seconds.
	 * Resetting lastAgInfoReceive to 0 makes it fire only once per gap, and TakeDown(true) skips
	 * the cool-off. theOne must exist.
	 */
	public static void restartIfStuck()
	{
		long curTime = System.currentTimeMillis()/1000;
		// No agent info for 40 seconds: force a reconnect
		if ( lastAgInfoReceive != 0 && curTime - lastAgInfoReceive > 40 )
		{
			lastAgInfoReceive = 0;
			postConnectHold = 0;
			theOne.networktask.TakeDown(true);
			theOne.attachState = ATTST_DOWN;
		}
	}

	/**
	 * While inactive, it stops once longTimeBackground is set and takes the connection down after
	 * more than 60 s without activity; for example, lastActiveData 1000 and now 1061 gives 61 and
	 * a takedown. While online it first counts down postConnectHold, then steps the attach
	 * sequence, and once up sends only the first pending flag in a fixed priority order, so other
	 * flags wait for later calls.
	 */
	public void doMaintain()
	{
		if ( UserStatus.actVisible )
			appActiveSeen = true;
		if ( !TrioCCApp.getActive() )
		{
			if ( TrioCCApp.longTimeBackground )
				return;
			long curTime = System.currentTimeMillis()/1000;
			// Too long in background without activity: take the connection down
			if ( lastActiveData != 0 && curTime - lastActiveData > BACKGROUND_CONNECT_LIMIT )
			{
				TrioCCApp.longTimeBackground = true;
				theOne.networktask.TakeDown(true);
				theOne.attachState = ATTST_DOWN;
				SrvLog.i(TAG, "Takedown after background limit");
				lastActiveData = 0;
				return;
			}
		}
		if ( hostOnline && tunnelState != 0 )
		{
			if ( postConnectHold > 0 )
				postConnectHold--;
			else if ( attachState < ATTST_UP )
			{
				// Step through the attach sequence
				if ( attachState == ATTST_DOWN )
				{
					attachState = ATTST_SEND_SYSC;
					UserStatus.currentRole = -1;
					sendSysConnect();
				}
				else if ( attachState == ATTST_SYSC_OK )
				{
					MainActivity.setErrorMessageWithCode(0, "", 0);
					if ( rCCLookup )
					{
						attachState = ATTST_SEND_GETCCLIST;
						rCCLookup = false;
						sendGetCCList();
					}
					else
					{
						attachState = ATTST_SEND_GETCCUSER;
						sendGetCCUser();
					}
				}
				else if ( attachState == ATTST_GETCCUSER_OK && UserStatus.pushToken != null )
				{
					attachState = ATTST_SEND_ATT;
					QueueStateItem.setUserCombo();
					sendAttach();
				}
				MainActivity.updateHeader();
				UserStatus.updateAll();
			}
			else if ( changeUserCaps )
			{
				sendSetUserCap();
				changeUserCaps = false;
			}
			else if ( askForInfo )
			{
				sendGetAgInfo();
				askForInfo = false;
			}
			else if ( askForActiveQueues )
			{
				sendActiveQueues();
				askForActiveQueues = false;
			}
			else if ( askForAbsence )
			{
				sendGetAbsCodes();
				askForAbsence = false;
			}
			else if ( rCCLookup )
			{
				attachState = ATTST_SEND_GETCCLIST;
				rCCLookup = false;
				sendGetCCList();
			}
			else if ( UserStatus.agentID != 0 && rSetAgState )
			{
				rSetAgState = false;
				sendSetAgState();
			}
			// Log files are sent on every online pass, and the log is closed on every call, online
			// or not.
			SrvLog.sendLogFiles();
		}
		SrvLog.close();
	}

	public void loggComm(String cmdLine)
	{
	}

	private class NetworkTask extends AsyncTask<Void, byte[], Boolean>
	{
		Socket nsocket;
		InputStream nis;
		OutputStream nos;
		/**
		 * Tail of a plain-mode chunk with no CRLF yet, joined with the next chunk.
		 */
		String	oldBuf = "";
		/**
		 * Remaining half-second cool-off steps; clearCooloff zeroes it from another thread to end
		 * a wait early.
		 */
		int		coolTimer = 0;
		SocketWriter    writer;
		/**
		 * Set by TakeDown(true) so the next reconnect skips the cool-off; cleared after each
		 * session.
		 */
		Boolean quickRestart = false;
		/**
		 * Payload length of the encrypted frame in progress, taken from its first decrypted block.
		 */
		int			realLen;
		byte []		chunkBuf = new byte[8];
		/**
		 * Decrypted frame: two length bytes, then the payload.
		 */
		byte []	    cmdBuf = new byte[MAX_CMD_SIZE+2];
		/**
		 * Bytes of the current encrypted frame received so far; reset at each new socket and after
		 * each complete frame.
		 */
		int			cmdCount = 0;

		@Override
		protected void onPreExecute() {
			Log.i("AsyncTask", "onPreExecute");

		}

		/**
		 * When have been successful, all cooldown is void
		 */
		void clearCooloff() {
			coolTimer = 0;
		}

		/**
		 * Called from the background thread, so the status update is posted to the UI handler.
		 */
		@SuppressWarnings("deprecation")
		void updateGUI(final String loopState)
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					HostCommHandler.setStatus(loopState);
				}
			});
		}

		/**
		 * Loops without end, polling every 100 ms. Each session connects with a 5 s timeout and
		 * reads until end of stream or an exception, for example when TakeDown closes the input.
		 * Every chunk is copied before publishing because the 4096-byte read buffer is reused at
		 * once.
		 */
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Start working thread
			writer = new SocketWriter();
			writer.start();

			byte[] buffer = new byte[4096];
			byte [] outBuf;
			String lastCause = "";
			int read;
			while ( true )
			{
				// All three conditions are checked only between sessions, so changing them does
				// not end an open session.
				if ( persistantConnection  && appActiveSeen && !TrioCCApp.longTimeBackground )
				{
					try
					{
						Log.i("AsyncTask", "doInBackground: Creating socket");
						InetSocketAddress sockaddr = new InetSocketAddress(UserSettings.hostName, UserSettings.hostPort);
						nsocket = new Socket();
						updateGUI( "Connecting" );
						nsocket.connect(sockaddr, 5000);
						if ( nsocket.isConnected() )
						{
							nis = nsocket.getInputStream();
							nos = nsocket.getOutputStream();
							cmdCount = 0;

							hostOnline = true;
							tunnelState = 1;

							updateGUI( "Reading" );
							Log.i("AsyncTask", "doInBackground: Socket created, streams assigned");
							Log.i("AsyncTask", "doInBackground: Waiting for inital data...");

							while ((read = nis.read(buffer, 0, 4096)) != -1)
							{
								outBuf = new byte[read];
								System.arraycopy(buffer, 0, outBuf, 0, read);
								publishProgress(outBuf);
							}
						}
						updateGUI( "Read interrupted" );
					}
					catch (ConnectException e)
					{
						Log.i("AsyncTask", "doInBackground: ConnectException A: " + e.toString());
						lastCause = "IOException Exception ConnectException A: " + e.toString();
						// Connection failed for some reason
						// This is the case if several other apps uses trios. When we run background we get refused in this way
						if ( e.toString().indexOf("ECONNREFUSED") > 0 )
						{
							handler.post( new Runnable()
							{
								@Override
								public void run()
								{
									HostCommHandler.this.connectFailed(1082, "rc=1082", 0);
								}
							});
						}
					}
					catch (IOException e)
					{
						Log.i("AsyncTask", "doInBackground: IOException A: " + e.toString());
						lastCause = "IOException Exception IOException A: " + e.toString();
						// Connection failed for some reason
						// This is the case if several other apps uses trios. When we run background we get refused in this way
						if ( e.getClass() == SocketTimeoutException.class )
						{
							handler.post( new Runnable()
							{
								@Override
								public void run()
								{
									HostCommHandler.this.connectFailed(1081, "rc=1081", 0);
								}
							});
						}

						if ( e.getClass() == UnknownHostException.class )
						{
							handler.post( new Runnable()
							{
								@Override
								public void run()
								{
									HostCommHandler.this.connectFailed(1081, "rc=1081", 0);
								}
							});
						}
					}
					catch (Exception e)
					{
						Log.i("AsyncTask", "doInBackground: Exception A" + e.toString());
						lastCause = "IOException Exception A";
					}
					finally
					{
						try
						{
							// Clearing cryptoMode here makes the next session start in plain mode,
							// as SYSCONNECT expects.
							hostOnline = false;
							cryptoMode = 0;
							if (nis != null) nis.close();
							if (nos != null) nos.close();
							nsocket.close();
						}
						catch (IOException e)
						{
							Log.i("AsyncTask", "doInBackground: IOException B");
							lastCause = "IOException B";
						}
						catch (Exception e)
						{
							Log.i("AsyncTask", "doInBackground: Exception B: " + e.toString());
							lastCause = "IOException B: " + e.toString();
						}
						Log.i("AsyncTask", "doInBackground: Finished");
					}
					// Marks the session down so doMaintain restarts the attach sequence after
					// reconnecting.
					theOne.attachState = ATTST_DOWN;	// Indicate that we should re-attach
					updateGUI( "Cooling off. PC = " + persistantConnection + ". Info: " + lastCause );
					if ( quickRestart == false )
					{
						// Eight steps of 500 ms give about four seconds before the next connect
						// attempt.
						coolTimer = 8;
						while ( coolTimer-- > 0 )
						{
							SystemClock.sleep(500);
						}
					}
					quickRestart = false;
				}
				SystemClock.sleep(100);
			}
		}

		/**
		 * Closing the input stream makes the blocked read in doInBackground fail, which ends the
		 * session and runs its cleanup. Nothing happens before any socket exists or while it is
		 * not connected. hostOnline is cleared at once so that doMaintain stops sending.
		 */
		public void TakeDown( Boolean mayRestart )
		{
			if ( nsocket == null )	// Not yet making connection
				return;
			if ( !nsocket.isConnected() )
				return;
			try
			{
				if ( mayRestart )
					quickRestart = true;
				nis.close();	// Closing the input stream will cause a shut down of this task
			}
			catch (IOException e)
			{
				Log.i("AsyncTask", "doInBackground: IOException C");
			}
			catch (Exception e)
			{
				Log.i("AsyncTask", "doInBackground: Exception C");
			}
			hostOnline = false;
		}

		/**
		 * Masks the text after the first "pwd=" up to the next semicolon:
		 * "fc=GETCCUSER;user=u;pwd=abc;x=1" becomes "fc=GETCCUSER;user=u;pwd=???;x=1", and a
		 * password at the end becomes "pwd=???". A string that starts with "pwd=" is returned
		 * unchanged.
		 */
		String anonymize(String s)
		{
			// Anonymize - The idea is to remove the password part of the command
			int	pwdPos = s.indexOf("pwd=");
			if (pwdPos > 0 )
			{
				pwdPos += 4;
				String afterPwd = s.substring(pwdPos);
				String rest = "";
				int scPos = afterPwd.indexOf(";");
				if ( scPos >= 0 )
					rest = afterPwd.substring(scPos);
				return s.substring(0, pwdPos) + "???" + rest;
			}
			return s;
		}

		/**
		 * Runs on the caller's thread and only builds the bytes; the blocking write happens on the
		 * writer thread. When there is no socket or writer, or the socket is closed, or an
		 * exception occurs, the command is logged, a toast is shown and the command is dropped
		 * without retry.
		 */
		public void SendDataToNetwork(String cmdLine)
		{
			if (nsocket == null )
			{
				SrvLog.i("AsyncTask", "SendDataToNetwork: Cannot send message. Socket not yet created");
				Toast.makeText(MainActivity.mainContext, "Send Fail Null", Toast.LENGTH_SHORT).show();
				return;
			}
			if (writer == null )
			{
				SrvLog.i("AsyncTask", "SendDataToNetwork: Cannot send message. Writer is null");
				Toast.makeText(MainActivity.mainContext, "Send Fail writer Null", Toast.LENGTH_SHORT).show();
				return;
			}
			try
			{
				String lfc = xtag.stringOrDefault(cmdLine, "fc", "");
				if (nsocket.isConnected())
				{

					if ( cryptoMode != 0 )
					{
						// In crypto mode LOGDATA is logged only to its first 40 characters, and
						// only GETCCUSER and GETCCLIST are masked.
						if ( lfc.equals("LOGDATA") )
							SrvLog.i("AsyncTask", "SendDataToNetwork: <" + cmdLine.substring(0, Math.min(40, cmdLine.length())) + "...>");
						else if ( lfc.equals("GETCCUSER") || lfc.equals("GETCCLIST") )
							SrvLog.i("AsyncTask", "SendDataToNetwork: <" + anonymize(cmdLine) + ">");
						else SrvLog.i("AsyncTask", "SendDataToNetwork: <" + cmdLine + ">");
						byte[] outBuf = bfStuff.encryptCBC(cmdLine);
						writer.sendBytes(outBuf);
					}
					else
					{
						SrvLog.i("AsyncTask", "SendDataToNetwork: <" + anonymize(cmdLine) + ">");
						// Plain mode ends each command with CRLF, the delimiter onProgressUpdate
						// splits on; getBytes uses the platform default charset.
						byte[] outBuf = (cmdLine + "\r\n").getBytes();
						writer.sendBytes(outBuf);
					}
				}
				else
				{
					SrvLog.i("AsyncTask", "SendDataToNetwork: Cannot send message. Socket is closed");
					Toast.makeText(MainActivity.mainContext, "Send Fail Socket closed", Toast.LENGTH_SHORT).show();
				}
			}
			catch (Exception e)
			{
				SrvLog.i("AsyncTask", "SendDataToNetwork: Message send failed. Caught an exception " + e.toString());
				Toast.makeText(MainActivity.mainContext, "Send Exception " + e.toString(), Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Runs on the UI thread after {@link #publishProgress} is invoked. The specified values are the values passed to {@link #publishProgress}.
		 *
		 * @param values The values indicating progress.
		 * @see #publishProgress
		 * @see #doInBackground
		 */

		@Override
		protected void onProgressUpdate(byte[]... values) {
			// Plain mode splits on CRLF and keeps the rest. For example, chunks
			// "fc=A;rc=0\r\nfc=B" then ";rc=1\r\n" dispatch "fc=A;rc=0", keep "fc=B", and then
			// dispatch "fc=B;rc=1". Encrypted mode collects 8-byte blocks, decrypts each into
			// cmdBuf, and dispatches once the bytes received reach the length plus 2.
			if (values.length > 0)
			{
				Log.i("AsyncTask", "onProgressUpdate: " + values[0].length + " bytes received.");
				if ( cryptoMode <= 0 )
				{
					String s = new String(values[0]);
					String allCmd = oldBuf + s;
					int endIdx;
					while ((endIdx = allCmd.indexOf("\r\n")) >= 0 )
					{
						String cmdLine = allCmd.substring(0, endIdx);
						String lfc = xtag.stringOrDefault(cmdLine, "fc", "");
						if ( lfc.equals("FDATA") )
							SrvLog.i("AsyncTask", "Got FDATA");
						else SrvLog.i("AsyncTask", "Got packet: <" + cmdLine + ">");
						loggComm(cmdLine);
						handleMessage(cmdLine);

						allCmd = allCmd.substring(endIdx+2, allCmd.length());
					}
					oldBuf = allCmd;
				}
				else
				{
					for( int i = 0; i < values[0].length; i++ )
					{
						byte b = values[0][i];
						boolean hasCmd = false;
						if ( cmdCount < 8 )
						{
							chunkBuf[cmdCount++] = b;
							if ( cmdCount == 8 )
							{
								// The first block holds the length of the command
								bfStuff.decryptCBCBlock(chunkBuf, cmdBuf, 0);
								// Big-endian length over the first two decrypted bytes. 0x01 and
								// 0x2C give 256 + 44 = 300. The high byte is signed, so values of
								// 0x80 and above come out negative and are rejected.
								realLen = ((int)(cmdBuf[0]))*256 + (cmdBuf[1]&0xFF);
								// A bad length ends the session, because the frame boundaries of
								// the rest of the stream can no longer be found.
								if ( realLen < 0 || realLen >= MAX_CMD_SIZE )
								{
									SrvLog.i("AsyncTask", "onProgressUpdate: Invalid packet length - closing down");
									TakeDown(false);
									cmdCount = 0;
									return;
								}

								// Only payloads of six bytes or fewer fit in the first block with
								// the length prefix.
								if ( cmdCount >= realLen+2 )
									hasCmd = true;
							}
						}
						else
						{
							int		bufIdx = cmdCount%8;
							chunkBuf[bufIdx] = b;
							cmdCount++;
							// The end is checked only at block boundaries: a 20-byte payload needs
							// 22 bytes, so it completes at 24, and the extra bytes of the last
							// block are ignored.
							if ( cmdCount%8 == 0 )
							{
								bfStuff.decryptCBCBlock(chunkBuf, cmdBuf, cmdCount-8);
								if ( cmdCount >= realLen+2 )
									hasCmd = true;	// Found end of command
							}
						}
						if ( hasCmd )
						{
							String cmdLine = new String(Arrays.copyOfRange(cmdBuf, 2, 2+realLen));
							String lfc = xtag.stringOrDefault(cmdLine, "fc", "");
							if ( lfc.equals("FDATA") )
								SrvLog.i("AsyncTask", "Got FDATA");
							else SrvLog.i("AsyncTask", "Got packet: <" + cmdLine + ">");
							loggComm(cmdLine);
							handleMessage(cmdLine);
							// Resetting the count makes the next byte start a new frame with its
							// length block.
							cmdCount = 0;
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			Log.i("AsyncTask", "Cancelled.");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result)
				Log.i("AsyncTask", "onPostExecute: Completed with an Error.");
			else
				Log.i("AsyncTask", "onPostExecute: Completed.");
		}

		/**
		 * Owns a Looper thread that writes queued buffers in order to the current session's output
		 * stream. Buffers are dropped when no stream exists, and write exceptions are ignored.
		 */
		private class SocketWriter extends Thread
		{
			public Handler mHandler;

			public void run() {
				Log.i(TAG, "SocketWriter started");
				// mHandler exists only after this thread has run this far, and sendBytes relies on
				// it.
				Looper.prepare(); //prepare looper for activity

				mHandler = new Handler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						Log.i(TAG, "SocketWriter got message");
						if (nos != null)
						{
							try
							{
								nos.write((byte[]) msg.obj);
							} catch (Exception ex) { }
						}
					}
				};

				Looper.loop();
			}

			/**
			 * Queues the buffer for the writer thread through a pooled Message, so callers never
			 * block on the socket.
			 */
			public void sendBytes( byte[] b )
			{
				Message m = Message.obtain();
				m.obj = b;
				mHandler.sendMessage(m);
			}
		}
	}
}
