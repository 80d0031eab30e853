/*
 * Hosts the React Native screen: it shows a splash screen, lets itself appear over the lock screen
 * and wake the display, moves the app to the background on back press, and exposes itself through
 * a static field.
 */
package com.selnotec.bacsi24.patient;

import android.app.Activity;
import android.app.KeyguardManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.react.ReactActivity;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {

  private static final String TAG = "VOV_MODULE";
  /**
   * Set only in getMainComponentName, so it stays null until React Native asks for the component
   * name.
   */
  public static Activity mActivity;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SplashScreen.show(this, R.style.SplashScreenTheme);
    // API 27 and up use the activity's own lock-screen methods and ask the keyguard to dismiss;
    // older versions get the same effect from window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
      KeyguardManager keyguardManager = (KeyguardManager) getSystemService(this.KEYGUARD_SERVICE);
      if (keyguardManager != null) {
        keyguardManager.requestDismissKeyguard(this, null);
      }
    } else {
      this.getWindow().addFlags
              (
                      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                              WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                              WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
              );
    }
    Log.d(TAG, "onCreate: " );
  }

  @Override
  protected void onResume() {

    Log.d(TAG, "onResume: " );
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    Log.d(TAG, "onDestroy: " );
    super.onDestroy();
  }

  @Override
  public void invokeDefaultOnBackPressed() {
    // Sends the whole task to the background instead of finishing the activity.
    moveTaskToBack(true);
  }
  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    mActivity = this;
    return "VOVCUSTOMER";
  }
}
