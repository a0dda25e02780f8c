/*
 * Tests the GCM registration service under Robolectric against the stub friends server and the
 * GcmPubSub stub, whose topic changes are read back from the log tag GcmPubSub. One test covers
 * the resubscribe that a refresh queues, one covers the two unsubscribe modes, and one covers
 * repeated failure when the server cannot be reached.
 */
package com.netcompss.helpme.friends_locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns topic changes in call order, such as "subscribe /topics/B", so whole sequences can
     * be compared.
     */
    private static List<String> pubSubLog() {
        return ShadowLog.getLogsForTag("GcmPubSub").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Starts the service as Android does: its worker thread handles the intent. */
    private GCMRegistrationIntentService start(Intent intent) {
        return Robolectric.buildService(GCMRegistrationIntentService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void refreshStoresListAndResubscribesToFollowedFriends() throws Exception {
        // G1 follows B and C on the stub server, and D stays only a Facebook friend; this split
        // sets both the row icons and the expected topics.
        TestSupport.follows("G1", "B");
        TestSupport.follows("G1", "C");
        TestSupport.signIn("G1", "B", "Bob", "C", "Cy", "D", "Di");
        Activity activity = Robolectric.setupActivity(FriendsListViewActivity.class);
        activity.findViewById(R.id.fragment_refresh_button).performClick();
        // Followed friends show ic_no_location because no location has arrived yet, and D, who is
        // not followed, shows ic_nok.
        TestSupport.waitFor(() -> TestSupport.rows(activity).equals(List.of("Bob ic_no_location", "Cy ic_no_location", "Di ic_nok")));

        List<Intent> completed = new ArrayList<>();
        // The receiver is registered before the service starts, so the registrationComplete
        // broadcast is not missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add(intent);
            }
        }, new IntentFilter("registrationComplete"));
        // Robolectric only records the intent that the refresh queued, so the test starts that
        // service itself.
        Intent registration = shadowOf(app).getNextStartedService();
        assertTrue(registration.getBooleanExtra("is_resubscribe", false));
        start(registration);
        TestSupport.waitFor(() -> !completed.isEmpty());
        // The service first unsubscribes from every friend's topic, then resubscribes only to
        // followed friends, then to global and to the user's own fr_ and lr_ topics.
        assertEquals(List.of("unsubscribe /topics/B", "unsubscribe /topics/C", "unsubscribe /topics/D",
                "subscribe /topics/B", "subscribe /topics/C", "subscribe /topics/global", "subscribe /topics/fr_G1", "subscribe /topics/lr_G1"), pubSubLog());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
    }

    @Test
    public void unsubscribeAllOrSpecificTopics() throws Exception {
        TestSupport.serverUrl();
        TestSupport.signIn("G3", "B", "Bob", "C", "Cy");
        start(new Intent().putExtra("is_unsubscribe", true));
        TestSupport.waitFor(() -> pubSubLog().size() == 2);
        assertEquals(List.of("unsubscribe /topics/B", "unsubscribe /topics/C"), pubSubLog());

        GCMRegistrationIntentService.setTopics(new JSONArray("[\"B\",\"X\"]"));
        start(new Intent().putExtra("is_unsubscribe_specific", true).putExtra("is_unsubscribe", true));
        TestSupport.waitFor(() -> pubSubLog().size() == 4);
        // The log still holds the first call's two entries, so only the two newest are compared;
        // they follow the set array, including X, which is not a friend.
        assertEquals(List.of("unsubscribe /topics/B", "unsubscribe /topics/X"), pubSubLog().subList(2, 4));
    }

    @Test
    public void failedAttemptIsRetried() throws Exception {
        TestSupport.signIn("G4");
        // Points the service at port 1 on loopback, where the test expects every attempt to fail.
        System.setProperty("server_url", "http://127.0.0.1:1/hello");
        try {
            GCMRegistrationIntentService service = Robolectric.buildService(GCMRegistrationIntentService.class).create().get();
            // The field is set after create but before the command, so the retries run with no
            // pause.
            ReflectionHelpers.setField(service, "REG_RETRY_SLEEP_TIME_SECS", 0);
            service.onStartCommand(new Intent(), 0, 1);
            TestSupport.waitFor(() -> ShadowLog.getLogsForTag("helpme").stream().filter(log -> log.msg.equals("Registration operation failed")).count() == 3);
            assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", true));
            assertTrue(pubSubLog().isEmpty());
        } finally {
            // Restores server_url to the stub server so that later tests do not inherit the dead
            // address.
            TestSupport.serverUrl();
        }
    }
}
