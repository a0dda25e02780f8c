package com.netcompss.helpme.friends_locator;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class NotificationHelper {
	
	public static void showInfoNotification(Context ctx, String contentTitle, String msg, boolean doNotification, int id) {
		String[] msgLines = msg.split("\n");
		
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx)
				.setContentTitle(contentTitle)
		        .setSmallIcon(R.drawable.ic_friend_req_notif)
		        .setAutoCancel(true);
		
		// (NOTE: Uses backported version of InboxStyle from android.support.v4.app )
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		for (String line : msgLines) {
			inboxStyle.addLine(line);
		}

		notificationBuilder.setStyle(inboxStyle);

		// sound if requested 
		if (doNotification) {
			Uri notificationSound = Uri.parse(P.getNotificationRingtone(ctx));
			notificationBuilder.setSound(notificationSound);
		}
		
		Notification notification = notificationBuilder.build();
		
		// vibration if requested
		if(P.getIsVibrate(ctx)) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		// make notification light if requested
		if(P.getIsNotificationLight(ctx)){
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.ledARGB = 0xff00ff00;
			notification.ledOnMS = 300;
			notification.ledOffMS = 1000;
		}
		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			notificationManager.notify(id, notification);
		}
		catch(Exception e) {
			Log.w("helpme", "Vibration is not supported on this device?");
		}
	}

	public static void showNotification(Context ctx, String fbUserId, String pfriendName, String pfriendId) { 
		// ignore button
		String last6Chars_pfriendFacebookId = pfriendId.substring(10);
		int friendReqId = Integer.parseInt(last6Chars_pfriendFacebookId);
		Intent handleNotificationActionReceiverIntentIgnore = new Intent(ctx, HandleNotificationActionReceiver.class);
		handleNotificationActionReceiverIntentIgnore.setAction("Ignore_" + friendReqId);
		handleNotificationActionReceiverIntentIgnore.putExtra("user_facebook_id", fbUserId);
		handleNotificationActionReceiverIntentIgnore.putExtra("follower_facebook_id", pfriendId);
		handleNotificationActionReceiverIntentIgnore.putExtra("follower_name", pfriendName);
		handleNotificationActionReceiverIntentIgnore.putExtra("notification_id", friendReqId);
		PendingIntent pIntentIgnore = PendingIntent.getBroadcast(ctx, 0, handleNotificationActionReceiverIntentIgnore, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// accept button
		Intent handleNotificationActionReceiverIntentAccept = new Intent(ctx, HandleNotificationActionReceiver.class);
		handleNotificationActionReceiverIntentAccept.setAction("Accept_" + friendReqId);
		Log.i("helpme", "showNotification, putExtra userFacebookId: " + fbUserId);
		Log.i("helpme", "showNotification, putExtra pfriend_facebook_id: " + pfriendId);
		handleNotificationActionReceiverIntentAccept.putExtra("user_facebook_id", fbUserId);
		handleNotificationActionReceiverIntentAccept.putExtra("follower_facebook_id", pfriendId);
		handleNotificationActionReceiverIntentAccept.putExtra("follower_name", pfriendName);
		handleNotificationActionReceiverIntentAccept.putExtra("notification_id", friendReqId);
		PendingIntent pIntentAccept = PendingIntent.getBroadcast(ctx, 0, handleNotificationActionReceiverIntentAccept, PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		Uri notificationSound = Uri.parse(P.getNotificationRingtone(ctx));
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx)
				.setContentTitle(ctx.getString(R.string.notification_title_friend_req))
				.setContentText(ctx.getString(R.string.notification_friend_req_from) + " " + pfriendName)
		        .setSmallIcon(R.drawable.ic_friend_req_notif)
		        .setAutoCancel(true)
		        .setSound(notificationSound)
		        .setContentIntent(pIntentAccept)
		        .addAction(R.drawable.ic_notification_accept, ctx.getString(R.string.notification_friend_req_accept), pIntentAccept)
			    .addAction(R.drawable.ic_notification_ignore, ctx.getString(R.string.notification_friend_req_ignore), pIntentIgnore);

			Notification notification = notificationBuilder.build();
			// vibration if requested
			if(P.getIsVibrate(ctx)) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			// make notification light if requested
			if(P.getIsNotificationLight(ctx)){
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				notification.ledARGB = 0xff00ff00;
				notification.ledOnMS = 300;
				notification.ledOffMS = 1000;
			}
			NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			try {
				notificationManager.notify(friendReqId, notification);
			}
			catch(Exception e) {
				Log.w("helpme", "Vibration is not supported on this device?");
			}
		
		}
		
		public static void cancelNotification(int id, Context ctx) {
			Log.i("helpme", "cancelNotification: " + id);
			NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			try {
				notificationManager.cancel(id);
			}catch (Exception e) {
				Log.e("helpme", e.getMessage());
			}
		}

}
