/*
 * Drives the app in one Robolectric test. run launches the launcher activity, then turns each step
 * line into what Android, FCM or JS would do, such as a push to the registered messaging service,
 * a notification tap, a bridge call or a new process importance. After each known step it idles
 * the main looper, and report prints started activities, notifications, sound, the wake lock and
 * the lines in said. IncomingCallTest, LaunchTest and AuthResponseHandlerTest reuse the static
 * helpers.
 */
package com.selnotec.bacsi24.patient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Callback;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.video.MilatroVideo;
import com.selnotec.bacsi24.patient.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import core.LocalStorage;
import message.ServerMessage;
import milatro.connection.AuthResponseHandler;
import storage.UserStore;

/**
 * The README's start: plays the device under Robolectric. It launches the activity that the
 * manifest's launcher intent names, then follows the steps file given as -Dsteps=FILE, one step a
 * line, and prints what the app did after each. Run with -Dtest=Device.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Lines from JS events and callbacks, the SDK listener and the back, start and login steps;
   * report prints them and then clears them.
   */
  private final List<String> said = new ArrayList<>();
  /**
   * Written by the stats server's thread while the test thread reads and clears it, hence the
   * copy-on-write list.
   */
  private final List<String> stats = new CopyOnWriteArrayList<>();
  private ActivityController<? extends Activity> main;
  /**
   * Built by the first login step and reused by later ones.
   */
  private MilatroClient client;

  /** The device's media info for the app's raw sounds, which Robolectric's MediaPlayer needs. */
  static void registerMedia(Context context) {
    // Each raw sound gets 2000 ms of duration and no preparation delay, keyed by its
    // android.resource URI. Robolectric's MediaPlayer throws on a data source it has no info for.
    for (int raw : new int[] {R.raw.love, R.raw.nof_default}) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + raw),
          new ShadowMediaPlayer.MediaInfo(2000, 0));
    }
  }

  /**
   * The keyguard is locked first, so the activity starts as if over a lock screen. The activity
   * class comes from the manifest's launcher intent, which is null when there is none, and setup
   * runs the activity through create, start and resume.
   */
  static ActivityController<? extends Activity> launch(Context context) throws ClassNotFoundException {
    registerMedia(context);
    shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<?> activity = Class.forName(intent.getComponent().getClassName());
    return Robolectric.buildActivity(activity.asSubclass(Activity.class), intent).setup();
  }

  static ReactNativeHost host(Context context) {
    return ((ReactApplication) context.getApplicationContext()).getReactNativeHost();
  }

  /** FCM's part: the data, as strings, reaches the service that the manifest registers for it. */
  static void push(Context context, String json) throws Exception {
    // get(0) throws when no service has the MESSAGING_EVENT filter, and takes the first when there
    // are several.
    Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
    String name = context.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
    FirebaseMessagingService service = Robolectric.buildService(
        Class.forName(name).asSubclass(FirebaseMessagingService.class)).create().get();
    JSONObject data = new JSONObject(json);
    // FCM data is a string map, so getString turns each value into text; push_flag given as the
    // number 11 arrives as "11".
    Map<String, String> map = new TreeMap<>();
    for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
      String key = keys.next();
      map.put(key, data.getString(key));
    }
    // Called directly, so the app's handling runs on the test thread before push returns.
    service.onMessageReceived(new RemoteMessage.Builder("patient@fcm").setData(map).build());
  }

  /**
   * Replaces the process list with one entry for this package, which ActivityManager then reports;
   * IMPORTANCE_CACHED makes the app look backgrounded.
   */
  static void setImportance(Context context, int importance) {
    ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
        context.getPackageName(), Process.myPid(), new String[] {context.getPackageName()});
    info.importance = importance;
    shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(List.of(info));
  }

  /**
   * Null when no notification with that id is showing.
   */
  static Notification callNotification(Context context) {
    for (StatusBarNotification posted : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
      if (posted.getId() == Constants.CALL_NOTIFICATION_ID) {
        return posted.getNotification();
      }
    }
    return null;
  }

  /**
   * Inflates the expanded RemoteViews into a throwaway FrameLayout so their views can be found and
   * clicked; throws when bigContentView is null.
   */
  static View callView(Context context, Notification notification) {
    return notification.bigContentView.apply(context, new FrameLayout(context));
  }

  /** A tap on the call notification: its Accept or Decline button, or its body. */
  static void tap(Context context, String what) throws Exception {
    // Throws when there is no call notification; any word other than body or accept clicks
    // Decline.
    Notification notification = callNotification(context);
    if (what.equals("body")) {
      notification.contentIntent.send();
    } else {
      callView(context, notification).findViewById(what.equals("accept") ? R.id.btnOk : R.id.btnCancel).performClick();
    }
    // Runs what the tap posted to the main thread.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void run() throws Exception {
    // Added after launch, so events sent during launch are not printed.
    main = launch(app);
    host(app).getReactContext().addEventListener((name, data) -> said.add("event " + name + " " + data));
    report("launch");
    // A line splits into a command and the rest: "store k v" gives store and "k v", and a line
    // with no space gives an empty argument.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
      String[] step = line.trim().split(" ", 2);
      String arg = step.length > 1 ? step[1] : "";
      switch (step[0]) {
        case "push": push(app, arg); break;
        case "tap": tap(app, arg); break;
        case "js": js(arg); break;
        case "background": setImportance(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED); break;
        case "foreground": setImportance(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND); break;
        case "screen-off": shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false); break;
        case "back":
          main.get().onBackPressed();
          said.add("task moved to back: " + shadowOf(main.get()).isTaskMovedToBack());
          break;
        case "start":
          // Builds an activity of the app's own package, such as start IncommingCallActivity, and
          // prints whether it finished itself during setup.
          Activity started = Robolectric.buildActivity(
              Class.forName(app.getPackageName() + "." + arg).asSubclass(Activity.class)).setup().get();
          said.add(arg + " finishing: " + started.isFinishing());
          break;
        case "store":
          String[] keyValue = arg.split(" ", 2);
          LocalStorage.getInstance(app).setValue(keyValue[0], keyValue[1]);
          break;
        case "login": login(arg); break;
        // Unknown words and blank lines skip both the idle and the report.
        default: continue;
      }
      shadowOf(Looper.getMainLooper()).idle();
      report(line.trim());
    }
  }

  /** A JS call: a method name, then its string arguments; a callback argument prints its values. */
  private void js(String call) throws Exception {
    // Split on single spaces, so no argument can contain a space.
    String[] parts = call.split(" ");
    String method = parts[0];
    Callback print = values -> said.add("callback " + List.of(values));
    // These two methods get the callback as their only argument, and any words after them are
    // dropped. Other methods get their words as strings, so createCalendarEvent checkup clinic
    // passes two arguments.
    boolean takesCallback = method.equals("isRinging") || method.equals("getCallbackStatus");
    Object[] args = takesCallback ? new Object[] {print} : List.of(parts).subList(1, parts.length).toArray();
    host(app).callMethod(IncomingCallModule.MODULE_NAME, method, args);
  }

  /** A stats receiver on this machine: each batch posted to it is added to received as "room size". */
  public static HttpServer statsServer(List<String> received) throws Exception {
    // Port 0 lets the system pick a free loopback port; a backlog of 0 means the default.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/stats", exchange -> {
      try {
        // A batch of two stats for room r1 is recorded as "r1 2". Malformed JSON is recorded as
        // the error text instead of being lost on the server thread.
        JSONObject batch = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        received.add(batch.getString("roomId") + " " + batch.getJSONArray("stats").length());
      } catch (JSONException e) {
        received.add(e.toString());
      }
      // Length -1 sends 200 with no body.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    return server;
  }

  public static String statsUrl(HttpServer server) {
    return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/stats";
  }

  /** The app's SDK listener: each call is added to heard. */
  public static MilatroConnectionListener listener(List<String> heard) {
    // AuthResponseHandlerTest compares these exact texts.
    return new MilatroConnectionListener() {
      @Override
      public void onConnectionConnected(MilatroClient client, boolean isReconnecting) {
        heard.add("listener connected, reconnecting: " + isReconnecting);
      }

      @Override
      public void onConnectionError(MilatroClient client, MilatroError error) {
        heard.add("listener error " + error);
      }

      @Override
      public void onRequestNewToken(MilatroClient client) {
        heard.add("listener asked for a new token");
      }
    };
  }

  /** The SDK's dispatcher's part: the login reply handed to AuthResponseHandler for the app's client. */
  private void login(String reply) throws Exception {
    // Same setup as AuthResponseHandlerTest's client method, done once so later logins reuse the
    // client and its stats server.
    if (client == null) {
      client = new MilatroClient(app, new SocketAddress("localhost", 0, "localhost"), listener(said));
      client.k = statsUrl(statsServer(stats));
      client.m = "token";
    }
    new AuthResponseHandler().onAuthResponse(client, new ServerMessage("authen", new JSONObject(reply)));
    client.l.submit(() -> { }).get();
    said.add("client logged in: " + client.h + ", user " + client.n + ", project " + client.o
        + ", keep-alive running: " + client.g.running + ", socket " + client.e.host + ":" + client.e.port);
    if (client.n != null) {
      said.add("stored user " + client.n + ": " + UserStore.getInstance(app).getUser(client.n).getName());
    }
    // Printed and then cleared, so each login step shows only the messages and batches recorded
    // since the last one.
    client.f_3.queue.forEach(message -> said.add("send queue: " + message));
    client.f_3.queue.clear();
    stats.forEach(batch -> said.add("stats server got room " + batch));
    stats.clear();
    if (MilatroVideo.a != null) {
      MilatroVideo.a.forEach(ice -> said.add("ICE server " + ice.urls));
    }
  }

  /**
   * Started activities and said show what happened since the last report; notifications, sound and
   * the wake lock show the current state.
   */
  private void report(String step) {
    System.out.println("> " + step);
    Intent started;
    // getNextStartedActivity removes what it returns, so each start prints once; NEW_TASK,
    // SINGLE_TOP and REORDER_TO_FRONT together print as 0x30020000.
    while ((started = shadowOf(app).getNextStartedActivity()) != null) {
      System.out.println("  started " + started.getComponent().getShortClassName() + " flags 0x"
          + Integer.toHexString(started.getFlags()));
    }
    for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      Notification n = posted.getNotification();
      // Only notifications with an expanded view show their tvTitle text.
      String text = n.bigContentView == null ? "" : " \""
          + ((TextView) callView(app, n).findViewById(R.id.tvTitle)).getText() + "\"";
      System.out.println("  notification " + posted.getId() + " on " + n.getChannelId() + text
          + (n.fullScreenIntent != null ? ", full-screen" : ""));
    }
    // A null notifyPlayer counts as no notify sound.
    System.out.println("  ringing: " + IncomingCallModule.isPlaying + ", vibrating: "
        + shadowOf(app.getSystemService(Vibrator.class)).isVibrating() + ", notify sound: "
        + (IncomingCallModule.notifyPlayer != null && IncomingCallModule.notifyPlayer.isPlaying()));
    // Only the latest wake lock is checked.
    PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
    if (wakeLock != null && wakeLock.isHeld()) {
      System.out.println("  wake lock held");
    }
    said.forEach(line -> System.out.println("  " + line));
    said.clear();
  }
}
