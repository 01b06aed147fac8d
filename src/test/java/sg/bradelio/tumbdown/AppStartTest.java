/*
 * Checks MainActivity's first screen after setup: six tabs whose custom views carry the labels
 * tab_01 to tab_06 in order, the LockViewPager on page 0, and an InfoFragment as the first
 * fragment of the support fragment manager. No permission is granted, so this runs as a first
 * start without storage access.
 */
package sg.bradelio.tumbdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sg.bradelio.tumbdown.custom.LockViewPager;
import sg.bradelio.tumbdown.dashboard.InfoFragment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsWithSixTabsAndTheInfoPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        int[] labels = {R.string.tab_01, R.string.tab_02, R.string.tab_03, R.string.tab_04,
                R.string.tab_05, R.string.tab_06};
        assertEquals(6, tabs.getTabCount());
        for (int i = 0; i < labels.length; i++) {
            // Each tab uses a custom view, so its label is read from tab_text and not from the
            // Tab's own text.
            TextView text = tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_text);
            assertEquals(activity.getString(labels[i]), text.getText().toString());
        }
        LockViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof InfoFragment);
    }
}
