/*
 * Unlike React Native's ReactActivity, it forwards no pause, resume or destroy events.
 */
package com.facebook.react;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for React Native's ReactActivity: on create it has the application's ReactNativeHost
 * start the app's component. No JS handles back, so back goes to invokeDefaultOnBackPressed.
 */
public abstract class ReactActivity extends AppCompatActivity {

  protected abstract String getMainComponentName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ((ReactApplication) getApplication()).getReactNativeHost().start(this, getMainComponentName());
  }

  @Override
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
