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
        setIntent(intent);
        showLocations();
    }

    private void showLocations() {
        ArrayList<String> facebookIds = new ArrayList<String>();
        String facebookId = getIntent().getStringExtra("facebookId");
        ArrayList<FacebookUserSelectedStruct> friends = P.getFacebookJSONAsArr(this);
        if (facebookId != null) {
            facebookIds.add(facebookId);
        } else if (friends != null) {
            for (FacebookUserSelectedStruct friend : friends) {
                facebookIds.add(friend.facebookId);
            }
        }
        StringBuilder text = new StringBuilder();
        for (String id : facebookIds) {
            // After a restart only P holds the locations.
            FriendLocationInformation info = friendsLocations.get(id);
            if (info == null) {
                info = P.getUserInfo(id, this);
            }
            if (info != null && info.location != null) {
                text.append(info.name).append(": ").append(info.location).append("\n");
            }
        }
        textView.setText(text);
    }
}
