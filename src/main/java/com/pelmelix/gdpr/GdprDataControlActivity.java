package com.pelmelix.gdpr;

import android.os.Bundle;

import com.pelmelix.signaltracker.R;

import e.h_2;

/**
 * Shows the data-control screen, whose content comes from its layout.
 */
public class GdprDataControlActivity extends h_2 {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gdpr_data_control);
  }
}
