/*
 * Checks launch and the incoming-call activity. Device.launch must bring up MainActivity with its
 * splash dialog over the locked keyguard and register the module and its statics, and back must
 * send the task behind without finishing the activity.
 */
package com.selnotec.bacsi24.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.ReactNativeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void launchShowsSplashOverLockScreenAndBuildsTheModule() throws Exception {
    Activity main = Device.launch(app).get();

    assertTrue(main instanceof MainActivity);
    // The splash is a dialog that is already showing right after launch.
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertTrue(shadowOf(main).getShowWhenLocked());
    assertTrue(shadowOf(main).getTurnScreenOn());
    ReactNativeHost host = Device.host(app);
    assertEquals("VOVCUSTOMER", host.getMainComponentName());
    assertTrue(host.getModule("IncomingCallModule") instanceof IncomingCallModule);
    // The module's static reactContext and mainActivity must point at this launch's context and
    // activity.
    assertSame(host.getReactContext(), IncomingCallModule.reactContext);
    assertSame(main, IncomingCallModule.mainActivity);

    main.onBackPressed();
    assertTrue(shadowOf(main).isTaskMovedToBack());
    assertTrue(!main.isFinishing());
  }

  @Test
  public void incommingCallActivityOpensMainActivityAndFinishes() {
    // Setup alone must start MainActivity and leave IncommingCallActivity finishing.
    Activity activity = Robolectric.buildActivity(IncommingCallActivity.class).setup().get();

    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }
}
