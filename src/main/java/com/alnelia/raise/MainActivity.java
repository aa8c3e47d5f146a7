/*
 * Hosts the app's web-content pages in one fragment slot and navigates between them as a back
 * stack keyed by URL. Tab changes, the first-run intro and links reported by content through
 * onFragmentInteraction all go through changeUri, which pops back to an earlier page (goBackTo) or
 * pushes a new one (goTo), then refreshes toolbar title, close button and colors in
 * onFragmentLoaded. Each entry and its fragment are tagged with the page URL minus its query.
 * Because pops and commits run later, each path adjusts the up-button check by the change it just
 * queued.
 */
package com.alnelia.raise;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnelia.raise.Components.TabBar;
import com.alnelia.raise.Utils.Storage;

import java.util.List;

public class MainActivity extends AppCompatActivity implements WebContainerFragment.OnFragmentInteractionListener, ViewPager.OnPageChangeListener {
    /**
     * Root of the bundled HTML content; page URIs append a file name and query parameters such as
     * title, reset, show_close_btn, direction and reload_target.
     */
    public static final String CONTENT_ROOT_URL = "file:///android_asset/content/";
    FragmentManager fm = getSupportFragmentManager();
    Toolbar toolbar;
    TextView toolbarTitle;
    ImageView toolbarLogo;
    ImageButton toolbarCloseBtn;
    View toolbarDivider, mainFragment, rootView;
    /**
     * lightStatusBar becomes true only after a dark page was styled on API 23+, so status bar
     * changes run only on a switch between schemes. introShown is true while the intro overlay is
     * up; the next goTo clears it.
     */
    boolean lightStatusBar = false, introShown = false;
    TabBar tabBar;
    private ViewPager introPager;
    private RelativeLayout introContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must run before the intro_shown lookup below and the save in goTo, which both use
        // getInstance.
        Storage.setupInstance(this);

        // Replace the VM policy with an empty one that detects nothing
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        rootView = findViewById(R.id.root_view);
        mainFragment = findViewById(R.id.main_fragment);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        updateBackBtn();
        getSupportActionBar().setTitle("");
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarLogo = (ImageView) findViewById(R.id.toolbar_logo);
        toolbarDivider = findViewById(R.id.toolbar_divider);
        toolbarCloseBtn = (ImageButton) findViewById(R.id.toolbar_close_btn);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tabBar = (TabBar) findViewById(R.id.tab_bar);
        // Each tab resets the stack via reset=true; tab 2 hosts the swipeable IntroFragment as its
        // page instead of a plain web container.
        tabBar.setTabChangedListener(new TabBar.TabChangeListener() {
            @Override
            public void onTabChanged(int index) {
                switch (index){
                    case 0:
                        changeUri(Uri.parse(CONTENT_ROOT_URL + "index.html?category=home&reset=true"));
                        break;
                    case 1:
                        changeUri(Uri.parse(CONTENT_ROOT_URL + "tracker.html?category=tracker&reset=true&title=Track your progress"));
                        break;
                    case 2:
                        changeUri(Uri.parse(CONTENT_ROOT_URL + "intro1.html?category=info&reset=true&title=Info&show_close_btn=true"), new IntroFragment());
                        break;
                    default:
                        break;
                }

            }
        });

        // Only index 0 reacts here, loading a fresh home page with the stack reset.
        tabBar.setTabTappedListener(new TabBar.TabTappedListener() {
            @Override
            public void onTabTapped(int index) {
                switch (index){
                    case 0:
                        changeUri(Uri.parse(CONTENT_ROOT_URL + "index.html?category=home&reset=true"));
                        break;
                    default:
                        break;
                }
            }
        });

        introContainer = (RelativeLayout) findViewById(R.id.intro_container);
        introPager = (ViewPager) findViewById(R.id.intro_pager);
        introPager.addOnPageChangeListener(this);

