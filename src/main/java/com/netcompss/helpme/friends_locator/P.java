/*
 * Provides static accessors over the default SharedPreferences, shared by the activities, the
 * service and the receiver. They cover the user's Facebook id and friends JSON, the following
 * list, the refresh-click time, each friend's latest location and phone number under per-id keys,
 * the notification settings, and the long-lasting location service's run flag and start time. Each
 * call rereads the preferences and writes with apply(), so new values are visible in memory at
 * once. The location-service helpers update these flags and also start or stop LocationService,
 * keeping the two in step. The class also resolves the server URL and checks that the server can
 * be reached.
 */
package com.netcompss.helpme.friends_locator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's stored state and settings, kept in the default SharedPreferences.
 */
public class P {
    /**
     * One minute: 60 * 1000 = 60000 ms.
     */
    private static final long MAX_REFRESH_CLICK_TIME_MS = 60 * 1000;

    private static SharedPreferences prefs(Context ctx) {
        // Every accessor goes through here, so all keys live in one preferences file and P caches
        // nothing.
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * The server's base URL: the system property server_url, else the app's server.
     */
    public static String getServerUrl() {
        // Setting the JVM system property server_url, for example with System.setProperty, sends
        // every request to a different server.
        return System.getProperty("server_url", "https://friends-locator.example/hello");
    }

    public static void checkInternet() throws IOException {
        // Throws IOException when the server cannot be reached within the 10-second connect
        // timeout. Any HTTP status counts as reachable and is only logged. The call blocks, so run
        // it off the main thread.
        HttpURLConnection connection = (HttpURLConnection) new URL(getServerUrl()).openConnection();
        connection.setConnectTimeout(10000);
        Log.d("helpme", "checkInternet response: " + connection.getResponseCode());
        connection.disconnect();
    }

    public static int getVersionCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("helpme", e.getMessage(), e);
            // -1 marks a package that could not be looked up.
            return -1;
        }
    }

    public static String getUserFacebookId(Context ctx) {
        return prefs(ctx).getString("user_facebook_id", null);
    }

    public static String getFacebookJSON(Context ctx) {
        return prefs(ctx).getString("facebook_json", null);
    }

    /**
     * The user's Facebook friends from {"friends":{"data":[{"id","name"}]}}, or null.
     */
    public static ArrayList<FacebookUserSelectedStruct> getFacebookJSONAsArr(Context ctx) {
        String facebookJSON = getFacebookJSON(ctx);
        // Null means that no Facebook JSON was stored.
        if (facebookJSON == null) {
            return null;
        }
        try {
            // For {"friends":{"data":[{"id":"B","name":"Bob"}]}} this yields one entry (B, Bob). A
            // missing key or bad JSON lands in the catch and returns null, the same result as
            // having no JSON.
            JSONArray data = new JSONObject(facebookJSON).getJSONObject("friends").getJSONArray("data");
            ArrayList<FacebookUserSelectedStruct> arr = new ArrayList<FacebookUserSelectedStruct>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject friend = data.getJSONObject(i);
                arr.add(new FacebookUserSelectedStruct(friend.getString("id"), friend.getString("name")));
            }
            // A data array that is present but empty gives an empty list, not null.
            return arr;
        } catch (JSONException e) {
            Log.w("helpme", "getFacebookJSONAsArr: " + e.getMessage());
            return null;
        }
    }

    public static void setFollowingListJSON(Context ctx, String followingListJSON) {
        prefs(ctx).edit().putString("following_list_json", followingListJSON).apply();
    }

    public static boolean isInFollowingListArr(Context ctx, String facebookId) {
        try {
            // The list is a JSON array of objects keyed by facebook_id, such as
            // [{"facebook_id":"B"}]. With nothing stored it defaults to [], so no id counts as
            // followed. facebookId must not be null.
            JSONArray following = new JSONArray(prefs(ctx).getString("following_list_json", "[]"));
            for (int i = 0; i < following.length(); i++) {
                if (facebookId.equals(following.getJSONObject(i).getString("facebook_id"))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            // Unparsable JSON is logged and treated as not following.
            Log.e("helpme", "isInFollowingListArr: " + e.getMessage());
        }
        return false;
    }

    public static boolean canClickOnRefresh(Context ctx) {
        // If there was never a click, the stored time reads 0, so the first click is allowed. With
        // the last click at 100000 ms, now = 130000 gives 30000 > 60000, which is false; now =
        // 160001 gives 60001, which is true. A gap of exactly one minute is still refused. This
        // method only checks; setRefreshClickTime records a click.
        return System.currentTimeMillis() - prefs(ctx).getLong("refresh_click_time", 0) > MAX_REFRESH_CLICK_TIME_MS;
    }

    public static void setRefreshClickTime(Context ctx, long time) {
        prefs(ctx).edit().putLong("refresh_click_time", time).apply();
    }

    /**
     * A location is "lat,lng,provider".
     */
    public static void setLatestLocationInformation(Context ctx, String facebookId, String location, String name, String groupId) {
        // Only the location is stored, under location_ plus the id; a newer location replaces the
        // older one.
        prefs(ctx).edit().putString("location_" + facebookId, location).apply();
    }

    public static String getLatestLocation(Context ctx, String facebookId) {
        return prefs(ctx).getString("location_" + facebookId, null);
    }

    public static boolean isLocationInformationUpdated(Context ctx, String facebookId) {
        // True once any location has been stored for the id, however old it is.
        return getLatestLocation(ctx, facebookId) != null;
    }

    /**
     * The friend's name and latest location, or null for an id that is not among the friends.
     */
    public static FriendLocationInformation getUserInfo(String facebookId, Context ctx) {
        // Parses the friends JSON and scans it on every call. A friend with no stored location
        // gets a null location.
        ArrayList<FacebookUserSelectedStruct> friends = getFacebookJSONAsArr(ctx);
        if (friends != null) {
            for (FacebookUserSelectedStruct friend : friends) {
                if (friend.facebookId.equals(facebookId)) {
                    return new FriendLocationInformation(friend.name, getLatestLocation(ctx, facebookId));
                }
            }
        }
        return null;
    }

    public static String getLocationTypeFromLocationStr(String location) {
        // For 1.0,2.0,gps this returns gps. With no comma, lastIndexOf gives -1, so the whole
        // string comes back.
        return location.substring(location.lastIndexOf(',') + 1);
    }

    /**
     * Stores the friend's phone number; null removes it.
     */
    public static void setPhoneNumberForUserID(Context ctx, String facebookId, String phoneNumber) {
        prefs(ctx).edit().putString("phone_" + facebookId, phoneNumber).apply();
    }

    public static String getPhoneNumberForUserID(Context ctx, String facebookId) {
        return prefs(ctx).getString("phone_" + facebookId, null);
    }

    public static boolean getIsNotifications(Context ctx) {
        return prefs(ctx).getBoolean("notifications", true);
    }

    public static boolean getIsVibrate(Context ctx) {
        return prefs(ctx).getBoolean("vibrate", true);
    }

    public static boolean getIsNotificationLight(Context ctx) {
        return prefs(ctx).getBoolean("notification_light", true);
    }

    public static String getNotificationRingtone(Context ctx) {
        // An unset ringtone falls back to the URI string of the system default notification sound.
        return prefs(ctx).getString("notification_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
    }

    private static Intent locationServiceIntent(Context ctx, String phoneNumber, String groupId, boolean isImmediate) {
        // is_immediate tells LocationService which of its two numbers the phone_number extra sets.
        return new Intent(ctx, LocationService.class).putExtra("phone_number", phoneNumber)
                .putExtra("group_id", groupId).putExtra("is_immediate", isImmediate);
    }

    public static void startLocationImmediateServiceWithSMS(Context ctx, String phoneNumber, String groupId) {
        ctx.startService(locationServiceIntent(ctx, phoneNumber, groupId, true));
    }

    /**
     * Starts the long-lasting location service for the number, or restarts it with that number
     * when it is on: should-run is set and the start time is now.
     */
    public static void startLongLastingLocationServiceWithSMSIfOnRestart(Context ctx, String phoneNumber, String groupId) {
        // The should-run flag and the start time are saved before the service starts, so readers
        // see them as soon as this method returns.
        prefs(ctx).edit().putBoolean("location_service_should_run", true)
                .putLong("location_service_start_time", System.currentTimeMillis()).apply();
        ctx.startService(locationServiceIntent(ctx, phoneNumber, groupId, false));
    }

    public static boolean getLocationServiceShouldRun(Context ctx) {
        return prefs(ctx).getBoolean("location_service_should_run", false);
    }

    public static long getLocationServiceStartTime(Context ctx) {
        // Returns -1 when no long-lasting service was started, or after stopLocationService
        // removed the time.
        return prefs(ctx).getLong("location_service_start_time", -1);
    }

    public static void stopLocationService(Context ctx) {
        // The flag is cleared first. stopService then leads to LocationService.onDestroy, which
        // removes its location updates.
        prefs(ctx).edit().putBoolean("location_service_should_run", false).remove("location_service_start_time").apply();
        ctx.stopService(new Intent(ctx, LocationService.class));
    }
}
