package com.netcompss.helpme.friends_locator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The stub server, the sign-in's stored data, rows as text, SMS PDUs and waiting for the app's
 * worker threads.
 */
public class TestSupport {
    private static String serverUrl;

    /** Starts stubs/FriendsServer.java once and points server_url at it. */
    public static synchronized String serverUrl() {
        if (serverUrl == null) {
            try {
                Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FriendsServer.java", "0").start();
                Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
                serverUrl = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        System.setProperty("server_url", serverUrl);
        return serverUrl;
    }

    public static String get(String query) {
        try (InputStream in = new URL(serverUrl() + "?" + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Makes "user follows friend" on the server through its own requests. */
    public static void follows(String user, String friend) {
        get("oper=send_friend_request&user_facebook_id=" + user + "&friend_facebook_id=" + friend);
        get("oper=accept_friend_request&user_facebook_id=" + friend + "&follower_facebook_id=" + user);
    }

    /** Stores what the sign-in would: the user's id and Facebook friends, given as id, name pairs. */
    public static void signIn(String user, String... friends) {
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < friends.length; i += 2) {
            data.append(i > 0 ? "," : "").append("{\"id\":\"").append(friends[i]).append("\",\"name\":\"").append(friends[i + 1]).append("\"}");
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user_facebook_id", user)
                .putString("facebook_json", "{\"friends\":{\"data\":[" + data + "]}}").commit();
    }

    /** Each row of the friends list as "name icon". */
    public static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView icon = list.getChildAt(i).findViewById(R.id.row_icon);
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_name)).getText() + " "
                    + activity.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()));
        }
        return rows;
    }

    /** What MapsActivity, started with the intent, shows. */
    public static String mapText(Intent intent) {
        ViewGroup content = Robolectric.buildActivity(MapsActivity.class, intent).setup().get().findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    /** Runs the main looper until the condition holds, for work on the app's worker threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** An SMS_RECEIVED intent holding a GSM SMS-DELIVER PDU, its text in UCS-2. */
    public static Intent sms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        pdu.write(0); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0); // protocol
        pdu.write(0x08); // UCS-2
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x61, 0, 0, 0, 0}); // sent 26-12-16 00:00:00
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu.toByteArray()});
    }
}
