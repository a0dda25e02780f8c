/*
 * Receives the action broadcasts from a notification. Actions starting with Accept_ send
 * accept_friend_request to the server with the intent's user and follower ids, and every action
 * then cancels the notification.
 */
package com.netcompss.helpme.friends_locator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Handles the Accept and Ignore actions of a friend-request notification.
 */
public class HandleNotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("helpme", "HandleNotificationActionReceiver: " + intent.getAction());
        // Any other action, such as Ignore, sends nothing and only cancels the notification.
        if (intent.getAction().startsWith("Accept_")) {
            BaseActivity.callServer("oper=accept_friend_request&user_facebook_id=" + intent.getStringExtra("user_facebook_id")
                    + "&follower_facebook_id=" + intent.getStringExtra("follower_facebook_id"));
        }
        // A missing notification_id extra defaults to 0.
        NotificationHelper.cancelNotification(intent.getIntExtra("notification_id", 0), context);
    }
}
