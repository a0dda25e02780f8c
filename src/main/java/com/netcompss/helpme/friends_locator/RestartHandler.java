package com.netcompss.helpme.friends_locator;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

/**
 * The Class RestartHandler schedules a repeating alarm that starts the
 * WatchDogHandlerService every minute.
 */
public class RestartHandler extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("helpme", "Starting WatchDogHandlerService restart...");
		
		long firstTime = SystemClock.elapsedRealtime();
		PendingIntent mAlarmSender = PendingIntent.getService(context, 0, new Intent(context, WatchDogHandlerService.class), 0);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		int alarmTimeMin = 1; //every 1 minute wake to run the watchdog
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, alarmTimeMin * 60 * 1000, mAlarmSender);
		
		Log.d("helpme", "Service Alarm is set to (min): " + alarmTimeMin);
		
	}


}
