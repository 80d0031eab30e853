/*
 * Checks the push path and IncomingCallModule end to end under Robolectric, using Device's helpers
 * to launch, push, tap and inspect notifications. A test starts from reset module statics and
 * usually launches the app and marks it backgrounded. It then sends push data such as CALL_C1 and
 * checks the call notification, ringtone, vibration, wake lock, audio mode, JS events and started
 * activities. JS calls go through the host's callMethod.
 */
package com.selnotec.bacsi24.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.Callback;
import com.selnotec.bacsi24.patient.notify.NotifyService;
import com.selnotec.bacsi24.patient.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
  /**
   * A calling push for call c1 from doctor d7, with push_flag 11 given as a string; the tests
   * derive other pushes from it by text replacement.
   */
  private static final String CALL_C1 = "{\"push_flag\":\"11\",\"type\":\"calling\",\"call_id\":\"c1\","
      + "\"doctor_id\":\"d7\",\"body\":\"Your doctor is calling\"}";
  /**
   * An ended push: its data value is itself a JSON string holding callStatus ended and callId c1.
   */
  private static final String ENDED_C1 = "{\"data\":\"{\\\"callStatus\\\":\\\"ended\\\",\\\"callId\\\":\\\"c1\\\"}\"}";

  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
  private final List<String> events = new ArrayList<>();
  private final List<Object> callbackValues = new ArrayList<>();
  /**
   * Keeps only the first value of each callback call.
   */
  private final Callback callback = values -> callbackValues.add(values[0]);

  /**
   * The module's statics can outlive a test in the same JVM, so each test clears them to act like
   * a new process. Media info is also registered for each test.
   */
  @Before
  public void freshProcess() {
    IncomingCallModule.reactContext = null;
    IncomingCallModule.notifyContext = null;
    IncomingCallModule.audioManager = null;
    IncomingCallModule.mVibrate = null;
    IncomingCallModule.ringtonePlayer = null;
    IncomingCallModule.notifyPlayer = null;
    IncomingCallModule.isPlaying = false;
    IncomingCallModule.setEndedCallId(null);
    Device.registerMedia(app);
  }

  private void launchInBackground() throws Exception {
    Device.launch(app);
    Device.host(app).getReactContext().addEventListener((name, data) -> events.add(name + " " + data));
    // Drops the launch's own activity start, so later checks see only what a push or tap started.
    shadowOf(app).clearNextStartedActivities();
    // Cached importance makes the app count as backgrounded, the state in which the tests below
    // expect a call notification.
    Device.setImportance(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
  }

  private boolean vibrating() {
    return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
  }

  private void js(String method, Object... args) throws Exception {
    Device.host(app).callMethod(IncomingCallModule.MODULE_NAME, method, args);
  }

  @Test
  public void callingPushInBackgroundPostsCallNotificationAndRings() throws Exception {
    launchInBackground();
    // The screen is off as well as the app being backgrounded; in this state a full-screen intent
    // and a wake lock are expected.
    shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);

    Device.push(app, CALL_C1);

    Notification notification = Device.callNotification(app);
    assertEquals("com.selnotec.call.notification", notification.getChannelId());
    assertNotNull(notification.fullScreenIntent);
    View view = Device.callView(app, notification);
    assertEquals("Your doctor is calling", ((TextView) view.findViewById(R.id.tvTitle)).getText().toString());
    assertNotNull(view.findViewById(R.id.btnOk));
    assertNotNull(view.findViewById(R.id.btnCancel));
    assertTrue(IncomingCallModule.isPlaying);
    assertTrue(IncomingCallModule.ringtonePlayer.isPlaying());
    assertTrue(vibrating());
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void pushShowsNothingInForegroundOrForOtherPushes() throws Exception {
    Device.launch(app);
    Device.push(app, CALL_C1);
    // In the foreground a calling push posts nothing.
    assertEquals(0, notifications.getActiveNotifications().length);

    Device.setImportance(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    // Background pushes with push_flag 12, or with calling replaced by message in both type and
    // body, also post nothing, ring nothing and take no wake lock.
    Device.push(app, CALL_C1.replace("\"11\"", "\"12\""));
    Device.push(app, CALL_C1.replace("calling", "message"));
    assertEquals(0, notifications.getActiveNotifications().length);
    assertFalse(IncomingCallModule.isPlaying);
    assertNull(ShadowPowerManager.getLatestWakeLock());
  }

  @Test
  public void pushBeforeTheModuleExistsStillRings() throws Exception {
    // There is no launch here, so the module has no React context. The push alone must still
    // notify, ring and vibrate, and accept must still open MainActivity.
    Device.setImportance(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);

    Device.push(app, CALL_C1);

    assertNotNull(Device.callNotification(app));
    assertTrue(IncomingCallModule.ringtonePlayer.isPlaying());
    assertTrue(vibrating());

    Device.tap(app, "accept");
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void endedPushStopsRingingAndSuppressesOnlyThatCall() throws Exception {
    launchInBackground();
    Device.push(app, CALL_C1);

    // The ended push must clear the notification, stop ringing and leave ringtonePlayer null.
    Device.push(app, ENDED_C1);
    assertNull(Device.callNotification(app));
    assertFalse(IncomingCallModule.isPlaying);
    assertNull(IncomingCallModule.ringtonePlayer);

    // A repeated c1 push stays silent while a new call id c2 is still shown, so suppression is per
    // call id.
    Device.push(app, CALL_C1);
    assertNull(Device.callNotification(app));
    Device.push(app, CALL_C1.replace("c1", "c2"));
    assertNotNull(Device.callNotification(app));
  }

  @Test
  public void acceptTapReportsToJsStopsRingingAndOpensMainActivity() throws Exception {
    launchInBackground();
    AudioManager audio = app.getSystemService(AudioManager.class);
    Device.push(app, CALL_C1);
    // Ringing switches audio to communication mode; the accept tap must restore normal mode with
    // the speaker off.
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

    Device.tap(app, "accept");

    assertEquals(0, notifications.getActiveNotifications().length);
    // The event carries the doctor id, while getCallbackStatus below reports only the action and
    // call id.
    assertEquals(List.of("AndroidIncomingCallUI.accept {action=accept, callId=c1, doctorId=d7}"), events);
    assertFalse(IncomingCallModule.isPlaying);
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    // These three flags reuse a running MainActivity instead of stacking a new one.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
        opened.getFlags());
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    assertFalse(audio.isSpeakerphoneOn());
    js("getCallbackStatus", callback);
    assertEquals(Map.of("action", "accept", "callId", "c1"), callbackValues.get(0));
  }

  @Test
  public void declineAndBodyTaps() throws Exception {
    launchInBackground();
    Device.push(app, CALL_C1);

    Device.tap(app, "decline");
    // Decline reports endCall with no doctor id, stops ringing and still starts an activity.
    assertEquals(List.of("AndroidIncomingCallUI.endCall {action=decline, callId=c1}"), events);
    assertFalse(IncomingCallModule.isPlaying);
    assertNotNull(shadowOf(app).getNextStartedActivity());

    events.clear();
    Device.push(app, CALL_C1.replace("c1", "c2"));
    // A body tap clears the notification and opens MainActivity, but sends no event and leaves the
    // ringtone playing.
    Device.tap(app, "body");
    assertEquals(0, notifications.getActiveNotifications().length);
    assertTrue(events.isEmpty());
    assertTrue(IncomingCallModule.isPlaying);
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void notifyServiceReceiverClearsAllNotifications() throws Exception {
    launchInBackground();
    Device.push(app, CALL_C1);

    // An explicit broadcast to NotifyService's receiver; idling delivers it on the main looper
    // before the check.
    app.sendBroadcast(new Intent(app, NotifyService.IntentReceiver.class));
    shadowOf(android.os.Looper.getMainLooper()).idle();

    assertEquals(0, notifications.getActiveNotifications().length);
  }

  @Test
  public void jsCallsRingPlaySoundsAndReport() throws Exception {
    launchInBackground();

    js("playRinging");
    assertTrue(IncomingCallModule.ringtonePlayer.isPlaying());
    js("stopRinging");
    js("isRinging", callback);
    assertEquals(false, ((Map<?, ?>) callbackValues.get(0)).get("isPlaying"));
    assertFalse(vibrating());

    js("playSoundNotify");
    assertTrue(IncomingCallModule.notifyPlayer.isPlaying());
    MediaPlayer sound = IncomingCallModule.notifyPlayer;
    // ASSERT makes any call on this player in a wrong state fail the test, so stopSoundNotify must
    // end it cleanly. END means it was released, and the next play must work on a fresh player.
    shadowOf(sound).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
    js("stopSoundNotify");
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
    js("playSoundNotify");
    assertTrue(IncomingCallModule.notifyPlayer.isPlaying());

    // cancelNotification must remove the call notification posted by this push.
    Device.push(app, CALL_C1);
    js("cancelNotification");
    assertEquals(0, notifications.getActiveNotifications().length);

    // Checked only through its log line under the CalendarModule tag.
    js("createCalendarEvent", "checkup", "clinic");
    assertEquals("Create event called with name: checkup and location: clinic",
        ShadowLog.getLogsForTag("CalendarModule").get(0).msg);
  }
}
