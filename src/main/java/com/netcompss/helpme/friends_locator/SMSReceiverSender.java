package com.netcompss.helpme.friends_locator;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

/**
 * Broad cast receiver for SMS's.
 * The SMS may be a location request SMS that triggers a location SMS response.
 * Here the response SMS is handled and handed to the UI, if needed.
 *
 */
public class SMSReceiverSender extends BroadcastReceiver {
	private Context _ctx;
	final SmsManager sms = SmsManager.getDefault();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("helpme", "onReceive SMS");
		// Get the data (SMS data) bound to intent
		Bundle bundle = intent.getExtras();

		if (bundle != null) {
			// Retrieve the SMS Messages received
			try {
				Object[] pdusObj = (Object[]) bundle.get("pdus");
				
				// For every SMS message received
				for (int i = 0; i < pdusObj.length; i++) {
					// Convert Object array
					SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
					// Sender's phone number
					String senderNum = currentMessage.getDisplayOriginatingAddress();
					
					String message = currentMessage.getDisplayMessageBody(); 
					
					Log.i("helpme", "senderNum: "+ senderNum +"; message: " + message);
					if (message.startsWith("fl_lr")) {
						Log.d("helpme", "==Location Request SMS==");
						this.sendLocationUseNotification(context, senderNum);
						P.startLocationImmediateServiceWithSMS(context, senderNum, null);
						P.startLongLastingLocationServiceWithSMSIfOnRestart(context, senderNum, null);
						
					} else if (message.startsWith("fl_loc")) {
						Log.d("helpme", "==Location SMS==");
						// format: fl_loc <userFbId> <location>
						String metaMsgStr = "Meta message:";
						String[] strs = message.split(" ");
						if (strs.length == 3) { // normal location SMS
							String incomingFacebookId = strs[1];
							String incomingLocation = strs[2];
							FriendLocationInformation userInfo = P.getUserInfo(incomingFacebookId, context); 
							MapsActivity.addFriendLocationInformation(incomingFacebookId, incomingLocation, userInfo.name , null);
							P.setLatestLocationInformation(context, incomingFacebookId, incomingLocation, userInfo.name , null);
							
							Intent lIntent = new Intent("com.netcompss.helpme.friends_locator.GOT_LOCATION");
							lIntent.addCategory(Intent.CATEGORY_DEFAULT);
							context.sendBroadcast(lIntent);
							Log.i("helpme","===sendBroadcast GOT_LOCATION_ACTION from SMSReceiverSender===");

							if (P.getIsNotifications(context)) {
								this.sendNotification(incomingFacebookId, incomingLocation, senderNum, context);
							}
						}
						else if (message.contains(metaMsgStr)) { // meta message
							int index = message.indexOf(metaMsgStr);
							String metaText = message.substring(index + metaMsgStr.length());
							sendNotificationMeta(metaText, senderNum, context);
						}
						else {
							Log.e("helpme", "Bad incoming location SMS, missing elements: " + message);
						}
					}
				} // end for
			} catch (Exception e) {
				Log.e("helpme", e.getMessage(), e);
			}
		}
	}
	
	private void sendLocationUseNotification(Context ctx, String name) {
		String nameForNotificaion = name.replaceAll("%20", " ");
		String notificationText = ctx.getString(R.string.notification_follow_text);
		
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(ctx)
				.setSmallIcon(R.drawable.ic_notification_accept) 
				.setContentTitle(nameForNotificaion)
				.setContentText(notificationText)
				.setAutoCancel(true); // removed automaticallly after the user touched it
		
		// Gets an instance of the NotificationManager service
		NotificationManager mNotifyMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		final int useLocationNotificationId = 10;
		mNotifyMgr.notify(useLocationNotificationId, mBuilder.build());

		
	}
	
	public static void sendLocationRequest(String to, String groupId, Context ctx) {
		String msg = "fl_lr";
		Log.d("helpme","Sending SMS Location request to: "+to);
		sendSMS(to, msg, ctx);
	}
	
	public static void sendLocation(String to, String location, String groupId, Context ctx) {
		Log.d("helpme","Sending SMS Location to: "+to);

		String userFacebookId = P.getUserFacebookId(ctx);
		if (userFacebookId != null) {
			String msg = "fl_loc"+" "+userFacebookId+" "+location;
			sendSMS(to, msg, ctx);
		}
		else {
			Log.e("helpme","userFacebookId is null can't send location SMS");
		}
	}
	
	private static void sendSMS(String to, String msg, Context ctx) {
		Log.d("helpme","Sending SMS to: "+to);
		SmsManager smsManager = SmsManager.getDefault();
		try {
			smsManager.sendTextMessage(to, null, msg, null, null);
			Toast.makeText(ctx, ctx.getString(R.string.force_location_sms_sent), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Log.e("helpme","force_location_sms_failed", e);
			Toast.makeText(ctx, ctx.getString(R.string.force_location_sms_failed), Toast.LENGTH_LONG).show();

		}
	}
	
	private void sendNotification(String userId, String location, String name, Context ctx) {
	    
		Intent intent = new Intent(ctx, MapsActivity.class);
		// dont activate a new one with a new intent
		// FLAG_ACTIVITY_CLEAR_TOP - If the activity is already running in the current task then instead of launching a new instance of that activity, all of the other activities on top of it will be closed and this Intent will be delivered to the (now on top) old activity as a new Intent
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Log.d("helpme", "putExtra facebookId in intent: " + userId);
        intent.putExtra("facebookId", userId);
	    PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    String nameForNotificaion = name.replaceAll("%20", " ");
	    String locationType = P.getLocationTypeFromLocationStr(location);
	    String text = ctx.getString(R.string.friend_location_notification_txt, locationType);
	    NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(ctx)
	    .setSmallIcon(R.drawable.ic_location_notif)
	        .setContentTitle(nameForNotificaion)
	        .setContentText(text)
	        .setLocalOnly(true)
	        .setContentIntent(contentIntent)
	        .setAutoCancel(true); // removed automaticallly after the user touched it
	    
	    // Gets an instance of the NotificationManager service
		NotificationManager mNotifyMgr =     (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		final int locationNotificationId = 0;
		mNotifyMgr.notify(locationNotificationId, mBuilder.build());
	
	}
	
private void sendNotificationMeta(String metaText, String name, Context ctx) {
	    String nameForNotificaion = name.replaceAll("%20", " ");
		NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(ctx)
	    .setSmallIcon(R.drawable.ic_location_notif)
	        .setContentTitle(nameForNotificaion)
	        .setContentText(metaText)
	        .setAutoCancel(true); // removed automaticallly after the user touched it
	    
	     
		NotificationManager mNotifyMgr =     (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		final int userMetaNotificationId = 0;
		mNotifyMgr.notify(userMetaNotificationId, mBuilder.build());
	}
}
