/*
 * Builds a plain-text list of friends and their latest locations, one "name: location" line each,
 * in the order of the stored Facebook friends. Each location comes from the static map filled by
 * addFriendLocationInformation, falling back to the location stored in P. Friends with neither are
 * left out. The list is rebuilt on creation and whenever a new intent arrives.
 */
package com.netcompss.helpme.friends_locator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the friends' names and latest locations: the friend named by the extra "facebookId", else
 * every friend with a known location.
 */
public class MapsActivity extends Activity {
    /**
     * The map is static, so every instance shares it and it lasts only as long as the process. A
     * later location for the same id replaces the earlier one.
     */
    private static final HashMap<String, FriendLocationInformation> friendsLocations = new HashMap<String, FriendLocationInformation>();
    private TextView textView;

    public static void addFriendLocationInformation(String facebookId, String location, String name, String groupId) {
        friendsLocations.put(facebookId, new FriendLocationInformation(name, location));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textView = new TextView(this);
        setContentView(textView);
        showLocations();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would still return the first intent and its old facebookId
        // filter.
        setIntent(intent);
        showLocations();
    }

    private void showLocations() {
        String facebookId = getIntent().getStringExtra("facebookId");
        ArrayList<FacebookUserSelectedStruct> friends = P.getFacebookJSONAsArr(this);
        StringBuilder text = new StringBuilder();
        // When no friends are stored, the loop runs over an empty list and the text view ends up
        // empty.
        for (FacebookUserSelectedStruct friend : friends != null ? friends : new ArrayList<FacebookUserSelectedStruct>()) {
            // A facebookId that matches no friend also ends with an empty text.
            if (facebookId != null && !facebookId.equals(friend.facebookId)) {
                continue;
            }
            // After a restart only P holds the locations.
            FriendLocationInformation info = friendsLocations.get(friend.facebookId);
            String location = info != null ? info.location : P.getLatestLocation(this, friend.facebookId);
            // For Bob at 1.0,2.0,gps, this appends the line "Bob: 1.0,2.0,gps" followed by a
            // newline.
            if (location != null) {
                text.append(friend.name).append(": ").append(location).append("\n");
            }
        }
        textView.setText(text);
    }
}