        // The flag is stored as a string; Boolean.valueOf gives false for a missing value, so a
        // first launch shows the intro and later launches open the home page.
        if(!Boolean.valueOf(Storage.getInstance().load("intro_shown"))){
            showIntro();
        } else {
            changeUri(Uri.parse(CONTENT_ROOT_URL + "index.html?category=home"));
        }
    }

    /**
     * Alpha goes back to 1 because goTo fades the overlay to 0 when dismissing it.
     * onPageSelected(0) marks the first indicator, and updateColors(null) takes the intro branch
     * because introShown is already true.
     */
    private void showIntro(){
        clearBackStack();
        introShown = true;
        introPager.setAdapter(new IntroFragment.IntroSlidePagerAdapter(fm));
        introContainer.setAlpha(1);
        introContainer.setVisibility(View.VISIBLE);
        onPageSelected(0);
        updateColors(null);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private PageFragment goTo(Uri uri){
        return goTo(uri, null);
    }

    /**
     * A null fragment becomes a new WebContainerFragment; either way it gets title, full URL and
     * close-button flag from the query. A showing intro forces a reset, so the first page after it
     * replaces the stack.
     */
    private PageFragment goTo(Uri uri, PageFragment fragment){
        // Read before any clearing, so the slide animation depends on pages that existed before
        // this call, even on a reset.
        int backStackCount = fm.getBackStackEntryCount();
        if(fragment == null){
            fragment = new WebContainerFragment();
        }
        fragment.setTitle(uri.getQueryParameter("title"));
        fragment.setUrl(uri.toString());
        fragment.showCloseBtn(uri.getBooleanQueryParameter("show_close_btn", false));
        boolean reset = introShown || uri.getBooleanQueryParameter("reset", false);

        if(reset){
            clearBackStack();
        }

        // First navigation after the intro: persist that it was seen, move the tab bar to index 0,
        // and fade the overlay over 300 ms, setting GONE only when the fade ends.
        if(introShown){
            Storage.getInstance().save("intro_shown", String.valueOf(true));
            tabBar.selectItem(0, false);
            introShown = false;
            introContainer.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    introContainer.setVisibility(View.GONE);
                }
            });
        }

        // Add or replace the fragment in the main_fragment view,
        // and add the transaction to the back stack
        FragmentTransaction transaction = fm.beginTransaction();
        if(backStackCount > 0){
            transaction.setCustomAnimations(R.animator.fragment_slide_left_enter, R.animator.fragment_slide_left_exit, R.animator.fragment_slide_right_enter, R.animator.fragment_slide_right_exit);
        }
        String urlID = getURLID(uri);
        // Reset replaces the slot content on the emptied stack; otherwise the page is added on top
        // so the one beneath stays for going back. Entry name equals fragment tag so both can be
        // found by URL ID.
        if(reset){
            transaction.replace(R.id.main_fragment, fragment, urlID);
        } else {
            transaction.add(R.id.main_fragment, fragment, urlID);
        }
        transaction.addToBackStack(urlID);

        // Commit the transaction
        transaction.commit();

        // The commit has not run yet, so +1 counts this entry: after a reset 0+1=1 hides the up
        // arrow, pushing onto one page gives 1+1=2 and shows it.
        updateBackBtn(+1);
        return fragment;
    }

    /**
     * pops is minus the number of entries above the first match below the top, correcting the
     * up-button check before the pop runs. E.g. 4 entries, match at index 1: pops = -(4-1-1) = -2,
     * and 4-2=2 keeps the arrow. With no tagged fragment nothing is popped and null is returned.
     */
    private WebContainerFragment goBackTo(Uri uri) {
        String urlID = getURLID(uri);
        int pops = 0;
        Fragment fragment = null;
        if(urlID != null){
            fragment = fm.findFragmentByTag(urlID);
            if(fragment != null){
                int backStackCount = fm.getBackStackEntryCount();
                for(int i = 0; i < backStackCount-1; i++){
                    String backTag = fm.getBackStackEntryAt(i).getName();
                    if(urlID.equals(backTag)){
                        pops = -(backStackCount-1-i);
                        break;
                    }
                }
                fm.popBackStack(urlID, 0);
                updateBackBtn(pops);
            }
            return (WebContainerFragment) fragment;
        }
       return null;
    }

    private void clearBackStack() {
        // Immediate, so updateBackBtn right after already sees 0 entries and goTo's replace starts
        // from an empty stack.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        updateBackBtn();
    }

    /**
     * Scheme, authority and path only, so URIs differing just in query parameters such as title or
     * reset map to one tag.
     */
    private String getURLID(Uri uri){
        return(uri.getScheme() + "://" + uri.getAuthority() + uri.getPath());
    }

    private void updateBackBtn(){
        updateBackBtn(0);
    }

    /**
     * offset counts entries queued but not yet applied (positive) or being popped (negative); the
     * arrow shows only when more than one page would remain.
     */
    private void updateBackBtn(int offset) {
        int backStackCount = fm.getBackStackEntryCount();
        getSupportActionBar().setDisplayHomeAsUpEnabled(backStackCount+offset > 1);
        getSupportActionBar().setDisplayShowHomeEnabled(backStackCount+offset > 1);
    }

    private void changeUri(Uri uri){
        changeUri(uri, null);
    }

    /**
     * direction=back pops to an existing page and, with reload_target=true, reloads its web view;
     * any other URI pushes a page. onFragmentLoaded ignores a null result, e.g. when goBackTo
     * found no match.
     */
    private void changeUri(Uri uri, PageFragment fragment){
        String direction = uri.getQueryParameter("direction");
        PageFragment pageFragment;
        if(direction != null && direction.equals("back")){
            pageFragment = goBackTo(uri);
            if(pageFragment != null && Boolean.valueOf(uri.getQueryParameter("reload_target"))){
                if(pageFragment instanceof WebContainerFragment){
                    WebContainerFragment webContainerFragment = (WebContainerFragment) pageFragment;
                    webContainerFragment.getWebView().reload();
                }
            }
        } else {
            pageFragment = goTo(uri, fragment);
        }
        onFragmentLoaded(pageFragment);
    }

    // Interface method to interact from content to Android UI
    @Override
    public void onFragmentInteraction(Uri uri) {
        changeUri(uri);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * With the intro showing, bars and backgrounds take the intro color. Otherwise a null fragment
     * changes nothing, and a page whose path ends in index.html, e.g.
     * content/index.html?category=home, gets the dark scheme with the logo; any other gets the
     * light scheme with the title.
     */
    private void updateColors(PageFragment fragment) {
        if(introShown){
            int bgColor = Color.parseColor("#F5F4F4");
            toolbar.setBackgroundColor(bgColor);
            mainFragment.setBackgroundColor(bgColor);
            rootView.setBackgroundColor(bgColor);
            toolbarDivider.setBackgroundColor(bgColor);
            if(lightStatusBar && Build.VERSION.SDK_INT >= 23){
                Window window = getWindow();
                // Update the status bar icon colors
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(bgColor);
                View decor = window.getDecorView();
                decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                lightStatusBar = false;
            }
        } else {
            if(fragment == null){
                return;
            }
            List<String> paths = Uri.parse(fragment.getUrl()).getPathSegments();
            if(paths.size() > 0 && "index.html".equals(paths.get(paths.size()-1))){
                int darkBgColor = getResources().getColor(R.color.darkBackground);
                toolbar.setBackgroundColor(darkBgColor);
                mainFragment.setBackgroundColor(darkBgColor);
                fragment.setBackgroundColor(darkBgColor);
                rootView.setBackgroundColor(darkBgColor);
                toolbarDivider.setBackgroundColor(Color.parseColor("#707070"));
                toolbarTitle.setVisibility(View.GONE);
                toolbarLogo.setVisibility(View.VISIBLE);
                if(!lightStatusBar && Build.VERSION.SDK_INT >= 23){
                    Window window = getWindow();
                    // Update the status bar icon colors
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(darkBgColor);
                    View decor = window.getDecorView();
                    decor.setSystemUiVisibility(decor.getSystemUiVisibility() ^ View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    lightStatusBar = true;
                }
            } else {
                int lightBgColor = getResources().getColor(R.color.lightBackground);
                toolbar.setBackgroundColor(lightBgColor);
                mainFragment.setBackgroundColor(lightBgColor);
                fragment.setBackgroundColor(lightBgColor);
                rootView.setBackgroundColor(lightBgColor);
                toolbarDivider.setBackgroundColor(getResources().getColor(R.color.themeColor));
                toolbarTitle.setVisibility(View.VISIBLE);
                toolbarLogo.setVisibility(View.GONE);
                if(lightStatusBar && Build.VERSION.SDK_INT >= 23){
                    Window window = getWindow();
                    // Update the status bar icon colors
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(lightBgColor);
                    View decor = window.getDecorView();
                    decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    lightStatusBar = false;
                }
            }
        }
    }

    /**
     * The title comes from the URL's title parameter, then the fragment's stored title, then the
     * fixed text RAISE.
     */
    private void onFragmentLoaded(PageFragment fragment){
        if(fragment == null){
            return;
        }
        hideKeyboard();

        String title = null;
        Uri uri = Uri.parse(fragment.getUrl());
        if (uri != null) {
            title = uri.getQueryParameter("title");
        }
        if (title == null) {
            title = fragment.getTitle();
        }

        toolbarTitle.setText(title == null ? "RAISE" : title);

        toolbarCloseBtn.setVisibility(fragment.showCloseBtn() ? View.VISIBLE : View.GONE);
        findViewById(R.id.toolbar_close_label).setVisibility(toolbarCloseBtn.getVisibility());

        updateColors(fragment);
    }


    // Close button handler; pops the current page immediately
    public void closeCurrentPage(View v){
        // One page left: selects tab 0 instead of finishing the activity.
        if(fm.getBackStackEntryCount() == 1){
            tabBar.selectItem(0);
        } else {
            onBackPressed(false);
        }
    }

    // Android back button triggers this with animation
    @Override
    public void onBackPressed() {
        onBackPressed(true);
    }

    /**
     * The next page is the fragment tagged by the second-to-last entry, found before popping;
     * updateBackBtn(-1) counts the pop before it runs. One entry finishes the activity; none falls
     * back to default handling.
     */
    public void onBackPressed(boolean animated) {
        int backStackCount = fm.getBackStackEntryCount();
        FragmentManager.BackStackEntry backStackEntry;
        PageFragment pageFragment;
        if(backStackCount == 1){
            finish();
        } else if(backStackCount > 1) {
            backStackEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 2);
            pageFragment = (PageFragment) fm.findFragmentByTag(backStackEntry.getName());
            updateBackBtn(-1);
            if (animated) {
                fm.popBackStack();
            } else {
                fm.popBackStackImmediate();
            }
            onFragmentLoaded(pageFragment);
        } else {
            super.onBackPressed();
        }
    }

    public void introBtnTapped(View v) {
        // Same index-to-page mapping as the indicators in IntroFragment, for the overlay's own
        // pager.
        introPager.setCurrentItem(((ViewGroup)v.getParent()).indexOfChild(v));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        ViewGroup introPageIndicator = (ViewGroup) findViewById(R.id.intro_page_indicator);
        for(int i = 0; i < introPageIndicator.getChildCount(); i++){
            ((ImageButton) introPageIndicator.getChildAt(i)).setImageDrawable(getResources().getDrawable((i == position) ? R.drawable.circle_black : R.drawable.circle_gray));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
