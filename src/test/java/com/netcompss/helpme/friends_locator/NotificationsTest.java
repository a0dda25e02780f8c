/*
 * Robolectric tests of what NotificationHelper posts, read through the shadow NotificationManager.
 * The first test shows an info notification under fresh preferences, where its sound, vibration
 * and light match P's defaults. It then turns vibrate and light off and expects none of the three.
 * The second test sends two friend requests to the server and shows a notification for each. It
 * checks that Accept makes the server record the follow, and that both Accept and Ignore cancel
 * their notification, as in HandleNotificationActionReceiver.
 */
package com.netcompss.helpme.friends_locator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void infoNotificationFollowsSettings() {
        NotificationHelper.showInfoNotification(app, "title", "a\nb", true, 5);
        Notification notification = shadowOf(notifications).getNotification(5);
        // The text a\nb is split at the newline into two lines.
        assertArrayEquals(new CharSequence[]{"a", "b"}, notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notification.sound);
        assertEquals(Notification.DEFAULT_VIBRATE, notification.defaults & Notification.DEFAULT_VIBRATE);
        assertEquals(Notification.FLAG_SHOW_LIGHTS, notification.flags & Notification.FLAG_SHOW_LIGHTS);

        // commit writes synchronously, so the next notification reads vibrate and light as off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("vibrate", false).putBoolean("notification_light", false).commit();
        NotificationHelper.showInfoNotification(app, "title", "a", false, 6);
        notification = shadowOf(notifications).getNotification(6);
        // The false argument and the changed settings together leave no sound, no vibration and no
        // light.
        assertNull(notification.sound);
        assertEquals(0, notification.defaults & Notification.DEFAULT_VIBRATE);
        assertEquals(0, notification.flags & Notification.FLAG_SHOW_LIGHTS);
    }

    @Test
    public void friendRequestAcceptAndIgnore() throws Exception {
        // Two pending requests on the server, from two different users to the same friend.
        TestSupport.get("oper=send_friend_request&user_facebook_id=2000000000000011&friend_facebook_id=2000000000000001");
        TestSupport.get("oper=send_friend_request&user_facebook_id=2000000000000012&friend_facebook_id=2000000000000001");
        NotificationHelper.showNotification(app, "2000000000000001", "Ann", "2000000000000011");
        NotificationHelper.showNotification(app, "2000000000000001", "Ian", "2000000000000012");
        // The test expects Accept as action 0 and Ignore as action 1.
        Notification accept = shadowOf(notifications).getNotification(11);
        assertEquals(app.getString(R.string.notification_friend_req_accept), accept.actions[0].title);
        assertEquals(app.getString(R.string.notification_friend_req_ignore), accept.actions[1].title);

        accept.actions[0].actionIntent.send();
        // Accepting goes through a server call on a worker thread, so the test polls until the
        // following list shows the friend.
        TestSupport.waitFor(() -> TestSupport.get("oper=get_following_list&user_facebook_id=2000000000000011").contains("2000000000000001"));
        assertNull(shadowOf(notifications).getNotification(11));

        shadowOf(notifications).getNotification(12).actions[1].actionIntent.send();
        // Ignore makes no server call, so idling the main looper is enough before checking.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(12));
        assertEquals("[]", TestSupport.get("oper=get_following_list&user_facebook_id=2000000000000012"));
    }
}
