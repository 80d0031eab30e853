/*
 * Shows its layout, then immediately starts MainActivity and finishes itself, so it only forwards
 * to the main screen.
 */
package com.selnotec.bacsi24.patient;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class IncommingCallActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_incomming_call);
    Intent intent = new Intent(IncommingCallActivity.this, MainActivity.class);
    startActivity(intent);
    finish();
  }
}
