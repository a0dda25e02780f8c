/*
 * Holds behaviour that subclassing screens share. callServer sends a one-way GET to the server on
 * its own thread and only logs the status. The friends selector uses callServer to send one friend
 * request for each checked friend. Location requests go by SMS to a phone number kept in P, and
 * the user is asked for a number the first time. reregisterToFriends passes the friends array to
 * GCMRegistrationIntentService and starts it to resubscribe.
 */
package com.netcompss.helpme.friends_locator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * What the app's screens share: push-topic registration, location requests and the friends
 * selector.
 */
public class BaseActivity extends Activity {

    /**
     * Sends a GET request with the query to the server on a worker thread.
     */
    public static void callServer(final String query) {
        // A new thread for each call keeps blocking network I/O off the caller's thread; on
        // Android's main thread it would throw NetworkOnMainThreadException. The caller gets no
        // result back, only a log line.
        new Thread() {
            @Override
            public void run() {
                try {
                    // The query is appended after '?' exactly as given, so callers must pass ready
                    // key=value pairs joined by '&'. For the query oper=x, the request goes to
                    // getServerUrl() plus ?oper=x. getResponseCode sends the request and waits for
                    // the status; the body is never read.
                    HttpURLConnection connection = (HttpURLConnection) new URL(P.getServerUrl() + "?" + query).openConnection();
                    // Tests wait for this exact "query response: code" log line to know that a
                    // request has finished.
                    Log.i("helpme", query + " response: " + connection.getResponseCode());
                    connection.disconnect();
                } catch (IOException e) {
                    // A failed request is only logged; nothing retries it or tells the caller.
                    Log.e("helpme", query + " failed", e);
                }
            }
        }.start();
    }

    public void reregisterToFriends(JSONArray friendsArr) {
        // The topics are passed through a static setter before the service starts; the intent
        // itself carries only the is_resubscribe flag.
        GCMRegistrationIntentService.setTopics(friendsArr);
        Intent intent = new Intent(this, GCMRegistrationIntentService.class);
        intent.putExtra("is_resubscribe", true);
        startService(intent);
    }

    /**
     * Sends a location request SMS to the friend's stored phone number, asking for it first when
     * none is stored.
     */
    public void sendLocationRequestToUser(final String facebookId) {
        String phoneNumber = P.getPhoneNumberForUserID(this, facebookId);
        // A stored number skips the prompt and sends the request right away.
        if (phoneNumber != null) {
            SMSReceiverSender.sendLocationRequest(phoneNumber, null, this);
            return;
        }
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        new AlertDialog.Builder(this)
                .setTitle(R.string.enter_phone_number)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String number = input.getText().toString().trim();
                        // If the input is blank after trimming, no number is stored and nothing is
                        // sent. Cancel also does nothing, so the next call prompts again.
                        if (!number.isEmpty()) {
                            // The number is stored before sending, so later requests for this
                            // friend go straight to the stored-number branch above.
                            P.setPhoneNumberForUserID(BaseActivity.this, facebookId, number);
                            SMSReceiverSender.sendLocationRequest(number, null, BaseActivity.this);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Lists the Facebook friends not yet followed; each one picked gets a friend request.
     */
    public AlertDialog createFriendsSelectorDialog(boolean isForceShare) {
        // Only friends who are not already in the following list are offered. friends and names
        // share indexes, so checked row i is friends.get(i). Missing or unparsable Facebook JSON
        // gives an empty list and a dialog with no rows.
        final ArrayList<FacebookUserSelectedStruct> friends = new ArrayList<FacebookUserSelectedStruct>();
        ArrayList<FacebookUserSelectedStruct> facebookFriends = P.getFacebookJSONAsArr(this);
        if (facebookFriends != null) {
            for (FacebookUserSelectedStruct friend : facebookFriends) {
                if (!P.isInFollowingListArr(this, friend.facebookId)) {
                    friends.add(friend);
                }
            }
        }
        String[] names = new String[friends.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = friends.get(i).name;
        }
        return new AlertDialog.Builder(this)
                .setTitle(R.string.select_friends)
                .setMultiChoiceItems(names, null, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ListView listView = ((AlertDialog) dialog).getListView();
                        // Each checked friend gets its own callServer request, so two checks start
                        // two independent threads. With nothing checked, nothing is sent.
                        for (int i = 0; i < friends.size(); i++) {
                            if (listView.isItemChecked(i)) {
                                callServer("oper=send_friend_request&user_facebook_id=" + P.getUserFacebookId(BaseActivity.this)
                                        + "&friend_facebook_id=" + friends.get(i).facebookId);
                            }
                        }
                    }
                })
                .setCancelable(!isForceShare)
                .show();
    }
}
