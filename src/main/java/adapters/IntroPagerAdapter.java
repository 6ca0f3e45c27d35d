/*
 * Supplies one intro page per title to a ViewPager. Each page is a fresh IntroPageFragment that
 * receives only its index and looks up its heading and text in two string-array resources.
 */
package adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.pelmelix.signaltracker.R;

/**
 * The intro's pages, one per title; each page shows its heading and text.
 */
public class IntroPagerAdapter extends FragmentPagerAdapter {
    /**
     * Sets the page count, but page content comes from the resource arrays, so each array needs at
     * least titles.length entries or onCreateView throws ArrayIndexOutOfBoundsException.
     */
    public final String[] titles;

    public IntroPagerAdapter(FragmentManager fragmentManager, String[] titles) {
        super(fragmentManager);
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        // The index travels in the arguments bundle rather than a field, so a fragment the system
        // recreates still knows its page.
        Bundle arguments = new Bundle();
        arguments.putInt("page", position);
        Fragment page = new IntroPageFragment();
        page.setArguments(arguments);
        return page;
    }

    public static class IntroPageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.intro_page, container, false);
            // Both resource arrays are indexed by this same position, so their entries must stay
            // in matching order.
            int page = getArguments().getInt("page");
            ((TextView) view.findViewById(R.id.intro_page_title)).setText(getResources().getStringArray(R.array.intro_page_titles)[page]);
            ((TextView) view.findViewById(R.id.intro_page_text)).setText(getResources().getStringArray(R.array.intro_page_texts)[page]);
            return view;
        }
    }
}
