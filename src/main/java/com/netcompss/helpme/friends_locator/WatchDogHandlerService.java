package com.netcompss.helpme.friends_locator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Watchdog service that stops the location service once it has run too long.
 */
public class WatchDogHandlerService extends Service {
    /*
     * Stops the location service once it has been running for more than 15 minutes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.i("helpme", "location service watchdog job started.");
    	if (P.getLocationServiceShouldRun(getApplicationContext())) {
    		long startTime = P.getLocationServiceStartTime(getApplicationContext());
    		long diff = System.currentTimeMillis() - startTime; 
    		if (startTime == -1) {
				Log.i("helpme", "location service watchdog job: startTime is -1 doing nothing");
			} else if(diff > 900000L) { // 15 minutes
    			Log.i("helpme", "location service watchdog job: location service time exceeded, stopping...");
    			P.stopLocationService(getApplicationContext());
    		}
    		else {
    			Log.i("helpme", "location service watchdog job: location service still has time to run (ms): "+diff);
    		}
		}
    	else {
			Log.i("helpme", "location service watchdog job: service Should not run." );
		}
        // The check is one-shot: the service stops until the next alarm starts it again.
        stopSelf(startId);
        return START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i("helpme", "Stopping MonitorService...");

    }
}
