/*
 * Robolectric tests of the friends list screen as it works with BaseActivity, P and MapsActivity.
 * Each test drives the list through taps, long presses and buttons, then checks icons, toasts,
 * dialogs, sent SMS, map text and stored preferences. Rows are read as a name plus an icon. Across
 * these tests, ic_ok marks a followed friend with a location, ic_no_location a followed friend
 * without one, and ic_nok a friend not followed. Tests that use the server wait or poll, because
 * callServer gets its answer on its own thread.
 */
package com.netcompss.helpme.friends_locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendsListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the same default preferences that P reads, so the test can inspect and change P's
     * stored values directly.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** The list screen for user A with friends B, C and D, following the given ids. */
    private Activity start(String... following) {
        TestSupport.signIn("A", "B", "Bob", "C", "Cy", "D", "Di");
        StringBuilder json = new StringBuilder("[");
        for (String id : following) {
            // A comma goes before every entry except the first, because length > 1 only after
            // something follows the opening bracket. start("B", "C") writes
            // [{"facebook_id":"B"},{"facebook_id":"C"}] and start() writes [].
            json.append(json.length() > 1 ? "," : "").append("{\"facebook_id\":\"").append(id).append("\"}");
        }
        P.setFollowingListJSON(app, json.append("]").toString());
        // setupActivity runs create, start and resume, so the list is built and the screen counts
        // as resumed.
        return Robolectric.setupActivity(FriendsListViewActivity.class);
    }

    private View row(Activity activity, int position) {
        ListView list = activity.findViewById(android.R.id.list);
        // Robolectric does not lay out the ListView by itself; populateItems creates the row views
        // so that getChildAt can return one.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private void tapRow(Activity activity, int position) {
        ListView list = activity.findViewById(android.R.id.list);
        // The position also serves as the item id. Idling the main looper then runs whatever the
        // click posted, such as toasts and dialogs.
        list.performItemClick(row(activity, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastSmsText() {
        // This throws when no SMS has been sent since the last clear, so call it only after a
        // send.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
    }

    @Test
    public void listShowsEachFriendWithItsIcon() {
        P.setLatestLocationInformation(app, "B", "1.0,2.0,gps", "Bob", null);
        // B is followed with a location, C is followed without one, and D is not followed, which
        // gives the three different icons.
        assertEquals(List.of("Bob ic_ok", "Cy ic_no_location", "Di ic_nok"), TestSupport.rows(start("B", "C")));
    }

    @Test
    public void gotLocationRedrawsListWhileResumed() {
        Activity activity = start("B");
        assertEquals("Bob ic_no_location", TestSupport.rows(activity).get(0));
        P.setLatestLocationInformation(app, "B", "1.0,2.0,gps", "Bob", null);
        // The broadcast is sent while the activity is resumed. Idling delivers it, and the row
        // must change without recreating the activity.
        app.sendBroadcast(new Intent("com.netcompss.helpme.friends_locator.GOT_LOCATION").addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob ic_ok", TestSupport.rows(activity).get(0));
    }

    @Test
    public void refreshIsThrottledExceptForPrivilegedId() throws Exception {
        TestSupport.follows("T1", "B");
        // A second account follows C, ready for the user switch below.
        TestSupport.follows("10000000000000001", "C");
        TestSupport.signIn("T1", "B", "Bob", "C", "Cy");
        Activity activity = Robolectric.setupActivity(FriendsListViewActivity.class);
        View refresh = activity.findViewById(R.id.fragment_refresh_button);
        refresh.performClick();
        TestSupport.waitFor(() -> TestSupport.rows(activity).get(0).equals("Bob ic_no_location"));
        // The first click stored its time. A second click within the minute must leave that time
        // unchanged, because canClickOnRefresh refuses gaps under 60000 ms.
        long clickTime = prefs.getLong("refresh_click_time", 0);
        refresh.performClick();
        assertEquals(clickTime, prefs.getLong("refresh_click_time", 0));

        // commit writes synchronously, so the next click sees the new user id. The rows then
        // switch to that user's following list even though the minute has not passed.
        prefs.edit().putString("user_facebook_id", "10000000000000001").commit();
        refresh.performClick();
        TestSupport.waitFor(() -> TestSupport.rows(activity).equals(List.of("Bob ic_nok", "Cy ic_no_location")));
    }

    @Test
    public void tapOnFollowedFriendWithLocationOpensMap() {
        P.setLatestLocationInformation(app, "B", "1.0,2.0,gps", "Bob", null);
        // C has a location but is not followed, so tapping row 0 (B) must show only B's line.
        P.setLatestLocationInformation(app, "C", "3.0,4.0,network", "Cy", null);
        Activity activity = start("B");
        tapRow(activity, 0);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals("B", map.getStringExtra("facebookId"));
        assertEquals("Bob: 1.0,2.0,gps\n", TestSupport.mapText(map));
    }

    @Test
    public void tapOnFollowedFriendWithoutLocationRequestsIt() {
        // Clearing first makes the null check below see only SMS sent by this test.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        Activity activity = start("B");
        tapRow(activity, 0);
        assertEquals(app.getString(R.string.no_location_info), ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Pressing OK with the field still empty sends nothing, because BaseActivity ignores a
        // blank number.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        tapRow(activity, 0);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("+15550005");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The typed number is stored for B, and a location request SMS goes out.
        assertEquals("+15550005", P.getPhoneNumberForUserID(app, "B"));
        assertEquals("fl_lr", lastSmsText());

        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // On the third tap the number is stored, so no new prompt appears. The latest dialog is
        // still the one already closed, and the SMS goes to the stored number.
        tapRow(activity, 0);
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals("+15550005", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void tapOnOtherFriendOpensSelectorThatSendsRequests() throws Exception {
        // No following list is written for T2, so all three friends count as not followed.
        TestSupport.signIn("T2", "B", "Bob", "C", "Cy", "D", "Di");
        TestSupport.serverUrl();
        Activity activity = Robolectric.setupActivity(FriendsListViewActivity.class);
        tapRow(activity, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A selector opened from the list cannot be cancelled, unlike the one opened by the manage
        // button below.
        assertFalse(shadowOf(dialog).isCancelable());
        ListView names = dialog.getListView();
        assertEquals(3, names.getCount());
        // Rows 0 and 2 are B and D, so two friend requests should be sent.
        shadowOf(names).performItemClick(0);
        shadowOf(names).performItemClick(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // callServer logs "query response: code" on its worker thread, so the test polls the log
        // until both requests have returned 200.
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("helpme").stream().filter(log -> log.msg.endsWith("response: 200")).count() == 2);
        // Accepting on B's and D's side through the server makes T2 follow them, which the
        // following list then shows.
        TestSupport.get("oper=accept_friend_request&user_facebook_id=B&follower_facebook_id=T2");
        TestSupport.get("oper=accept_friend_request&user_facebook_id=D&follower_facebook_id=T2");
        assertEquals("[{\"facebook_id\":\"B\"},{\"facebook_id\":\"D\"}]", TestSupport.get("oper=get_following_list&user_facebook_id=T2"));
    }

    @Test
    public void rowMenuForcesLocationOrCleansPhoneNumber() {
        P.setPhoneNumberForUserID(app, "B", "+15550006");
        P.setPhoneNumberForUserID(app, "C", "+15550007");
        Activity activity = start("B", "C");
        row(activity, 0).performLongClick();
        // Item 0 of the row menu shows the store-restriction toast rather than forcing a location.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(app.getString(R.string.play_store_restriction), ShadowToast.getTextOfLatestToast());

        // The options button opens the same menu as a long press. Item 1 clears only that row's
        // phone number.
        row(activity, 1).findViewById(R.id.row_options_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertNull(P.getPhoneNumberForUserID(app, "C"));
        assertEquals("+15550006", P.getPhoneNumberForUserID(app, "B"));
        // With C's number gone, tapping C prompts for a number again.
        tapRow(activity, 1);
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        row(activity, 0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertNull(P.getPhoneNumberForUserID(app, "B"));
    }

    @Test
    public void manageUsersOpensSelector() {
        Activity activity = start();
        activity.findViewById(R.id.manage_users_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The default of true makes this fail if the extra is missing, so the button must pass
        // isForceShare false explicitly.
        assertFalse(intent.getBooleanExtra("isForceShare", true));
        Activity manage = Robolectric.buildActivity(AddFacebookFriendsActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(3, dialog.getListView().getCount());
        assertTrue(shadowOf(dialog).isCancelable());
        // Dismissing runs the listener set by AddFacebookFriendsActivity, which finishes the
        // activity.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manage.isFinishing());
    }

    @Test
    public void mapButtonShowsEveryFriendWithLocation() {
        P.setLatestLocationInformation(app, "B", "1.0,2.0,gps", "Bob", null);
        P.setLatestLocationInformation(app, "D", "5.0,6.0,network", "Di", null);
        // C is followed but has no location, so the map text leaves it out.
        Activity activity = start("B", "D");
        activity.findViewById(R.id.map_button_friends_list).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        // With no facebookId extra, the map shows every friend who has a location, in friends
        // order.
        assertNull(map.getStringExtra("facebookId"));
        assertEquals("Bob: 1.0,2.0,gps\nDi: 5.0,6.0,network\n", TestSupport.mapText(map));
    }
}
