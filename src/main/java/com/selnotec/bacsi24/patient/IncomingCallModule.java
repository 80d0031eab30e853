/*
 * Plays the incoming-call ringtone and vibration, shows a full-screen call notification with
 * accept and decline buttons, and relays the user's choice to React Native. A push payload enters
 * through globalDisplayCall, which parses it with Gson. For a calling push that arrives while the
 * app is in the background, it posts the notification and starts ringing. Button taps reach
 * IntentReceiver, which clears notifications, stops ringing and emits an accept or endCall event.
 * It also records action and callId in static fields that isRinging and getCallbackStatus read
 * back. All player, vibrator and audio state is static, shared between the JavaScript-facing
 * methods and these static entry points.
 */
package com.selnotec.bacsi24.patient;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.selnotec.bacsi24.patient.notify.ObjectNotify;
import com.selnotec.bacsi24.patient.utils.CheckAppState;
import com.selnotec.bacsi24.patient.utils.Constants;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class IncomingCallModule extends ReactContextBaseJavaModule {
  private static final String TAG = "VOV_MODULE";
  public static final String MODULE_NAME = "IncomingCallModule";
  /**
   * Guards startRinging against overlapping starts. It is set when ringing begins and cleared by
   * stopRinging or when the clip finishes.
   */
  public static Boolean isPlaying = false;

  private static Map<String, String> allCalls = new HashMap<>();

  /**
   * Vibrator held by startRinging so that stopRinging and the completion listener can cancel it.
   * playNotifySound uses its own local Vibrator instead.
   */
  public static Vibrator mVibrate;
  public static MediaPlayer ringtonePlayer;
  public static MediaPlayer notifyPlayer;
  public static Activity mainActivity;

  /**
   * Audio mode and speakerphone state captured by startRinging before it switches to speaker
   * communication mode. They are restored when ringing is stopped or the clip ends.
   */
  public static int audioModeBeforeRinging;
  public static boolean speakerOnBeforeRinging;
  /**
   * Created lazily from whichever context first needs it, then reused by every later call.
   */
  public static AudioManager audioManager;

  /**
   * Id of a call already ended. globalDisplayCall skips any incoming call whose id matches it.
   */
  private static String endedCallId;
  /**
   * Context from the last globalDisplayCall. startRinging prefers it over reactContext, so ringing
   * can start when the push arrives outside React.
   */
  public static Context notifyContext;


  /**
   * Records a call id so that a later push for the same call shows no notification and plays no
   * ringtone.
   */
  public static void setEndedCallId(final String endedCallId) {
    IncomingCallModule.endedCallId = endedCallId;
  }

  /**
   * Plays the short notification clip once with a brief vibration. Before that it switches the
   * audio to in-call mode with the speakerphone on.
   */
  public static void playNotifySound(final Context context) {
    Log.d(TAG, "playNotifySound: ");

    // The previous player, playing or finished, is stopped and released before a new one is created
    // for this sound.
    if (notifyPlayer != null) {
      notifyPlayer.stop();
      notifyPlayer.release();
    }


    if (audioManager == null) {
      audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
    audioManager.setMode(AudioManager.MODE_IN_CALL);
    audioManager.setSpeakerphoneOn(true);

    // Pattern for pre-Q devices: three 300 ms pulses separated by 200 ms gaps, with amplitude 255
    // on the pulses and 0 in the gaps. Repeat index -1 plays it once.
    long[] pattern = {0, 300, 200, 300, 200, 300};
    int[] ampl = {0, 255, 0, 255, 0, 255};

    Vibrator mVibrate = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

    // From Android Q a single 1000 ms pulse is used instead, tagged with alarm usage through
    // AudioAttributes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      AudioAttributes audioAttributes = new AudioAttributes.Builder()
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .setUsage(AudioAttributes.USAGE_ALARM)
          .build();
      VibrationEffect effect = VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE);
      mVibrate.vibrate(effect, audioAttributes);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      mVibrate.vibrate(VibrationEffect.createWaveform(pattern, ampl, -1));
    } else {
      mVibrate.vibrate(pattern, -1);
    }


    // MediaPlayer.create returns an already prepared player, so start can follow directly.
    notifyPlayer = MediaPlayer.create(context, R.raw.nof_default);
    notifyPlayer.setLooping(false);
    notifyPlayer.start();
  }

  /**
   * Only a player that is still playing is stopped and released here. A finished one is released
   * by the next playNotifySound.
   */
  public static void stopNotifySound(final Context context) {
    try {

      if (notifyPlayer != null && notifyPlayer.isPlaying()) {
        notifyPlayer.stop();
        notifyPlayer.release();
        notifyPlayer = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Starts the ringtone and a vibration. It needs notifyContext or reactContext to be set, and any
   * exception is swallowed by the outer catch.
   */
  public static void startRinging() {
    Log.d(TAG, "startRinging: ");

    Context context = notifyContext != null ? notifyContext : reactContext;
    try {
      // A call made while already ringing returns at once, so repeated pushes don't stack players
      // or vibrations.
      if (isPlaying) {
        return;
      }

      isPlaying = true;
      if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
        ringtonePlayer.release();
        ringtonePlayer = null;
      }

      if (audioManager == null) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      }

      mVibrate = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

      // Pre-Q pattern of 300 ms pulses with 1000 ms pauses. Repeat index 1 loops from the first
      // pulse until cancel is called, unlike the one-shot notify pattern.
      long[] pattern = {0, 300, 1000, 300, 1000, 300, 1000, 0};
      int[] ampl = {0, 255, 0, 255, 0, 255, 0, 255};

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_ALARM)
            .build();

        // On Q and later the vibration is a single 10000 ms pulse rather than a repeating
        // waveform.
        VibrationEffect effect = VibrationEffect.createOneShot(10000, VibrationEffect.DEFAULT_AMPLITUDE);
        mVibrate.vibrate(effect, audioAttributes);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        mVibrate.vibrate(VibrationEffect.createWaveform(pattern, ampl, 1));
      } else {
        mVibrate.vibrate(pattern, 1);
      }

      // The current audio mode and speaker state are saved before they change, so that stopRinging
      // and the completion listener can restore them.
      audioModeBeforeRinging = audioManager.getMode();
      speakerOnBeforeRinging = audioManager.isSpeakerphoneOn();
      audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
      audioManager.setSpeakerphoneOn(true);


      ringtonePlayer = MediaPlayer.create(context, R.raw.love);
      // The clip plays once. When it ends, the listener clears isPlaying, cancels vibration,
      // restores the audio mode and releases the player, so ringing lasts one play of the clip.
      ringtonePlayer.setLooping(false);

      ringtonePlayer.start();

      ringtonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
          isPlaying = false;
          audioManager.setMode(audioModeBeforeRinging);
          audioManager.setSpeakerphoneOn(speakerOnBeforeRinging);
          mp.release();
          ringtonePlayer = null;
          try {
            if (mVibrate != null && mVibrate.hasVibrator()) {
              mVibrate.cancel();
              mVibrate = null;
            }
          } catch (Exception e) {
            e.printStackTrace();
          }

        }
      });
    } catch (Exception ex) {

    }
  }

  /**
   * Stops ringing early by releasing the player and cancelling vibration. The saved audio state is
   * restored only if a player still existed.
   */
  public static void stopRinging(Context context) {
    try {
      isPlaying = false;
      // 링잉 MediaPlayer 해제
      if (ringtonePlayer != null) {
        ringtonePlayer.release();
        ringtonePlayer = null;
        audioManager.setMode(audioModeBeforeRinging);
        audioManager.setSpeakerphoneOn(speakerOnBeforeRinging);
      }
      if (mVibrate != null && mVibrate.hasVibrator()) {
        mVibrate.cancel();
        mVibrate = null;
      }
    } catch (Exception ex) {

    }
  }

  /**
   * Parses the push JSON into ObjectNotify. It acts only when push_flag is 11, type is "calling",
   * the app is in the background and the call id differs from endedCallId. It then makes sure the
   * high-importance silent channel exists, posts the call notification and starts ringing.
   * jsonObject, notify.type and notificationManager must be non-null on this path.
   */
  public static void globalDisplayCall(final Context context, final Object jsonObject, final NotificationManager notificationManager) {
    notifyContext = context;
    boolean isAppIsInBackground = CheckAppState.isAppIsInBackground(context);

    String packageName = context.getPackageName();
    Uri.parse("android.resource://" + packageName + "/" + R.raw.love);
    Gson gson = new Gson();
    ObjectNotify notify = gson.fromJson(String.valueOf(jsonObject), ObjectNotify.class);
    Log.d("==jsonObject==", jsonObject.toString());
    if (notify.push_flag == 11 && notify.type.equals("calling")) {
      String callId = notify.call_id;
      Log.d(TAG, "globalDisplayCall: " + callId + "==ended callID ==" + endedCallId);

      if (isAppIsInBackground && !Objects.equals(callId, endedCallId)) {
        // The mask keeps the low 28 bits of the millisecond clock, so the value fits a
        // non-negative int request code and each full-screen intent gets a fresh one.
        long notificationId = System.currentTimeMillis() & 0xfffffff;

        Intent notifyIntent = new Intent(context, MainActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifyIntent.setAction(Constants.CALL_OPEN_ACTION);


        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, (int) notificationId, notifyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          NotificationChannel channel = new
              NotificationChannel(CALL_CHANNEL_ID,
              CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
          channel.setDescription(CHANNEL_DESC);
          // The channel is silent because the sound comes from startRinging's MediaPlayer.
          channel.setSound(null, null);
          if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
          }
        }

        Intent openIntent = new Intent(context, IntentReceiver.class);
        openIntent.putExtra(Constants.CALL_RESPONSE_ACTION_KEY, Constants.OPEN_PENDING_INTENT);
        openIntent.setAction(Constants.OPEN_PENDING_INTENT);
        // Request code 1000 is shared with acceptPendingIntent. The two stay separate PendingIntents
        // only because their actions differ.
        PendingIntent openPendingIntent = PendingIntent.getBroadcast(context, 1000, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.remote_view_call);
        customView.setTextViewText(R.id.tvTitle, notify.body);

        // The accept and decline intents carry the call and doctor ids so that IntentReceiver can
        // pass them on to JavaScript.
        Intent acceptIntent = new Intent(context, IntentReceiver.class);
        acceptIntent.putExtra(Constants.CALL_RESPONSE_ACTION_KEY, Constants.CALL_OPEN_ACTION);
        acceptIntent.putExtra(CALL_ID, notify.call_id);
        acceptIntent.putExtra(DOCTOR_ID, notify.doctor_id);
        acceptIntent.setAction(Constants.CALL_OPEN_ACTION);
        PendingIntent acceptPendingIntent = PendingIntent.getBroadcast(
            context,
            1000,
            acceptIntent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        customView.setOnClickPendingIntent(R.id.btnOk, acceptPendingIntent);

        Intent cancelIntent = new Intent(context, IntentReceiver.class);
        cancelIntent.putExtra(Constants.CALL_RESPONSE_ACTION_KEY, Constants.CALL_CANCEL_ACTION);
        cancelIntent.setAction(Constants.CALL_CANCEL_ACTION);
        cancelIntent.putExtra(CALL_ID, notify.call_id);
        cancelIntent.putExtra(DOCTOR_ID, notify.doctor_id);
        // Request code 1001 and its own action keep the decline PendingIntent separate from the
        // accept one.
        PendingIntent pCancelIntent = PendingIntent.getBroadcast(context, 1001, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        customView.setOnClickPendingIntent(R.id.btnCancel, pCancelIntent);

        // Show notification with custom view
        Notification notification = new NotificationCompat.Builder(context, CALL_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setSound(null)
            .setAutoCancel(true)
            .setContentIntent(openPendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .build();

        // The custom view is assigned directly to the expanded and heads-up layouts, replacing the
        // builder's default content there.
        notification.bigContentView = customView;
        notification.headsUpContentView = customView;
        // A fixed id means a newer call notification replaces an older one, and
        // dismissIncomingCallNotification can cancel it by that id.
        notificationManager.notify(Constants.CALL_NOTIFICATION_ID, notification);
        startRinging();
      }
    }
  }

  /// RN
  public static final int NOTIFICATION_ID = 1001;
  private static final String CALL_ID = "callId";
  private static final String DOCTOR_ID = "doctorId";

  private static final String CHANNEL_NAME = "Vov Notification Channel";
  private static final String CHANNEL_DESC = "Channel for notification";
  private static final String CALL_CHANNEL_ID = "com.selnotec.call.notification";

  /**
   * Set by the constructor. It is the fallback context for ringing and the target for emitted
   * events.
   */
  public static ReactApplicationContext reactContext;

  IncomingCallModule(ReactApplicationContext context) {
    super(context);
    Log.d(TAG, "init IncomingCallModule: ");
    reactContext = context;
    // The activity current when the module is created, which is null if none is attached yet.
    mainActivity = getCurrentActivity();
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  private static void dismissIncomingCallNotification(Context context) {
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(Constants.CALL_NOTIFICATION_ID);
  }

  @ReactMethod
  public void cancelNotification() {
    // Cancels every notification posted by the app, not only the call notification.
    NotificationManager notificationManager = (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancelAll();
  }

  /**
   * Reports whether the ringtone is still playing, together with the action and call id last
   * recorded by an accept or a decline.
   */
  @ReactMethod
  public void isRinging(Callback callback) {
    Log.d(TAG, "isRinging: " + isPlaying);

    WritableMap event = Arguments.createMap();
    event.putString("action", action);
    event.putString("callId", callId);
    event.putBoolean("isPlaying", isPlaying);

    callback.invoke(event);
  }

  @ReactMethod
  public void playRinging() {
    startRinging();
  }

  @ReactMethod
  public void stopRinging() {
    stopRinging(reactContext);
  }

  @ReactMethod
  public void playSoundNotify() {
    playNotifySound(reactContext);
  }

  @ReactMethod
  public void stopSoundNotify() {
    stopNotifySound(reactContext);
  }

  @ReactMethod
  public void createCalendarEvent(String name, String location) {
    Log.d("CalendarModule", "Create event called with name: " + name
        + " and location: " + location);
  }

  /**
   * Last response recorded by sendEventAcceptCall or sendEventEndCall. JavaScript that was not
   * listening when the button was tapped can poll it through isRinging or getCallbackStatus. The
   * fields are null until the first response.
   */
  private static String action;
  private static String callId;
  private static String doctorId;

  @ReactMethod
  public void getCallbackStatus(Callback callback) {
    Log.d(TAG, "getCallStatus: " + callId);

    if (callback != null) {
      WritableMap event = Arguments.createMap();
      event.putString("action", action);
      event.putString("callId", callId);
      callback.invoke(event);
    }
  }

  /**
   * Emits the accept event with the call and doctor ids and records the response for later
   * polling.
   */
  static void sendEventAcceptCall(String mCallId, String mDoctorId) {
    Log.d("CALL_ID", mCallId);
    WritableMap event = Arguments.createMap();
    event.putString("action", "accept");
    event.putString("callId", mCallId);
    event.putString("doctorId", mDoctorId);

    action = "accept";
    callId = mCallId;

    sendEvent("AndroidIncomingCallUI.accept", event);
  }

  /**
   * Unlike accept, the decline event carries only the call id.
   */
  static void sendEventEndCall(String mCallId, String mDoctorId) {
    WritableMap event = Arguments.createMap();
    event.putString("action", "decline");
    event.putString("callId", mCallId);

    action = "decline";
    callId = mCallId;

    sendEvent("AndroidIncomingCallUI.endCall", event);
  }

  /**
   * Events are dropped without notice when the React instance is not active. The stored action and
   * callId still let JavaScript pick up the response later.
   */
  private static void sendEvent(String eventName, WritableMap params) {
    Log.d("eventName", eventName);
    if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
  }

  /**
   * Handles taps on the call notification's body and its buttons. Each delivery first cancels all
   * notifications, then dispatches on the action-type extra.
   */
  public static class IntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      NotificationManager notificationManager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancelAll();
      Log.d(TAG, "intentReceive: " + intent.toUri(0));
      if (intent != null && intent.getExtras() != null) {
        String actionType = intent.getStringExtra(Constants.CALL_RESPONSE_ACTION_KEY);
        String mCallId = intent.getStringExtra(CALL_ID);
        String mDoctorId = intent.getStringExtra(DOCTOR_ID);


        Log.d("actionss", actionType);

        if (actionType != null) {
          performAction(context, actionType, mCallId, mDoctorId);
        }
      }
    }

    /**
     * Accept and decline notify JavaScript and stop ringing before bringing MainActivity forward,
     * while a tap on the body only dismisses the notification and opens the app.
     * FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called from a receiver context.
     */
    private void performAction(Context context, String actionIntent, String mCallId, String mDoctorId) {
      if (actionIntent.equals(Constants.CALL_OPEN_ACTION)) {
        if (actionIntent.equals(Constants.CALL_OPEN_ACTION)) {
          dismissIncomingCallNotification(context);
          sendEventAcceptCall(mCallId, mDoctorId);
          stopRinging(context);
        }
        try {
          Intent notifyIntent = new Intent(context, MainActivity.class);
          notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
              | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          context.startActivity(notifyIntent);

        } catch (Exception e) {
          e.printStackTrace();
        }
      } else if (actionIntent.equals(Constants.CALL_CANCEL_ACTION)) {
        dismissIncomingCallNotification(context);
        sendEventEndCall(mCallId, mDoctorId);
        stopRinging(context);
        try {
          Intent notifyIntent = new Intent(context, MainActivity.class);
          notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
              | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          context.startActivity(notifyIntent);

        } catch (Exception e) {
          e.printStackTrace();
        }
      } else if (actionIntent.equals(Constants.OPEN_PENDING_INTENT)) {
        dismissIncomingCallNotification(context);
        try {
          Intent notifyIntent = new Intent(context, MainActivity.class);
          notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
              | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          context.startActivity(notifyIntent);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
}
