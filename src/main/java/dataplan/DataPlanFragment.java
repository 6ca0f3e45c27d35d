/*
 * Inflates data_plan_fragment without attaching it to the container, since the fragment manager
 * adds the returned view itself; no other setup is done.
 */
package dataplan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelmelix.signaltracker.R;

/**
 * The data plan screen.
 */
public class DataPlanFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.data_plan_fragment, container, false);
    }
}
