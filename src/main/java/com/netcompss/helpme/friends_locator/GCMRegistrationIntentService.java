/*
 * Gets a GCM token and subscribes or unsubscribes it on GCM PubSub topics named /topics/ plus a
 * Facebook id. onHandleIntent runs handleOper up to three times, 30 seconds apart, stopping once
 * the sentTokenToServer preference reads true; handleOper sets it to true when all its calls
 * return normally and to false on any exception. Intent extras choose the operation: unsubscribe
 * from the ids in the static topics array, unsubscribe from every friend in the stored Facebook
 * JSON, or subscribe, optionally after that full unsubscribe. Friend topics come from the static
 * array set through setTopics; when it is null only the global and the user's own request topics
 * are subscribed.
 */
package com.netcompss.helpme.friends_locator;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMRegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";
    /**
     * Set from outside through setTopics and read whenever the service runs; null means no friend
     * topics.
     */
    private static JSONArray topics;
    private String oper = null;
    /**
     * With 3 tries and a 30 s sleep after each failed one, a run that keeps failing lasts at least
     * 90 s, since the sleep also follows the last try.
     */
    private int NUM_OF_REG_RETRYS = 3;
    private int REG_RETRY_SLEEP_TIME_SECS = 30;

    public GCMRegistrationIntentService() {
        super(TAG);
    }

    public static void setTopics(JSONArray topics) {
        GCMRegistrationIntentService.topics = topics;
    }

    /**
     * Removes the token from /topics/<id> for each element of topics, read as a plain id string; a
     * JSONException ends the loop at that element and is only logged, while an IOException goes up
     * to handleOper.
     */
    private void unsubscribeSpecificFacebookJSONTopics(String token) throws IOException {

            GcmPubSub pubSub = GcmPubSub.getInstance(this);

            try {
                for (int i = 0; i < topics.length(); i++) {
                    String facebookFriendId = (String) topics.get(i);
                    String topic = "/topics/" + facebookFriendId;
                    Log.d("helpme", "============ un-subscribe Topic : " + topic);
                    pubSub.unsubscribe(token, topic);
                }

            } catch (JSONException e) {
                Log.e("helpme", "unsubscribeSpesificFacebookJSONTopics: " + e.getMessage());
            }

    }

    /**
     * Reads the stored Facebook JSON, takes friends.data and unsubscribes from /topics/<id> for
     * each entry's id. Bad JSON or a missing key throws JSONException, which is logged here, so
     * handleOper still counts the run as successful.
     */
    private void unsubscribeAllFacebookJSONTopics(String token) throws IOException {

        String facebookJSONStr = P.getFacebookJSON(getApplicationContext());

        try {
            JSONObject facebookJSON = new JSONObject(facebookJSONStr);
            if (facebookJSON != null) {
                JSONObject friends = facebookJSON.getJSONObject("friends");
                Log.i("helpme", "unsubscribeAllFacebookJSONTopics friends: " + friends.toString());

                if (friends != null) {
                    // get friends data and ids, and make push topics out of them (with prefix)
                    JSONArray friendsData = friends.getJSONArray("data");

                    Log.i("helpme", "unsubscribeAllFacebookJSONTopics friends data: " + friendsData.toString() + " friendsData.length(): " + friendsData.length());

                    // An empty data array unsubscribes nothing and only logs.
                    if (friendsData != null && friendsData.length() >= 1) {
                        // if found friends, un-register from their topics

                        GcmPubSub pubSub = GcmPubSub.getInstance(this);

                        for (int i = 0; i < friendsData.length(); i++) {

                            String facebookFriendId = ((JSONObject) friendsData.get(i)).getString("id");

                            String topic = "/topics/" + facebookFriendId;
                            Log.d("helpme", "============ un-subscribe Topic : " + topic);
                            pubSub.unsubscribe(token, topic);
                        }
                    } else {
                        Log.e("helpme", "friends arr is null or empty, can't un-register to topics");
                    }

                }

            } else {
                Log.w("helpme", "FacebookJSON is null");
            }

        } catch (JSONException e) {
            Log.e("helpme", e.getMessage(), e);
        }

    }

    private void handleOper(Intent intent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Any exception from here to the broadcast marks this try as failed.
        try {
            P.checkInternet();

            InstanceID instanceID = InstanceID.getInstance(this);
            // The token is requested for the sender id held in resources, with the GCM scope.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);
            Log.i(TAG, "GCM Registration Token: " + token);

            // The specific-unsubscribe extra takes precedence; otherwise is_unsubscribe, then
            // is_resubscribe are checked, and a plain subscribe is the default.
            boolean is_unsubscribe_specific = intent.getBooleanExtra("is_unsubscribe_specific", false);
            if (is_unsubscribe_specific) {
                unsubscribeSpecificFacebookJSONTopics(token);
            } else {

                boolean isUnsubscribe = intent.getBooleanExtra("is_unsubscribe", false);
                boolean isResubscribe = intent.getBooleanExtra("is_resubscribe", false);

                if (isUnsubscribe) {
                    unsubscribeAllFacebookJSONTopics(token);
                } else {
                    if (isResubscribe) {
                        Log.i("helpme", "Re-subscribe");
                        // if reregistering, clear the old first
                        unsubscribeAllFacebookJSONTopics(token);
                    }
                    subscribeTopics(token);
                }
            }

            // Reached only when every call above returned normally; this flag is what
            // onHandleIntent checks to stop retrying, and the local registrationComplete broadcast
            // tells in-app listeners.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
            Intent registrationComplete = new Intent("registrationComplete");
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            Log.e("helpme", "Registration operation failed");
            // mark as failed so that the operation is retried
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }


    /**
     * Runs the requested registration operation, retrying on failure.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("helpme", "GCMRegistationIntentService onHandleIntent");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // A true left from an earlier run can't end the loop early, because handleOper writes the
        // flag on both its success and failure paths before it is read.
        for (int i = 0; i < NUM_OF_REG_RETRYS; i++) {
            handleOper(intent);

            boolean isOK =  sharedPreferences.getBoolean("sentTokenToServer", false);
            if (isOK) {
                Log.i("helpme", "===== Registration Successful====");
                break;
            } else {
                Log.w("helpme", "===== Registration Failed, retry: " + i);
                try {
                    // The sleep blocks this worker thread; an interrupt only cuts the wait short
                    // and the loop continues.
                    Thread.sleep(REG_RETRY_SLEEP_TIME_SECS * 1000);
                } catch (InterruptedException e) {
                    // nothing
                }
            }
        }

    }

    /**
     * Subscribe to the friends' topics, the global topic and the user's own request topics.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {

        GcmPubSub pubSub = GcmPubSub.getInstance(this);

        if (topics != null) {

            for (int i = 0; i < topics.length(); i++) {
                String topic = "";
                try {
                    // Unlike the unsubscribe path, each element here is read as an object with a
                    // facebook_id key.
                    String facebookId = ((JSONObject) topics.get(i)).getString("facebook_id");
                    topic = "/topics/" + facebookId;

                } catch (JSONException e) {
                    Log.e("helpme", "subscribeTopics: " + e.getMessage());
                }

                pubSub.subscribe(token, topic, null);
                Log.d("helpme", "============ subscribe Topic : " + topic);
            }
        } else {
            Log.i("helpme", "====== no topics, only global====");
        }

        // The global topic is subscribed whether or not topics is null.
        pubSub.subscribe(token, "/topics/global", null);

        String userFacebookId = P.getUserFacebookId(getApplicationContext());
        // The fr_ and lr_ prefixes keep the user's friend-request and location-request topics
        // apart from the plain /topics/<id> friend topics.
        String friendReq = "/topics/fr_" + userFacebookId;
        Log.d("helpme", "============ subscribe Friends_Req (Sub on my FacebookId): " + friendReq);
        pubSub.subscribe(token, friendReq, null);

        String locationReq = "/topics/lr_" + userFacebookId;
        Log.d("helpme", "============ subscribe Location request (Sub on my FacebookId): " + locationReq);
        pubSub.subscribe(token, locationReq, null);

    }
}
