/*
 * Tests the app's SMS side under Robolectric. Incoming fl_lr and fl_loc texts go through the
 * registered receiver, outgoing texts are read from the SmsManager shadow, and the location and
 * watchdog services are started by hand. The helpers build the SMS broadcast and feed GPS fixes,
 * and each one idles the main looper so that receivers and listeners have run before the
 * assertions.
 */
package com.netcompss.helpme.friends_locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsLoopTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void receive(String from, String text) {
        app.sendBroadcast(TestSupport.sms(from, text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    private void simulateLocation(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void locationRequestSmsRepliesWithLocationAndKeepsSending() {
        TestSupport.signIn("A");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // An fl_lr text from a number asks this user to send back their location.
        receive("+15550001", "fl_lr");

        assertEquals(app.getString(R.string.notification_follow_text),
                shadowOf(notifications).getNotification(10).extras.getString(Notification.EXTRA_TEXT));
        // Robolectric records the two queued service starts instead of running them; the first
        // builds the service, and the second goes to onStartCommand with a new start id.
        Intent immediate = shadowOf(app).getNextStartedService();
        Intent longLasting = shadowOf(app).getNextStartedService();
        assertTrue(P.getLocationServiceShouldRun(app));
        LocationService service = Robolectric.buildService(LocationService.class, immediate).create().startCommand(0, 1).get();
        service.onStartCommand(longLasting, 0, 2);

        // Each fix goes back to the requesting number as "fl_loc <user id> lat,lng,provider", here
        // "fl_loc A 1.5,2.5,gps".
        simulateLocation(1.5, 2.5);
        assertEquals("+15550001", lastSms().getDestinationAddress());
        assertEquals("fl_loc A 1.5,2.5,gps", lastSms().getText());
        assertEquals(app.getString(R.string.force_location_sms_sent), ShadowToast.getTextOfLatestToast());

        // A second fix sends again, so replies do not stop after the first location.
        simulateLocation(3.5, 4.5);
        assertEquals("fl_loc A 3.5,4.5,gps", lastSms().getText());
    }

    @Test
    public void locationSmsStoresBroadcastsAndNotifies() {
        TestSupport.signIn("A", "S", "Sue");
        Activity list = Robolectric.setupActivity(FriendsListViewActivity.class);
        // In the form "fl_loc <sender id> lat,lng,provider", the part after the id is stored for
        // S, the open list's row turns to ic_ok, and notification id 0 is posted.
        receive("+15550002", "fl_loc S 1.5,2.5,gps");

        assertEquals("1.5,2.5,gps", P.getUserInfo("S", app).location);
        assertEquals(List.of("Sue ic_ok"), TestSupport.rows(list));
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals(app.getString(R.string.friend_location_notification_txt, "gps"), notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's tap opens MapsActivity for friend S, and that activity lists "name:
        // location" lines.
        Intent map = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("S", map.getStringExtra("facebookId"));
        assertEquals("Sue: 1.5,2.5,gps\n", TestSupport.mapText(map));
    }

    @Test
    public void otherLocationSmsForms() {
        TestSupport.signIn("A", "S", "Sue");
        // The text after "Meta message:", with its leading space kept, becomes the notification
        // text instead of a location.
        receive("+15550002", "fl_loc Meta message: hello");
        assertEquals(" hello", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
        // Clears it so the next checks can count notifications from zero.
        notifications.cancelAll();

        // A body with no id and location is logged as bad and posts nothing.
        receive("+15550002", "fl_loc x");
        assertTrue(ShadowLog.getLogsForTag("helpme").stream().anyMatch(log -> log.msg.startsWith("Bad incoming location SMS")));
        assertEquals(0, shadowOf(notifications).size());

        // With the notifications preference off, the location is still marked as updated, but no
        // notification is posted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications", false).commit();
        receive("+15550002", "fl_loc S 1.5,2.5,gps");
        assertTrue(P.isLocationInformationUpdated(app, "S"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void bootSetsOneMinuteWatchdogAlarm() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The alarm repeats every 60 000 ms on elapsed time, wakes the device, and starts
        // WatchDogHandlerService.
        assertEquals(60 * 1000, alarm.getIntervalMs());
        assertEquals(WatchDogHandlerService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void watchdogStopsLocationServiceAfter15Minutes() {
        P.startLongLastingLocationServiceWithSMSIfOnRestart(app, "+15550001", null);
        // A start time one minute back is within the limit, so the watchdog leaves the service
        // running.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("location_service_start_time", System.currentTimeMillis() - 60 * 1000).commit();
        Robolectric.buildService(WatchDogHandlerService.class).create().startCommand(0, 1);
        assertTrue(P.getLocationServiceShouldRun(app));
        assertNull(shadowOf(app).getNextStoppedService());

        // Sixteen minutes back is past the limit, so the watchdog clears the should-run flag and
        // stops LocationService.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("location_service_start_time", System.currentTimeMillis() - 16 * 60 * 1000).commit();
        Robolectric.buildService(WatchDogHandlerService.class).create().startCommand(0, 1);
        assertFalse(P.getLocationServiceShouldRun(app));
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void sendingSmsShowsSentOrFailedToast() {
        SMSReceiverSender.sendLocationRequest("+15550003", null, app);
        assertEquals("+15550003", lastSms().getDestinationAddress());
        assertEquals("fl_lr", lastSms().getText());
        assertEquals(app.getString(R.string.force_location_sms_sent), ShadowToast.getTextOfLatestToast());

        SMSReceiverSender.sendLocation("+15550004", "1.0,2.0,gps", null, app);
        // The last sent text is still the request to +15550003, so this sendLocation call records
        // no new plain text message with the SMS shadow.
        assertEquals("+15550003", lastSms().getDestinationAddress());

        // An empty destination makes the send fail, which shows as the failed toast.
        SMSReceiverSender.sendLocationRequest("", null, app);
        assertEquals(app.getString(R.string.force_location_sms_failed), ShadowToast.getTextOfLatestToast());
    }
}
