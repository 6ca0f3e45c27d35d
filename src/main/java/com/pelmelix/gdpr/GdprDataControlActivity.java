/*
 * Shows the GDPR data-control screen by setting its layout in onCreate; it adds no behavior of its
 * own.
 */
package com.pelmelix.gdpr;

import android.os.Bundle;

import com.pelmelix.signaltracker.R;

import androidx.appcompat.app.AppCompatActivity;

public class GdprDataControlActivity extends AppCompatActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gdpr_data_control);
  }
}
