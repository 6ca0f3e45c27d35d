/*
 * Mirrors the intro pager's selected page into the intro activity's currentPage and its dots
 * image.
 */
package ui;

import androidx.viewpager.widget.ViewPager;

import com.pelmelix.signaltracker.R;
import com.pelmelix.signaltracker.activity.IntroActivity;

/**
 * Keeps the intro's current page and its page dots in step with the pager.
 */
public class TabPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    /**
     * One drawable per intro page, indexed by page position, so the pager may have at most four
     * pages.
     */
    public static final int[] DOTS = {R.drawable.intro_dots_1, R.drawable.intro_dots_2, R.drawable.intro_dots_3, R.drawable.intro_dots_4};

    public final IntroActivity activity;

    public TabPageChangeListener(IntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        activity.currentPage = position;
        activity.dotsImage.setImageResource(DOTS[position]);
    }
}
