/*
 * Opens the friends selector as soon as the activity is created, passing the intent's isForceShare
 * flag (false when absent), and finishes the activity when the dialog is dismissed, so the screen
 * lasts only as long as the dialog.
 */
package com.netcompss.helpme.friends_locator;

import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows the friends selector and closes with it.
 */
public class AddFacebookFriendsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createFriendsSelectorDialog(getIntent().getBooleanExtra("isForceShare", false))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
    }
}
