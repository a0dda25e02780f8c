/*
 * Turns GPS fixes into location SMS messages. Each start sets the group id and either the
 * immediate or the long-lasting phone number, then registers for GPS updates. onLocationChanged
 * formats each fix and sends it to the numbers it holds. The immediate number is used for one fix
 * only, while the long-lasting one stays until the service is stopped. After a fix, the service
 * stops itself if it holds no long-lasting number, and onDestroy removes the listener.
 */
package com.netcompss.helpme.friends_locator;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

/**
 * Sends the device's location by SMS: once to an immediate request's number, and on every update
 * to the long-lasting request's number until P.stopLocationService.
 */
public class LocationService extends Service implements LocationListener {
    private String immediatePhoneNumber;
    private String longLastingPhoneNumber;
    private String groupId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored. START_NOT_STICKY also means the system will not recreate the
        // service after killing it, so the numbers held in fields are lost.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        groupId = intent.getStringExtra("group_id");
        // Each start overwrites only one of the two numbers and the other keeps its earlier value,
        // so an immediate request during a long-lasting one leaves both set.
        if (intent.getBooleanExtra("is_immediate", false)) {
            immediatePhoneNumber = intent.getStringExtra("phone_number");
        } else {
            longLastingPhoneNumber = intent.getStringExtra("phone_number");
        }
        Log.i("helpme", "LocationService requesting updates, immediate: " + immediatePhoneNumber + ", long-lasting: " + longLastingPhoneNumber);
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Uses GPS only, with minimum time 0 and minimum distance 0, so every fix arrives.
        // Registering again with the same listener replaces the earlier request.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        // For latitude 1.0 and longitude 2.0 from GPS, this gives 1.0,2.0,gps, the format that
        // P.getLocationTypeFromLocationStr splits.
        String locationStr = location.getLatitude() + "," + location.getLongitude() + "," + location.getProvider();
        if (immediatePhoneNumber != null) {
            SMSReceiverSender.sendLocation(immediatePhoneNumber, locationStr, groupId, this);
        }
        // One SMS a number an update: the immediate reply stands for the long-lasting one.
        if (longLastingPhoneNumber != null && !longLastingPhoneNumber.equals(immediatePhoneNumber)) {
            SMSReceiverSender.sendLocation(longLastingPhoneNumber, locationStr, groupId, this);
        }
        // Clearing the immediate number makes it a one-shot reply; later fixes go only to the
        // long-lasting number.
        immediatePhoneNumber = null;
        if (longLastingPhoneNumber == null) {
            // With no long-lasting request, the first fix ends the service, and onDestroy then
            // removes the updates.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only; binding returns no interface.
        return null;
    }
}
