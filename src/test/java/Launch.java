// The start: does Android's part for RAISE under Robolectric. It starts MainActivity
// as Android does (create, start, resume) and prints what the screen shows.
// Run: mvn -q test -Dtest=Launch
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnelia.raise.MainActivity;
import com.alnelia.raise.PageFragment;
import com.alnelia.raise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * Robolectric supplies the Android classes on the JVM, so the activity runs without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        // visible() attaches the activity's window, so views report real visibility and selection.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        // Runs queued main-looper work, such as fragment transactions, before the screen is read.
        ShadowLooper.idleMainLooper();
        System.out.println("toolbar title: " + ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
        boolean intro = activity.findViewById(R.id.intro_container).getVisibility() == View.VISIBLE;
        // getCurrentItem is zero-based, so 1 is added to print slide numbers that start at 1.
        System.out.println("intro shown: " + intro + (intro ? ", slide " + (((ViewPager) activity.findViewById(R.id.intro_pager)).getCurrentItem() + 1) : ""));
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Walks the list backwards, so the last-listed fragment that is visible and has its
        // user-visible hint on is printed, and only that one.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof PageFragment && fragments.get(i).isVisible() && fragments.get(i).getUserVisibleHint()) {
                System.out.println("page shown: " + ((PageFragment) fragments.get(i)).getUrl());
                break;
            }
        }
        ViewGroup tabs = activity.findViewById(R.id.tab_bar);
        // There is no break, so several selected tabs would each print a line.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (tabs.getChildAt(i).isSelected()) {
                System.out.println("selected tab: " + tabs.getChildAt(i).getContentDescription());
            }
        }
    }
}
