/*
 * Hosts one of two area fragments, chosen by the "whichFragment" extra, and styles the toolbar for
 * it. The whole extras bundle becomes the fragment's arguments, so callers pass the name and the
 * fragment's own inputs in one intent. Names are matched without regard to case, and a name that
 * maps to no fragment backs out of the screen. The toolbar setup after that runs by the same name,
 * whether the fragment was just added or restored.
 */
package com.pelmelix.signaltracker.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelmelix.signaltracker.R;

import app.area.AreaHistoryFragment;
import app.area.AreaListFragment;
import ui.BaseActivity;

public class FragmentHolderActivity extends BaseActivity {

    /**
     * Empty when the intent has no extras, which matches none of the names below.
     */
    public String fragmentName = "";
    public Fragment fragment;
    public Bundle arguments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_holder);

        if (getIntent().getExtras() != null) {
            fragmentName = getIntent().getExtras().getString("whichFragment");
            arguments = getIntent().getExtras();
        } else {
            onBackPressed();
        }

        // After a recreation such as a rotation, the fragment manager restores the fragment under
        // this tag. The lookup then finds it, a second copy is not added, and the arguments it was
        // given come back with it.
        fragment = getSupportFragmentManager().findFragmentByTag(fragmentName);
        if (fragment == null) {
            if (fragmentName.equalsIgnoreCase("Custom Area List")) {
                fragment = new AreaListFragment();
            } else if (fragmentName.equalsIgnoreCase("Custom Area Item")) {
                fragment = new AreaHistoryFragment();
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

        if (fragmentName.equalsIgnoreCase("Set Data Plan")) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setVisibility(View.GONE);
        }
        if (fragmentName.equalsIgnoreCase("Custom Area List")) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            TextView titleView = findViewById(R.id.toolbar_title);
            titleView.setText(Html.fromHtml(getResources().getString(R.string.sh_saved_areas)));

            View savedAreaButton = findViewById(R.id.saved_area_button);
            savedAreaButton.setVisibility(View.GONE);
            View searchButton = findViewById(R.id.open_search_button);
            searchButton.setVisibility(View.GONE);
            View searchHolder = findViewById(R.id.search_bar_holder);
            searchHolder.setVisibility(View.GONE);

            // setSupportActionBar must come before getSupportActionBar, which returns the bar only
            // once a toolbar is installed. Setting the title to null leaves the custom
            // toolbar_title view as the only visible title.
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(null);

            // setElevation takes pixels, so this shadow depth does not scale with screen density.
            toolbar.setElevation(10.f);

            View feedbackButton = toolbar.findViewById(R.id.feedback_button);
            feedbackButton.setVisibility(View.GONE);
        } else if (fragmentName.equalsIgnoreCase("Custom Area Item")) {
            // Same setup as the list branch, except that the title view is cleared instead of set.
            Toolbar toolbar = findViewById(R.id.toolbar);
            TextView titleView = findViewById(R.id.toolbar_title);
            titleView.setText("");

            View savedAreaButton = findViewById(R.id.saved_area_button);
            savedAreaButton.setVisibility(View.GONE);
            View searchButton = findViewById(R.id.open_search_button);
            searchButton.setVisibility(View.GONE);
            View searchHolder = findViewById(R.id.search_bar_holder);
            searchHolder.setVisibility(View.GONE);

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(null);

            toolbar.setElevation(10.f);

            View feedbackButton = toolbar.findViewById(R.id.feedback_button);
            feedbackButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Home/Up button closes this screen
        if (id == android.R.id.home) {
            // Returning true marks the up press as handled, so the superclass is not asked about
            // it.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


}
