/*
 * Builds the screen where a user controls their collected data. The sharing switch shows and sets
 * M2Sdk's submit-data flag. The access and deletion buttons each save a Parse DataRequest object
 * tagged with the current installation, the device GUID from M2Sdk.getUuid and the device id,
 * using Type 1 for access and 2 for deletion. Each button disables itself while its save runs and
 * turns back on only after a failure. Results arrive later in a SaveCallback, so each callback
 * first checks that the fragment is still added.
 */
package com.pelmelix.gdpr.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.signaltracker.R;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.SaveCallback;

public class GDPRDataControlFragment extends Fragment {
  public Button dataAccessButton;
  public Button dataDeletionButton;
  public Switch allowSharingToggle;
  public View rootView;


  public GDPRDataControlFragment() {
    // Required empty public constructor
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The arguments are read into locals and not kept, so they have no effect on the screen.
    if (getArguments() != null) {
      String mParam1 = getArguments().getString("param1");
      String mParam2 = getArguments().getString("param2");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    rootView = inflater.inflate(R.layout.fragment_gdpr_data_control, container, false);
    allowSharingToggle = rootView.findViewById(R.id.allow_sharing_toggle);
    // The starting state comes from isSubmittingData, which reads the model's submitData field
    // rather than the submit_data preference that getSubmitData reads.
    allowSharingToggle.setChecked(M2Sdk.isSubmittingData());

    allowSharingToggle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A click has already toggled the switch, so isChecked is the new value. Because this is a
        // click listener, the setChecked call above does not trigger a write.
        boolean newValue = allowSharingToggle.isChecked();
        M2Sdk.setSubmitData(newValue);
      }
    });

    dataAccessButton = rootView.findViewById(R.id.data_access_button);
    dataAccessButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dataAccessButton.setEnabled(false);
        // Final so that the save callback can build the browser link from the same GUID that was
        // sent.
        final String uuid = M2Sdk.getUuid(getContext());
        ParseObject request = new ParseObject("DataRequest");
        ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
        request.put("Installation", currentInstallation);
        request.put("UUID", uuid);
        request.put("DeviceId", M2Sdk.getDeviceId());
        // Type 1 marks an access request; the deletion button saves the same class with Type 2.
        request.put("Type", 1);
        request.saveInBackground(new SaveCallback() {
          @Override
          public void done(ParseException ex) {
            // A screen left before the save finished shows nothing.
            if (!isAdded()) {
              return;
            }
            if (ex == null) {
              Toast.makeText(getContext(), "Request received.", Toast.LENGTH_LONG).show();
            } else {
              // On a script error the request page opens in a browser with the device GUID instead
              // of showing an error.
              if (ex.getCode() == ParseException.SCRIPT_ERROR) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://vendor.example/new/gdprRequest/" + uuid));
                startActivity(intent);
              } else {
                Toast.makeText(getContext(), "Could not save data request - " + ex.getMessage(),
                    Toast.LENGTH_LONG).show();
              }
              // Turned back on after both failure paths, including after opening the browser.
              // After a success the button stays disabled, so the same view cannot send the
              // request twice.
              dataAccessButton.setEnabled(true);
            }
          }
        });
      }
    });

    dataDeletionButton = rootView.findViewById(R.id.data_deletion_button);
    dataDeletionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dataDeletionButton.setEnabled(false);
        ParseObject request = new ParseObject("DataRequest");
        ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
        request.put("Installation", currentInstallation);
        request.put("UUID", M2Sdk.getUuid(getContext()));
        request.put("DeviceId", M2Sdk.getDeviceId());
        request.put("Type", 2);
        request.saveInBackground(new SaveCallback() {
          @Override
          public void done(ParseException ex) {
            if (!isAdded()) {
              return;
            }
            if (ex == null) {
              Toast.makeText(getContext(), "Request received.", Toast.LENGTH_LONG).show();
            } else {
              String message = ex.getMessage();
              // Unlike the access request, this toast leaves out the exception's message and there
              // is no browser fallback.
              Toast.makeText(getContext(), "Error Saving Request.", Toast.LENGTH_LONG).show();
              dataDeletionButton.setEnabled(true);
            }
          }
        });
      }
    });
    return rootView;
  }


  @Override
  public void onDetach() {
    super.onDetach();
  }
}
