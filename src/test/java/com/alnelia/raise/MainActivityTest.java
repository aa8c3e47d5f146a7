/*
 * Drives MainActivity end to end under Robolectric. Each test starts the activity, idles the main
 * looper, then taps links, tabs and toolbar buttons and checks the back stack, toolbar, tab bar
 * and Storage. page() returns the fragment named by the top back-stack entry. slide() returns the
 * current web slide inside an intro pager, and tap() hands a link to a page's WebViewClient.
 * Whether the intro appears depends on the Storage key "intro_shown": firstStart deletes it before
 * every test, and startAtHome saves it before starting.
 */
package com.alnelia.raise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alnelia.raise.Utils.Storage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Base of the bundled pages; tests append page names and query parameters to it.
     */
    private static final String CONTENT = MainActivity.CONTENT_ROOT_URL;
    private MainActivity activity;

    @Before
    public void firstStart() {
        // Storage outlives a test: each test starts as a first start
        Storage.setupInstance(RuntimeEnvironment.getApplication()).delete("intro_shown");
    }

    private void start() {
        // Calling start() twice in one test builds a second activity, and the field then points at
        // it, while Storage keeps its values.
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        idle();
    }

    private void startAtHome() {
        // Saved before start() so that the activity opens on the home page instead of the intro,
        // as linkInSlideFinishesIntro also shows.
        Storage.getInstance().save("intro_shown", "true");
        start();
    }

    private static void idle() {
        // Runs tasks due within the next second, so work posted with a delay of up to one second
        // also runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static int dotShown(ViewGroup dots, int index) {
        // Compares the resource id the dot's drawable was created from, not its pixels, so tests
        // check against R.drawable ids.
        return shadowOf(((ImageButton) dots.getChildAt(index)).getDrawable()).getCreatedFromResId();
    }

    private FragmentManager fm() {
        return activity.getSupportFragmentManager();
    }

    // the page on top of the stack
    private PageFragment page() {
        // Finds the fragment whose tag equals the top back-stack entry's name, so pages must be
        // added with matching names and tags; an empty stack gives index -1 and fails.
        return (PageFragment) fm().findFragmentByTag(fm().getBackStackEntryAt(fm().getBackStackEntryCount() - 1).getName());
    }

    // the slide shown in a pager of intro slides
    private WebContainer slide() {
        // Each top-level fragment is followed by its direct children, which reaches slides held
        // inside a page's own fragment manager.
        List<Fragment> fragments = new ArrayList<>();
        for (Fragment page : fm().getFragments()) {
            fragments.add(page);
            fragments.addAll(page.getChildFragmentManager().getFragments());
        }
        // Searching from the end picks the last match; the user-visible hint and the ViewPager
        // parent select the current slide rather than a plain page.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f instanceof WebContainerFragment && f.getUserVisibleHint() && f.getView().getParent() instanceof ViewPager) {
                return ((WebContainerFragment) f).getWebView();
            }
        }
        return null;
    }

    // a tapped link: its request handed to the page's WebViewClient, as the WebView does
    private void tap(WebContainer view, final String link) {
        // The request mimics a user tap: a main-frame GET with a gesture and no redirect. The
        // client's return value is ignored.
        view.getWebViewClient().shouldOverrideUrlLoading(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(link); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
        // Idled so that transactions started by the client finish before the caller asserts.
        idle();
    }

    private void tap(String link) {
        // The cast fails when the top page is not a WebContainerFragment, such as the
        // IntroFragment of tab 2, so tests use slide() there.
        tap(((WebContainerFragment) page()).getWebView(), link);
    }

    private void tab(int index) {
        ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(index).performClick();
        idle();
    }

    private boolean tabSelected(int index) {
        return ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(index).isSelected();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private int toolbarColor() {
        // The cast assumes the toolbar background is a ColorDrawable.
        return ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor();
    }

    private boolean upShown() {
        // The up arrow counts as shown only when the DISPLAY_HOME_AS_UP bit is set in the options
        // mask.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int stack() {
        // Counts back-stack entries, not fragments.
        return fm().getBackStackEntryCount();
    }

    @Test
    public void firstStartShowsIntroAndIndicatorFollowsPager() {
        start();
        ViewPager pager = activity.findViewById(R.id.intro_pager);
        ViewGroup dots = activity.findViewById(R.id.intro_page_indicator);
        assertTrue(shown(R.id.intro_container));
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.drawable.circle_black, dotShown(dots, 0));

        // Clicking the third dot (index 2) moves the pager to item 2, turns that dot black and
        // turns dot 0 gray.
        dots.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.drawable.circle_gray, dotShown(dots, 0));
        assertEquals(R.drawable.circle_black, dotShown(dots, 2));

        // Moving the pager directly also updates the dots, so the indicator follows page changes
        // and not only dot clicks.
        pager.setCurrentItem(3);
        assertEquals(R.drawable.circle_black, dotShown(dots, 3));
    }

    @Test
    public void linkInSlideFinishesIntro() {
        start();
        // Tapping a home link in a slide is expected to hide the intro, select tab 0, open that
        // URL and store "true" under "intro_shown".
        tap(slide(), CONTENT + "index.html");
        assertFalse(shown(R.id.intro_container));
        assertTrue(tabSelected(0));
        assertEquals(CONTENT + "index.html", page().getUrl());
        assertEquals("true", Storage.getInstance().load("intro_shown"));

        // The second start finds the stored flag, skips the intro, and opens home with
        // category=home instead of the URL tapped earlier.
        start();
        assertFalse(shown(R.id.intro_container));
        assertEquals(CONTENT + "index.html?category=home", page().getUrl());
    }

    @Test
    public void tabsOpenTheirPages() {
        startAtHome();
        int dark = activity.getResources().getColor(R.color.darkBackground);
        assertTrue(shown(R.id.toolbar_logo));
        assertEquals(dark, toolbarColor());

        // Tab 1 expects its own title text in place of the logo, and the light toolbar color.
        tab(1);
        assertEquals("Track your progress", title());
        assertTrue(shown(R.id.toolbar_title));
        assertEquals(activity.getResources().getColor(R.color.lightBackground), toolbarColor());

        tab(2);
        // The Info tab's page is an IntroFragment, not a web page, so tap(String) cannot reach it.
        assertTrue(page() instanceof IntroFragment);
        assertEquals("Info", title());
        assertTrue(shown(R.id.toolbar_close_btn));

        tab(0);
        assertEquals(1, fm().getFragments().size()); // the Info slides left with their page
        PageFragment home = page();
        // Tapping the already selected home tab is expected to create a new page with reset=true
        // and cut the stack back to one entry.
        tab(0);
        assertNotSame(home, page());
        assertEquals(CONTENT + "index.html?category=home&reset=true", page().getUrl());
        assertEquals(1, stack());
        assertEquals(dark, toolbarColor());
    }

    @Test
    public void linksOpenPagesAndGoBack() {
        startAtHome();
        WebContainer home = ((WebContainerFragment) page()).getWebView();
        // %20 decodes to a space, so the title parameter shows as "Your progress".
        tap(CONTENT + "tracker.html?title=Your%20progress");
        assertEquals(2, stack());
        assertEquals("Your progress", title());
        assertTrue(upShown());
        assertFalse(shown(R.id.toolbar_close_btn));
        assertFalse(shown(R.id.toolbar_close_label)); // the close button's word follows it

        // This link has no title parameter, and the title is expected to be "RAISE".
        tap(CONTENT + "intro2.html?show_close_btn=true");
        assertEquals("RAISE", title());
        assertTrue(shown(R.id.toolbar_close_btn));
        assertTrue(shown(R.id.toolbar_close_label));

        // direction=back is expected to pop, not push. reload_target=true reloads the uncovered
        // page, which keeps the same WebContainer and records one reload.
        tap(CONTENT + "index.html?direction=back&reload_target=true");
        assertEquals(1, stack());
        assertEquals(home, ((WebContainerFragment) page()).getWebView());
        assertEquals(1, shadowOf(home).getReloadInvocations());
        assertFalse(upShown());
    }

    @Test
    public void linkToMissingPageIsIgnoredAndResetStartsNewStack() {
        startAtHome();
        tap(CONTENT + "tracker.html?title=Your%20progress");
        // A link to a page that is not bundled is expected to change nothing: the stack stays at 2
        // and the title stays the same.
        tap(CONTENT + "missing.html?title=Missing");
        assertEquals(2, stack());
        assertEquals("Your progress", title());

        // reset=true is expected to replace the whole stack with one page that keeps the full
        // tapped URL.
        tap(CONTENT + "intro3.html?reset=true");
        assertEquals(1, stack());
        assertEquals(CONTENT + "intro3.html?reset=true", page().getUrl());
    }

    @Test
    public void backUpAndCloseReturnToPageBelow() {
        startAtHome();
        tab(2);
        // The Info tab's color is recorded here so it can be compared after going back.
        int light = toolbarColor();
        tap(slide(), CONTENT + "index.html");
        assertEquals(2, stack());
        assertTrue(shown(R.id.toolbar_logo));

        // Back is expected to pop to the Info page, restore its toolbar color and hide the up
        // arrow.
        activity.onBackPressed();
        idle();
        assertEquals(1, stack());
        assertEquals("Info", title());
        assertEquals(light, toolbarColor());
        assertFalse(upShown());

        tap(slide(), CONTENT + "tracker.html?title=Your%20progress");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The up arrow has no id, so it is found as any toolbar ImageButton other than the close
        // button, and each such button is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton && toolbar.getChildAt(i).getId() != R.id.toolbar_close_btn) {
                toolbar.getChildAt(i).performClick(); // the up arrow
            }
        }
        idle();
        assertEquals(1, stack());
        assertEquals("Info", title());

        tap(slide(), CONTENT + "intro2.html?show_close_btn=true");
        // The close button on a pushed page is expected to pop it like back does.
        activity.findViewById(R.id.toolbar_close_btn).performClick();
        idle();
        assertEquals(1, stack());
        assertEquals("Info", title());
    }

    @Test
    public void onTheOnlyPageCloseGoesHomeAndBackClosesApp() {
        startAtHome();
        tab(2);
        // On the only page of the stack, close is expected to switch to tab 0 with a reset home
        // URL rather than finish the activity.
        activity.findViewById(R.id.toolbar_close_btn).performClick();
        idle();
        assertTrue(tabSelected(0));
        assertEquals(CONTENT + "index.html?category=home&reset=true", page().getUrl());
        assertFalse(activity.isFinishing());

        // Back on a single home page is expected to finish the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void outsideLinksOpenOutsideTheApp() {
        startAtHome();
        // https, http and data links are each expected to start an ACTION_VIEW intent carrying the
        // same URI.
        for (String link : new String[]{"https://example.org/", "http://example.org/", "data:text/plain,RAISE"}) {
            tap(link);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(link), intent.getData());
        }
        // With activity checking on, Robolectric treats intents that no installed activity handles
        // as unresolvable; the tap must still leave the stack at one page.
        shadowOf(activity.getApplication()).checkActivities(true); // no app opens them
        tap("data:text/plain,RAISE");
        assertEquals(1, stack());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chartDownloadIsSharedAsGraphJpg() throws Exception {
        startAtHome();
        tab(1);
        // A 100x50 red PNG is wrapped in a base64 data URL and handed to the page's download
        // listener, as a download would be; the length argument is the link's character count.
        Bitmap chart = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        chart.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        chart.compress(Bitmap.CompressFormat.PNG, 100, png);
        String link = "data:image/octet-stream;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        shadowOf(((WebContainerFragment) page()).getWebView()).getDownloadListener().onDownloadStart(link, "", "", "image/octet-stream", link.length());

        File file = new File(activity.getExternalCacheDir(), "graph.jpg");
        byte[] jpg = Files.readAllBytes(file.toPath());
        Bitmap graph = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        // The expected JPEG is 110x55, which is 10% larger each way. Pixel (1,1) has a green
        // channel above 240, so it is not chart red, while the center pixel (55,27) has green
        // below 20.
        assertEquals(110, graph.getWidth());
        assertEquals(55, graph.getHeight());
        assertTrue(Color.green(graph.getPixel(1, 1)) > 240);
        assertTrue(Color.green(graph.getPixel(55, 27)) < 20);

        // The file is expected to be shared through a chooser wrapping ACTION_SEND, with subject
        // "RAISE" and the file's URI as the stream.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("RAISE", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private static void touch(View button, int action, boolean inside) {
        // Filled with the screen x and y of the button's top-left corner.
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        // Inside means the horizontal center; outside means 10 px left of the left edge. The y
        // value is always the vertical center.
        float x = inside ? at[0] + button.getWidth() / 2f : at[0] - 10;
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, at[1] + button.getHeight() / 2f, 0));
        idle();
    }

    @Test
    public void tabButtonGivesFeedbackAndClicksOnRelease() {
        startAtHome();
        ImageButton tracker = (ImageButton) ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(1);
        // The icon rests at alpha 130 and rises to 255 while pressed, but the click happens only
        // on release.
        assertEquals(130, tracker.getImageAlpha());
        touch(tracker, MotionEvent.ACTION_DOWN, true);
        assertEquals(255, tracker.getImageAlpha());
        assertFalse(tabSelected(1));
        touch(tracker, MotionEvent.ACTION_UP, true);
        assertTrue(tabSelected(1));
        assertEquals("Track your progress", title());
    }

    @Test
    public void tabButtonReleasedOutsideOrDisabledDoesNotClick() {
        startAtHome();
        ImageButton tracker = (ImageButton) ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(1);
        touch(tracker, MotionEvent.ACTION_DOWN, true);
        // Releasing outside is expected to restore alpha 130 without a click.
        touch(tracker, MotionEvent.ACTION_UP, false);
        assertEquals(130, tracker.getImageAlpha());
        assertFalse(tabSelected(1));

        // A disabled button is expected to give no press feedback and not click on release.
        tracker.setEnabled(false);
        touch(tracker, MotionEvent.ACTION_DOWN, true);
        assertEquals(130, tracker.getImageAlpha());
        touch(tracker, MotionEvent.ACTION_UP, true);
        assertFalse(tabSelected(1));
    }
}
