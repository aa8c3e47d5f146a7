/*
 * Shows a four-page swipeable intro as a hosted page, each page a WebContainerFragment loading one
 * intro HTML file from the bundled content folder. onCreateView attaches the nested pager adapter
 * through the child fragment manager and wires each child of the indicator group so tapping it
 * jumps to the page at the same index. As page-change listener, onPageSelected then paints the
 * selected indicator black and the rest gray. Title, URL, close-button flag and background color
 * are stored for the hosting activity to read, and the color reaches the view once it is inflated.
 */
package com.alnelia.raise;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.ArrayList;

public class IntroFragment extends PageFragment implements ViewPager.OnPageChangeListener {

    private ViewPager introPager;
    /**
     * Color requested before the view exists; bgColorSet tells an explicit request apart from the
     * white default so onCreateView overrides the layout background only when asked.
     */
    private int backgroundColor = Color.WHITE;
    private boolean bgColorSet = false;
    private boolean showCloseBtn = false;
    private String title, url;
    /**
     * Filled in onCreateView in the indicator group's child order, so list index i matches pager
     * position i in onPageSelected.
     */
    private ArrayList<ImageButton> pageIndicatorBtns = new ArrayList<ImageButton>();

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void showCloseBtn(boolean show) {
        this.showCloseBtn = show;
    }

    @Override
    public boolean showCloseBtn() {
        return showCloseBtn;
    }

    @Override
    public void setBackgroundColor(int color) {
        bgColorSet = true;
        backgroundColor = color;
    }

    public IntroFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.intro_container, container, false);

        introPager = (ViewPager) rootView.findViewById(R.id.intro_pager);
        introPager.setAdapter(new IntroSlidePagerAdapter(getChildFragmentManager()));
        introPager.addOnPageChangeListener(this);
        ViewGroup introPageIndicator = (ViewGroup) rootView.findViewById(R.id.intro_page_indicator);

        for(int i = 0; i < introPageIndicator.getChildCount(); i++){
            pageIndicatorBtns.add((ImageButton) introPageIndicator.getChildAt(i));
            introPageIndicator.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped button's index among its siblings is the page to show, e.g. the
                    // third indicator child opens position 2.
                    introPager.setCurrentItem(((ViewGroup)v.getParent()).indexOfChild(v));
                }
            });
        }

        // Applies a color set before inflation; without this step the stored value would never
        // reach the view.
        if(bgColorSet){
            this.setBackgroundColor(backgroundColor);
            rootView.setBackgroundColor(backgroundColor);
        }

        return rootView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        for(int i = 0; i < pageIndicatorBtns.size(); i++){
            pageIndicatorBtns.get(i).setImageDrawable(getResources().getDrawable((i == position) ? R.drawable.circle_black : R.drawable.circle_gray));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Public and static so MainActivity can drive its own intro pager with it too.
     * FragmentStatePagerAdapter calls getItem whenever a page must be built, so each call returns
     * a new fragment with its URL set before it is attached.
     */
    public static class IntroSlidePagerAdapter extends FragmentStatePagerAdapter {
        public IntroSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            WebContainerFragment container = new WebContainerFragment();
            switch (position){
                case 0:
                    container.setUrl(MainActivity.CONTENT_ROOT_URL + "intro1.html");
                    break;
                case 1:
                    container.setUrl(MainActivity.CONTENT_ROOT_URL + "intro2.html");
                    break;
                case 2:
                    container.setUrl(MainActivity.CONTENT_ROOT_URL + "intro3.html");
                    break;
                case 3:
                    container.setUrl(MainActivity.CONTENT_ROOT_URL + "intro4.html");
                    break;
            }
            return container;
        }

        @Override
        public int getCount() {
            // Matches the four cases in getItem, so positions 0 to 3 are the only ones requested.
            return 4;
        }
    }
}
