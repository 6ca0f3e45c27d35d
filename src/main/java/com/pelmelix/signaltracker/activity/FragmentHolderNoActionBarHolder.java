/*
 * A full-screen variant of the fragment holder. It drops the window title and locks portrait on
 * every Android version except 8.0 (API 26). It adds a DataPlanFragment when the "whichFragment"
 * extra equals "data plan set" in any case, passing all extras as its arguments; other names back
 * out. Going back fades this screen out.
 */
package com.pelmelix.signaltracker.activity;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelmelix.signaltracker.R;

import dataplan.DataPlanFragment;
import ui.BaseActivity;

public class FragmentHolderNoActionBarHolder extends BaseActivity {

    public String fragmentName = "";
    public Fragment fragment;
    public Bundle arguments;

    public FragmentHolderNoActionBarHolder() {
        new Handler();
    }

    @Override
    public void onBackPressed() {
        // The override runs after super.onBackPressed starts the finish, so the default exit
        // transition is replaced with a fade.
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, R.anim.activity_fade_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // requestWindowFeature has to be called before setContentView; the platform throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fragment_holder_no_action_bar);

        if (getIntent().getExtras() != null) {
            fragmentName = getIntent().getExtras().getString("whichFragment");
            arguments = getIntent().getExtras();
        } else {
            onBackPressed();
        }

        fragment = getSupportFragmentManager().findFragmentByTag(fragmentName);
        if (fragment == null) {
            if (fragmentName.equalsIgnoreCase("data plan set")) {
                fragment = new DataPlanFragment();
            }

            if (fragment != null) {
                if (arguments != null) {
                    fragment.setArguments(arguments);
                }

                final FragmentManager manager = getSupportFragmentManager();
                final FragmentTransaction ft = manager.beginTransaction();
                ft.add(R.id.fragment_holder, fragment, fragmentName);
                ft.commit();

            } else {
                // if there's no fragment to start, then finish.
                this.onBackPressed();
            }
        }

    }

}
