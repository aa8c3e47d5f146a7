package com.alnelia.raise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.alnelia.raise.Utils.Storage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void firstStart() {
        // Storage outlives a test: each test starts as a first start
        Storage.setupInstance(RuntimeEnvironment.getApplication()).delete("intro_shown");
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static int dotShown(ViewGroup dots, int index) {
        return shadowOf(((ImageButton) dots.getChildAt(index)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstStartShowsIntroAndIndicatorFollowsPager() {
        MainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.intro_pager);
        ViewGroup dots = activity.findViewById(R.id.intro_page_indicator);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.intro_container).getVisibility());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.drawable.circle_black, dotShown(dots, 0));

        dots.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.drawable.circle_gray, dotShown(dots, 0));
        assertEquals(R.drawable.circle_black, dotShown(dots, 2));

        pager.setCurrentItem(3);
        assertEquals(R.drawable.circle_black, dotShown(dots, 3));
    }
}
