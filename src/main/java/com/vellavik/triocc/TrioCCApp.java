/*
 * Tracks whether the app is in the foreground and reports each change to the host through
 * HostCommHandler.sendAppActive. Going to background is reported at once when the UI-hidden trim
 * callback arrives. Coming to the foreground waits 100 ms on a Handler, and a setActive(false) in
 * that window cancels it by clearing pendingActive. The state lives in static fields shared by all
 * callers.
 */
package com.vellavik.triocc;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;

public class TrioCCApp extends Application {

    MemoryBoss mMemoryBoss;
    static Boolean appIsActive = false;
    static Boolean longTimeBackground = false;
    public static Boolean pendingActive = false;

    @Override
    public void onCreate(){
        super.onCreate();

        mMemoryBoss = new MemoryBoss();
        // Registering here is what makes the system deliver trim callbacks to MemoryBoss.
        registerComponentCallbacks(mMemoryBoss);
    }

    public static void setActive(Boolean status) {
        if (status == false) {
            // Going to background
            Log.i("App", "setActive " + status);
            HostCommHandler.sendAppActive(false);
            appIsActive = false;
            pendingActive = false;
        }
        else {
            // While an activation is pending, further setActive(true) calls start no extra timer.
            if (pendingActive == false) {
                pendingActive = true;
                Log.i("App", "setActive timer started");
                // The no-argument Handler posts to the calling thread's Looper, so this must be
                // called from a thread that has one, such as the main thread.
                new Handler().postDelayed(new Runnable() {@Override public void run()
                { if (pendingActive == true && appIsActive == false) {
                    Log.i("App", "setActive achieved");
                    HostCommHandler.sendAppActive(true);
                    appIsActive = true;
                    longTimeBackground = false;
                }
                } }, 100);
            }
        }
    }

    /**
     * Sends to the host only when the status differs from the stored one, with no delay.
     */
    public static void old_setActive(Boolean status) {
        if (status != appIsActive) {
            Log.i("App", "setActive " + status);
            HostCommHandler.sendAppActive(status);
        }
        appIsActive = status;
        if (status == true) {
            longTimeBackground = false;
        }

    }

    public static Boolean getActive() {
        return appIsActive;
    }

    public class MemoryBoss implements ComponentCallbacks2 {
        @Override
        public void onTrimMemory (int lvl) {
            // TRIM_MEMORY_UI_HIDDEN arrives when all of the app's UI has been hidden, which is
            // taken as the move to background.
            if (lvl == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                Log.i("App", "Went to background");
                setActive(false);
            }
        }
        @Override
        public void onConfigurationChanged(Configuration newConfig) {}
        @Override
        public void onLowMemory() { }
    }


}
