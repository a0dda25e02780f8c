/*
 * Hosts the friends list fragment with two buttons, one opening AddFacebookFriendsActivity and one
 * opening MapsActivity. While resumed it listens for the GOT_LOCATION broadcast and has the
 * fragment redraw its rows from stored data.
 */
package com.netcompss.helpme.friends_locator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class FriendsListViewActivity extends BaseActivity {

    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("helpme", "====Got Broadcast GOT_LOCATION_ACTION=====");
            // The fragment is looked up by its layout id and may not be there, hence the null
            // check.
            FriendsListFragment userListFragment = (FriendsListFragment) getFragmentManager().findFragmentById(R.id.friends_fragment);
            if (userListFragment != null) {
                Log.i("helpme", "got userListFragment, calling updateView()");
                userListFragment.updateView();
            }

        }
    };

    @Override
    protected void onPause() {
        // Registered in onResume and removed here, so each registration is paired and updates
        // arrive only while the activity is in the foreground.
        unregisterReceiver(br);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("helpme", "FriendsListViewActivity onResume()");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.netcompss.helpme.friends_locator.GOT_LOCATION");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(br, intentFilter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_list_view);

        Button b = (Button) findViewById(R.id.manage_users_button);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FriendsListViewActivity.this,
                        AddFacebookFriendsActivity.class);
                // This entry point always passes isForceShare as false.
                intent.putExtra("isForceShare", false);
                startActivity(intent);
            }
        });

        Button mapButton = (Button) findViewById(R.id.map_button_friends_list);
        mapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FriendsListViewActivity.this,
                        MapsActivity.class);
                startActivity(intent);
                // Same slide animation as opening the map from a list row.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

 }
