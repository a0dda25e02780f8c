package com.netcompss.helpme.friends_locator;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host here (the README's start command, not a test): starts the stub
 * server, stores the signed-in user's -Dfacebook_id and -Dfacebook_json as the sign-in would,
 * launches FriendsListViewActivity and prints each row's name and icon.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        System.out.println("server_url: " + TestSupport.serverUrl());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user_facebook_id", System.getProperty("facebook_id"))
                .putString("facebook_json", System.getProperty("facebook_json")).commit();
        Activity activity = Robolectric.setupActivity(FriendsListViewActivity.class);
        for (String row : TestSupport.rows(activity)) {
            System.out.println(row);
        }
    }
}
