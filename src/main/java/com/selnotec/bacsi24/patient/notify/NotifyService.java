/*
 * Handles Firebase data messages for calls. Each payload is turned into a JSONObject and an
 * ObjectNotify, then handed to IncomingCallModule.globalDisplayCall. If a nested "data" JSON
 * string reports the call as ended, ringing is stopped, the call id is recorded and the call
 * notification is cancelled. When the screen is off, timed wake locks turn it on. IntentReceiver
 * clears all of the app's notifications on any broadcast it gets.
 */
package com.selnotec.bacsi24.patient.notify;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.selnotec.bacsi24.patient.IncomingCallModule;
import com.selnotec.bacsi24.patient.MainActivity;
import com.selnotec.bacsi24.patient.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyService extends FirebaseMessagingService {
    private static final String TAG = "VOV_CALL";
    private static final String CALL_CHANNEL_ID = "com.selnotec.call.notification";
    private static final String CHANNEL_NAME = "Vov Notification Channel";
    private static final String CHANNEL_DESC = "Channel for notification";
    NotificationCompat.Extender extender;
    private CatalystInstance catalystInstance;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // RemoteMessage.getData() is a string-to-string map, so every value arrives as text; the
        // nested "data" object must be parsed again below.
        JSONObject jsonObject = new JSONObject(remoteMessage.getData());
        Gson gson = new Gson();
        // Gson fills ObjectNotify from the payload's top-level keys.
        ObjectNotify notify = gson.fromJson(jsonObject.toString(), ObjectNotify.class);

        Context mContext = getApplicationContext();
        NotificationManager mNotificationManager;
        PowerManager powerManager;
        boolean isScreenOn;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager = getSystemService(NotificationManager.class);
        } else {
            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // Runs for every message, before the ended-call check below.
        IncomingCallModule.globalDisplayCall(mContext, jsonObject, mNotificationManager);

        // A missing or non-JSON "data", callStatus or callId throws JSONException; it is only
        // printed, and the wake-lock step still runs. For example, data
        // {"callStatus":"ended","callId":"42"} stops ringing, stores "42" and cancels the
        // notification.
        if (jsonObject.has("data")) {
            try {
                String callDataText = jsonObject.getString("data");
                JSONObject callData = new JSONObject(callDataText);
                String callStatus = callData.getString("callStatus");
                String callId = callData.getString("callId");
                if (callStatus.equals("ended")) {
                    Log.d(TAG, "onMessageReceived: " + callData);
                    IncomingCallModule.stopRinging(getApplicationContext());
                    IncomingCallModule.setEndedCallId(callId);
                    // Uses the same notification ID as Constants.CALL_NOTIFICATION_ID, so only the
                    // call notification is removed.
                    mNotificationManager.cancel(Constants.CALL_NOTIFICATION_ID);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // isInteractive exists from API 20; older devices fall back to isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = powerManager.isInteractive();
        } else {
            isScreenOn = powerManager.isScreenOn();
        }
        if (!isScreenOn) {
            // The bright lock with ACQUIRE_CAUSES_WAKEUP turns the screen on, and the partial lock
            // keeps the CPU running. Both use a 10000 ms timeout, so they release themselves after
            // 10 seconds without an explicit release call.
            PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "myapp:mywakelocktag");
            wl.acquire(10000);
            PowerManager.WakeLock wl_cpu = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:mywakelocktag");
            wl_cpu.acquire(10000);
        }
        Log.d("RemoteData", String.valueOf(notify));
        // A payload with push_flag 11 and type "calling" only adds log lines here.
        if (notify.push_flag == 11 && notify.type.equals("calling")) {
            Log.d("push_flag2 : ", notify.push_flag + "; type2" + notify.type);
            Log.d("push_flag2 : ", notify.push_flag + "; type2" + notify.type);
        }
    }

    private void pressAction(String action, String name, Bundle extras) {
        Intent i;
        i = new Intent(NotifyService.this, MainActivity.class);
        startActivity(i);

    }

    /**
     * Emits "answerCall" with accept set to true and the same id under both "uuid" and "callUUID".
     */
    private void sendEventAcceptCall(String uuid) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putBoolean("accept", true);
        writableMap.putString("uuid", uuid);
        writableMap.putString("callUUID", uuid);
        sendEvent("answerCall", writableMap);
    }

    /**
     * Sends the event to JavaScript through the device event emitter module of catalystInstance.
     */
    private void sendEvent(String eventName, WritableMap params) {
        catalystInstance.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    /**
     * Logs the received intent as a URI, then cancels every notification the app has posted,
     * whatever the intent's action.
     */
    public static class IntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "intentReceive: " + intent.toUri(0));

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();

        }
    }

}
