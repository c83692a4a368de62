/*
 * Runs the app's main screen: a six-page pager chosen from a navigation drawer, under a custom
 * action bar that shows a title, a subtitle, an alarm indicator and a staffing count. onCreate
 * stores the activity, its application context, the pager, the drawer and the action bar views in
 * static fields, so other classes can call the static methods to switch pages, refresh the header,
 * ring the bell or show connection error dialogs. Those static methods depend on onCreate having
 * run first. Page choices flow from the drawer callback into lastPosition and then
 * selectActionTitles, which fills mTitle, mSubtitle and alertFlavour before updateActionTitles
 * pushes them into the views. A one-second timer keeps the host connection maintained on the UI
 * thread.
 */
package com.vellavik.triocc;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drawer selections arrive through the NavigationDrawerCallbacks interface in
 * onNavigationDrawerItemSelected, which is the single place that records lastPosition.
 */
public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
	private final static String TAG = "MainActivity";
	/**
	 * Set in onCreate and cleared in onDestroy; setErrorMessageWithCode returns early while it is
	 * null, because an AlertDialog needs an activity rather than the application context.
	 */
	static MainActivity mainThis;
	public static Context mainContext;
	static ActionBar mainActionBar;
	/**
	 * Static, so it outlives one activity instance; onCreate only creates and schedules it while
	 * it is still null.
	 */
	static Timer timer;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    static NavigationDrawerFragment mNavigationDrawerFragment;
	static ViewPager mViewPager;
	static TextView actionMainTitle;
	static TextView actionSubTitle;
	static TextView staffingView;
	static TextView alertCount;
	static ImageView operatorView;
	static View alertView;
	static View redAlert;
	static MyTimerTask myTimerTask;
	/**
	 * True only on page 0 while logged on (set in selectActionTitles); each drawer selection
	 * resets it to false.
	 */
	static Boolean showStaffing = Boolean.valueOf(false);
	/**
	 * 0 hides the alert area, 1 shows it without the red image (active alarms), and 2 shows the
	 * red image with the unconfirmed count; selectActionTitles recomputes it on every call.
	 */
	static int alertFlavour = 0;
	/**
	 * The page last chosen through the drawer, from 0 to 5; back handling and the action bar click
	 * listeners branch on it.
	 */
	static int lastPosition=0;
	/**
	 * Whole seconds since the epoch; 0 means no sound has played yet, and okToPlaySound treats
	 * that as allowed.
	 */
	static long lastSoundTime = 0;
	static String mTitle;
	static String mSubtitle;
	static String PACKAGE_NAME;

	/**
	 * Maps pager positions 0 to 5 to a new fragment for each page; getCount must match the switch,
	 * since any other position yields null.
	 */
	public class MainScreenPagerAdapter extends FragmentPagerAdapter {

		public MainScreenPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return new ActivityFragment();
			case 1:
				return new SearchFragment();
			case 2:
				return new AgentFragment();
			case 3:
				return new HistoryFragment();
			case 4:
				return new DutyFragment();
			case 5:
				return new SettingsFragment();
			}
			return null;
		}

		@Override
		public int getCount() {
			return 6;
		}

		/**
		 * The pages have no titles; the visible headings come from the custom action bar instead.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			return null;
		}
	}


	/**
	 * Order matters here: the static references are set before anything that uses them, settings
	 * are synced before autoConnect is read, and the action bar views exist before
	 * selectActionTitles writes to them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mainActionBar = getSupportActionBar();
		mainContext = getApplicationContext();
		mainThis = this;
		SrvLog.i(TAG, "onCreate: version "+VersionInfo.getProgVersion()); 
		setContentView(R.layout.activity_main);
		PACKAGE_NAME = getPackageName();

		mainActionBar.setDisplayShowTitleEnabled(true);
		
		// Runs before UserSettings.autoConnect is tested further down.
		UserSettings.syncFromSettings();
		FragmentManager fm = getFragmentManager();

		MainScreenPagerAdapter mainScreenPagerAdapter;
		mainScreenPagerAdapter = new MainScreenPagerAdapter(fm);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mainScreenPagerAdapter);
		mViewPager.setOffscreenPageLimit(6);  // Let's make all six pages "Ready" 

		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
		.findFragmentById(R.id.navigation_drawer);

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));

		// The built-in home icon and title are hidden so that the custom view inflated next
		// carries all header text.
		mainActionBar.setDisplayShowHomeEnabled(false);
		mainActionBar.setDisplayShowTitleEnabled(false);
		View mCustomView = LayoutInflater.from(this).inflate(R.layout.activity_action_bar, null);

		// Kept in static fields so the static header methods can reach them; updateActionTitles
		// uses a non-null actionMainTitle as its sign that these views are bound.
		actionMainTitle = (TextView) mCustomView.findViewById(R.id.main_title);
		actionSubTitle = (TextView) mCustomView.findViewById(R.id.subtitle);
		operatorView = (ImageView) mCustomView.findViewById(R.id.operator);
		staffingView = (TextView) mCustomView.findViewById(R.id.staffing);
		alertView = mCustomView.findViewById(R.id.alert_area);
		redAlert = mCustomView.findViewById(R.id.alert_image_2);
		alertCount = (TextView) mCustomView.findViewById(R.id.alert_count);

		mainActionBar.setCustomView(mCustomView);
		mainActionBar.setDisplayShowCustomEnabled(true);

		// Tapping the title or the subtitle does something only on page 2, the agent page.
		actionMainTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (lastPosition == 2) {
					AgentFragment.onActionClick();
				}
			}

		});

		actionSubTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (lastPosition == 2) {
					AgentFragment.onActionClick();
				}
			}
		});

		// On page 0, a tap on the alarm area asks the drawer to select page 2 and then forwards
		// the click to AgentFragment.
		alertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (lastPosition == 0) {
					gotoStatus();
					AgentFragment.onActionClick();
				}
			}
		});

		// Communication is initialised before a persistent connection is requested and before the
		// timer starts calling maintainConnection.
		HostCommHandler.InitComm();

		if (UserSettings.autoConnect)
			HostCommHandler.setPersistantConnection(true);

		// The first run comes after 1000 ms and then repeats every 1000 ms; the null check stops a
		// recreated activity from scheduling a second timer.
		if (timer == null) {
			timer = new Timer();
			myTimerTask = new MyTimerTask();

			timer.schedule(myTimerTask, 1000, 1000);
			SrvLog.i(TAG, "Starting timer");
		}

		selectActionTitles();

		// The token arrives asynchronously, and the callback hands it to UserStatus for the host
		// to use.
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				String firebaseToken = task.getResult();
				SrvLog.i(TAG, "Initial Token: " + firebaseToken);
				UserStatus.setPushToken(firebaseToken);
			}
		});

		// Push notifications show on Android 13 and later only once the user allows them.
		if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this,
				Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, 2);
	}	


	/**
	 * Timer callbacks run on the timer's own thread, so each tick posts maintainConnection to the
	 * UI thread, where the header views it may refresh live.
	 */
	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					HostCommHandler.maintainConnection();
				}
			});
		}
	}

	/**
	 * onDestroy leaves the static timer alone; after it, mainThis is null, so error dialogs are
	 * skipped until a new instance is created.
	 */
	@Override
	public void onDestroy() {
		SrvLog.i(TAG, "onDestroy");
		SrvLog.close();
		super.onDestroy();
		mainThis = null;
	}
	

	/**
	 * A relaunch that reaches the running activity always returns the pager to page 0.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i(TAG, "MainActivity got newintent: ");
		backToMain();
	}

	/**
	 * On page 5, back goes to the duty page (4), and on every other page it goes to page 0. On
	 * page 0 the default handling runs first, and backToMain then still reselects page 0.
	 */
	@Override
	public void onBackPressed() {
		// The default back handling closes the app, so it runs only on page 0; other pages move
		// the pager to a page.
		if (lastPosition == 0)
			super.onBackPressed();
		if (lastPosition == 5) { // Back from settings should go to Duty Page
			gotoDuty();
		} else backToMain();
	}

	/**
	 * Drawer callback: it records the page, jumps the pager there without animation, then rebuilds
	 * the header for that page; the null check lets a call made before the pager exists still
	 * update the titles.
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		showStaffing = false;
		Log.i(TAG, "Selected drawer " + position);
		lastPosition = position;
		if (mViewPager != null)
			mViewPager.setCurrentItem(position, false);
		selectActionTitles();
	}

	/**
	 * Builds the header for lastPosition. Example: on page 0, logged on (connect state 3), with 2
	 * unconfirmed alarms, the flavour becomes 2 and the count reads "2"; unconfirmed alarms take
	 * priority over merely active ones. Every other page leaves the flavour at 0, so the alert
	 * area is hidden.
	 */
	public static void selectActionTitles() {
		alertFlavour = 0;	
		switch (lastPosition) {
		case 0:
			if (HostCommHandler.getConnectState() == 3) { // Logged on
				mTitle = UserStatus.userName;
				mSubtitle = stateInfo();
				showStaffing = true;
				if (QueueStateItem.unConfirmedAlarms() > 0) {
					alertFlavour = 2;
				} else if (QueueStateItem.activeAlarms() > 0) {
					alertFlavour = 1;
				}
				updateHeader();
			} else {
				mTitle = stateInfo();
				mSubtitle = null;
			}
			break;

		case 1:
			mTitle = SearchFragment.getTitle();
			mSubtitle = null;
			break;

		case 2:
			mTitle = AgentFragment.getTitle();
			mSubtitle = AgentFragment.getSubtitle();
			break;

		case 3:
			mTitle = mainContext.getString(R.string.title_section_history);
			mSubtitle = null;			
			break;

		case 4:
			mTitle = mainContext.getString(R.string.title_section_duty);
			mSubtitle = stateInfo();
			break;

		case 5:
			mTitle = mainContext.getString(R.string.action_settings);
			mSubtitle = "Trio CC "+VersionInfo.getProgVersion();
			// indexOf == 0 means the raw user name starts with "*"; only then is the version code
			// appended to the subtitle.
			if (UserSettings.getRawUserName().indexOf("*") == 0) {
				mSubtitle = mSubtitle + VersionInfo.getVersionCode();
			}
			break;
		}
		
		setActionTitle(mTitle);
		setActionSubtitle(mSubtitle);
	}

	/**
	 * The navigation helpers select a drawer item by page index (0 main, 1 search, 4 duty, 2
	 * status) instead of moving the pager directly; they do nothing while the drawer fragment is
	 * unset.
	 */
	public static void backToMain() {
		if (mNavigationDrawerFragment != null)
			mNavigationDrawerFragment.selectItem(0);
	}

	public static void gotoSearch() {
		if (mNavigationDrawerFragment != null)
			mNavigationDrawerFragment.selectItem(1);
	}

	public static void gotoDuty() {
		if (mNavigationDrawerFragment != null)
			mNavigationDrawerFragment.selectItem(4);
	}

	public static void gotoStatus() {
		if (mNavigationDrawerFragment != null)
			mNavigationDrawerFragment.selectItem(2);
	}

	/**
	 * True only when page 0 is the recorded page and UserStatus reports the activity view as
	 * visible.
	 */
	public static boolean activityInFocus() {
		if ((lastPosition == 0) && UserStatus.actVisible) {
			return true;
		}
		return false;
	}

	/**
	 * While the drawer is closed, the stored title and subtitle are reapplied after the menu is
	 * inflated.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getMenuInflater().inflate(R.menu.global, menu);
			if (mainActionBar != null) {
				setActionTitle(mTitle);
				setActionSubtitle(mSubtitle);
			}
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * suggestForce starts from a non-zero subtype and is cleared by codes that forcing cannot
	 * help, such as a bad password (2007 or 2009) or no license (2036). The title defaults to
	 * EC_ConnFailed, and the detach codes 2034, 2035 and 2055 switch it to EC_Detached. A code not
	 * listed here gives an empty message under the default title. The log line comes before the
	 * early returns, so code 0 is logged too.
	 */
	public static void setErrorMessageWithCode(int errorCode, String errorData, int subtype) {
		boolean suggestForce = (subtype != 0);
		String alertTitle = mainContext.getString(R.string.EC_ConnFailed);
		String message = "";
		SrvLog.i(TAG, "setErrorMessageWithCode " + errorCode + ":" + subtype);

		if (errorCode == 0)
			return; // No error

		if (MainActivity.mainThis == null)
			return; // No activity available? Asynch issue..

		if (errorCode==2007 || errorCode==2009) {
			suggestForce = false;
			message = mainContext.getString(R.string.EC_BadUserPwd);
		}

		if (errorCode==2030) {
			// Commas in the other user's name become spaces before it is formatted into the
			// message; missing fields default to "".
			String otherName = xtag.stringOrDefault(errorData, "name", "").replace(",", " ");
			String ipAddress = xtag.stringOrDefault(errorData, "ip", "");			
			message = String.format(mainContext.getString(R.string.EC_ExtInUse),
					UserSettings.userPhone, otherName, ipAddress);			
		}

		if (errorCode==2031) {
			String otherCCid = xtag.stringOrDefault(errorData, "othercc", "");
			// With an othercc value such as "7" the extended message names that id; an empty value
			// falls back to the plain message.
			if (otherCCid.length() > 0)
				message = String.format(mainContext.getString(R.string.EC_AlreadyOnOtherCCEx), otherCCid);
			else
				message = mainContext.getString(R.string.EC_AlreadyOnOtherCC);
		}
		
		if (errorCode == 2032) {
			message = mainContext.getString(R.string.EC_AlreadyAttached);
		}

		// Disconnects
		if (errorCode==2034) {
			message = mainContext.getString(R.string.EC_DetachExt);
			alertTitle = mainContext.getString(R.string.EC_Detached);
		}

		if (errorCode == 2035) {
			message = mainContext.getString(R.string.EC_DetachedByAgent);
			alertTitle = mainContext.getString(R.string.EC_Detached);
		}

		if (errorCode == 2055) {
			message = mainContext.getString(R.string.EC_DetachCmd);
			alertTitle = mainContext.getString(R.string.EC_Detached);
		}

		if (errorCode == 2059) {
			message = mainContext.getString(R.string.EC_Detached);
		}

		if (errorCode == 2036) {
			message = mainContext.getString(R.string.EC_NoLicense);
			suggestForce = false;
		}
		
		if (errorCode == 2060) {
			message = mainContext.getString(R.string.EC_AuthFailed);
			suggestForce = false;
		}
		
		if (errorCode == 1090) {
			message = mainContext.getString(R.string.EC_UnknownSys);
		}

		if (errorCode == 1092) {
			message = mainContext.getString(R.string.EC_BadAppVersion);
			suggestForce = false;
		}

		if (errorCode == 2106) {
			message = mainContext.getString(R.string.EC_UndefCC);
			suggestForce = false;
		}

		if (errorCode == 2107) {
			message = mainContext.getString(R.string.EC_BackendDown);
		}
		
		if (errorCode == 1091) {
			message = mainContext.getString(R.string.EC_UnsuppEncryption);
		}
		
		if (errorCode == 1081) {
			message = String.format(mainContext.getString(R.string.EC_HostNotFound),
					UserSettings.hostName);
		}
		
		if (errorCode == 1082) {
			message = mainContext.getString(R.string.EC_ConnRefused);
		}
		
		if (errorCode == 9001) {
			message = String.format(mainContext.getString(R.string.EC_PhoneConnFailed),
					UserSettings.userPhone);			
		}
		
		// Built on mainThis rather than mainContext, because a dialog needs an activity window.
		AlertDialog.Builder alertDB = new AlertDialog.Builder(mainThis);
		alertDB.setTitle(alertTitle);
		alertDB.setMessage(message);
		
		if (suggestForce) {
            alertDB.setNegativeButton(mainContext.getString(R.string.option_cancel),
    	            new DialogInterface.OnClickListener() { 
    	                public void onClick(DialogInterface dialog, int which) { 
    	                	//Do nothing.
    	                } 
    	            }); 

    	        // Forcing sets UserStatus.forceOnce and requests a persistent connection, so the
    	        // next connection attempt goes ahead as a forced one.
    	        alertDB.setPositiveButton(mainContext.getString(R.string.option_force), 
    	            new DialogInterface.OnClickListener() { 
    	                public void onClick(DialogInterface dialog, int which) { 
    	                	UserStatus.forceOnce=true;
    	            		HostCommHandler.setPersistantConnection(true);
    	                } 
    	            }); 
			
		} else {  //Just push OK button
    	        alertDB.setPositiveButton(mainContext.getString(R.string.option_ok), 
            	            new DialogInterface.OnClickListener() { 
            	                public void onClick(DialogInterface dialog, int which) { 
            	                	//Do nothing.
            	                } 
            	            }); 	        
		}
		alertDB.show();
	}

	/**
	 * Connect states 0, 1 and 2 mean disconnected, connecting and authenticating; any other value
	 * is treated as logged on. Example: state 0 with error 1082 returns the EC_ConnFailed text
	 * followed by " - 1082", while error 2055 returns EC_Detached. Once logged on, logon and ready
	 * states choose between logged off, paused and ready, the last two prefixed with the role
	 * name.
	 */
	public static String stateInfo() {
		if (HostCommHandler.getConnectState() == 0) {
			int connErr = HostCommHandler.getConnectError();
			if (connErr != 0) { 			
				if (connErr==2055)
					return mainContext.getString(R.string.EC_Detached);
				return mainContext.getString(R.string.EC_ConnFailed) + " - " + connErr;
			}
			return mainContext.getString(R.string.AcCommDisc);
		} else
		if (HostCommHandler.getConnectState() == 1) {
				return mainContext.getString(R.string.AcCommConnecting);
		} else if (HostCommHandler.getConnectState() == 2) {
				return mainContext.getString(R.string.AcAuthenticating);
		} else {
			// Logged on
			if (UserStatus.logonState == 0) {
				return mainContext.getString(R.string.AcStateLogoff);
			}
			if (UserStatus.readyState == 0) {
				return RoleInfo.getCurrentRoleName() + " - "
				+ mainContext.getString(R.string.AcDutyPause);
			} else return RoleInfo.getCurrentRoleName() + " - " +
				mainContext.getString(R.string.AcDutyReady);
		}
	}
	
	/**
	 * Returns early until onCreate has bound the pager and the views. It checks the pager's
	 * current item rather than lastPosition. Staffing renders as ready count, then logged-on count
	 * in parentheses, e.g. 3 ready of 5 gives "3 (5)"; the duty page only refreshes its subtitle.
	 */
	public static void updateHeader() {  
		if (mViewPager == null) return;
		if (actionMainTitle == null) return;

		if  (mViewPager.getCurrentItem() == 0) { // Activity
			if (HostCommHandler.getConnectState() == 3) {
				mTitle = UserStatus.userName;
				mSubtitle = stateInfo();
			} else {
				mTitle = stateInfo();
				mSubtitle = null;
			}

			staffingView.setText(String.format("%d (%d)", UserStatus.staffReady, UserStatus.staffLoggedOn));
			setActionTitle(mTitle);
			setActionSubtitle(mSubtitle);
		}

		if  (mViewPager.getCurrentItem() == 4) { // Duty
			setActionSubtitle(stateInfo());
		}
	}

	public static void didPlaySound() {
		lastSoundTime = System.currentTimeMillis() / 1000;
	}

	/**
	 * Sounds are at least 4 seconds apart. Example: last sound at second 100, so 103 gives false
	 * and 104 gives true.
	 */
	public static Boolean okToPlaySound() {
		long now = System.currentTimeMillis() / 1000;
		if (lastSoundTime == 0 ||
				(now - lastSoundTime) >= 4) {
			return true;
		}
		return false;
	}

	/**
	 * It vibrates for 30 ms on every call; sound plays only when the throttle allows. didPlaySound
	 * runs even when player setup threw, so a failed attempt still starts the 4-second gap.
	 */
	public static void ringTheBell() {
		int vibrateMillis = 30;
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Vibrator vibrator = (Vibrator) mainContext.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(vibrateMillis);
		Log.i(TAG, "RingTheBell: " + okToPlaySound());
		if (okToPlaySound()) {
			MediaPlayer mp = new MediaPlayer();
			try {
				mp.setDataSource(mainContext, uri);
				mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				mp.prepare();
				// The player is released on completion, or below when it cannot be set up; the
				// listener is attached before start so it is in place when playback ends.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				mp.start();
			} catch ( IllegalArgumentException | SecurityException | IOException | IllegalStateException e) {
				e.printStackTrace();
				mp.release();
			}
			didPlaySound();
		}
	}


	public static void clickFeedback() {  
		int vibrateMillis = 30;
		Vibrator vibrator = (Vibrator) mainContext.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(vibrateMillis);
	}	
	
	/**
	 * Creates the appassets folder under the app's files directory on first use; mkdir makes one
	 * level only, which is enough below getFilesDir.
	 */
	public static String getAssetDir() {
		String path = mainContext.getFilesDir() + "/appassets";
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdir();
		}
		return path;
	}
		
	public static String getAssetPath(String fileName) { 
		return getAssetDir() + "/" + fileName;
	}

	/**
	 * Failures are swallowed; a missing file simply stays missing.
	 */
	public static void deleteAsset(String fileName) {
		File file = new File(getAssetPath(fileName));
		try {
			file.delete();
		}
		catch (Exception e) {;}
	}

	/**
	 * Only plain files are logged; subdirectories are skipped.
	 */
	public static void listAssets() {
		File dir = new File(getAssetDir());
		File[] files = dir.listFiles();
		SrvLog.i(TAG, "=== Asset listing in "+dir+" ===");
		for (File file : files) {
			if (!file.isDirectory()) {
				SrvLog.i(TAG, "File: "+file);
			}
		}
	}

	// Deletes asset files older than maxDays days
	public static void cleanAssets(int maxDays) {
		Date now = new Date();
		File dir = new File(getAssetDir());
		File[] files = dir.listFiles();
		for (File file : files) {
			if (!file.isDirectory()) {
				Date fileDate = new Date(file.lastModified());
				if ((now.getTime() - fileDate.getTime()) > 86400000L * maxDays) {
					SrvLog.i(TAG, "File: "+file + " autocleaned");
					try {
						file.delete();
					}
					catch (Exception e) {;}
				}
			}
		}		
	}

	/**
	 * Uses the caller's context, so the dialog shows over whatever screen asked for it; its single
	 * OK button does nothing beyond closing it.
	 */
	public static void showUserNotActive(Context parent) {
		AlertDialog.Builder alertDB = new AlertDialog.Builder(parent);
		alertDB.setTitle(parent.getString(R.string.NotConnected));
		
		    alertDB.setNegativeButton(R.string.option_ok,
		            new DialogInterface.OnClickListener() { 
		                public void onClick(DialogInterface dialog, int which) { 
		                	//Do nothing.
		                } 
		            }); 
		    
		alertDB.show();		
	}

	/**
	 * Recordings sit in the asset folder with a "_REC_" prefix in front of the given name.
	 */
	public static String getRecordingPath(String filename) {
		return getAssetDir() + "/_REC_" + filename;
	}

	/**
	 * Null until onCreate has stored the package name.
	 */
	public static String getMainPackageName() {
		return PACKAGE_NAME;
	}

	/**
	 * Each setter refreshes all header views, so setting a title and then a subtitle redraws
	 * twice.
	 */
	public static void setActionTitle(String title) {
		mTitle = title;
		updateActionTitles();
	}
	
	public static void setActionSubtitle(String subtitle) {
		mSubtitle = subtitle;
		updateActionTitles();
	}
	
	/**
	 * Does nothing until actionMainTitle is bound. A null or empty subtitle hides the subtitle
	 * line entirely. The staffing and operator views show only when showStaffing is true and the
	 * drawer is closed, so opening the drawer and refreshing hides them.
	 */
	static void updateActionTitles() {
		if (actionMainTitle != null) {
			actionMainTitle.setText(mTitle);
			if (mSubtitle != null && mSubtitle.length() > 0) {
				actionSubTitle.setText(mSubtitle);
				actionSubTitle.setVisibility(View.VISIBLE);
			} else {
				actionSubTitle.setText(null);
				actionSubTitle.setVisibility(View.GONE);
			}
			
			// Alert flavour
			if (alertFlavour == 0) {
				alertView.setVisibility(View.GONE);
			}
			if (alertFlavour == 1) {
				alertView.setVisibility(View.VISIBLE);
				redAlert.setVisibility(View.GONE);
				alertCount.setText("");				
			}
			if (alertFlavour == 2) {
				alertView.setVisibility(View.VISIBLE);
				redAlert.setVisibility(View.VISIBLE);
				alertCount.setText(""+QueueStateItem.unConfirmedAlarms());				
			}			
			
			if (showStaffing && !mNavigationDrawerFragment.isDrawerOpen()) {    
				staffingView.setVisibility(View.VISIBLE);
				operatorView.setVisibility(View.VISIBLE);
			} else {
				staffingView.setVisibility(View.GONE);			
				operatorView.setVisibility(View.GONE);
			}
		}				
	}
}
