/*
 * Drives MainActivity once under Robolectric as a manual run rather than a check, so it makes no
 * assertions. It builds a single intent from system properties and has the controller take the
 * activity through setup. It then alternates looper idling with real sleeps so that work done off
 * the main thread can post back. Afterwards it reads state straight from the view tree and from
 * Robolectric's dialog and toast shadows, and renders the window's decor view into a bitmap.
 */
package sg.bradelio.tumbdown;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import sg.bradelio.tumbdown.custom.LockViewPager;

/**
 * The start of the app on this machine, where Robolectric is its host: starts MainActivity from
 * the launcher intent (or with -Dshare=TEXT a SEND text/plain, or with -Dsearch=NAME a SEARCH on
 * the search tab), lets its work settle, prints what the screen shows and writes
 * target/screen.png. Run by the README's start command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        TestSupport.startStub();
        String share = System.getProperty("share");
        String search = System.getProperty("search");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A share replaces the launcher intent entirely, so that intent has no LAUNCHER category.
        // When both properties are set, the share is delivered at start and the search follows it.
        if (share != null) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share);
        }
        // Robolectric resolves the activity from this component, so the package and class are set
        // explicitly on whichever intent was chosen.
        intent.setClassName("sg.bradelio.tumbdown", MainActivity.class.getName());
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and are laid out before the lookups below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        LockViewPager pager = activity.findViewById(R.id.view_pager);
        if (search != null) {
            // Passing false jumps without animation, so the page is already current when the
            // search intent arrives.
            pager.setCurrentItem(4, false);
            // newIntent hands the search to the running activity through onNewIntent instead of
            // building a second one.
            controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, search));
        }
        // Fifty rounds of idle plus a 100 ms sleep give about five seconds. Idling runs whatever
        // was posted to the main looper, and the sleep leaves background work time to post its
        // results.
        for (int i = 0; i < 50; i++) {
            shadowOf(activity.getMainLooper()).idle();
            Thread.sleep(100);
        }

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + activity.getString(R.string.app_name) + " logo, title \"" + toolbar.getTitle() + "\"");
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        StringBuilder labels = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Each tab's label lives in its custom view's tab_text, not in the tab's own text. A
            // tab without a custom view would throw here.
            TextView label = tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_text);
            boolean selected = i == tabs.getSelectedTabPosition();
            labels.append(selected ? " [" : " ").append(label.getText()).append(selected ? "]" : "");
        }
        System.out.println(labels);
        System.out.println("Page " + pager.getCurrentItem() + ":");
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The pager also keeps neighbouring pages as children, so only the page whose left
            // edge equals width times the current index is printed. For a pager 720 px wide on
            // page 4, that edge is 2880.
            if (page.getLeft() == pager.getWidth() * pager.getCurrentItem()) {
                printTexts(page);
            }
        }
        // The shadow keeps the latest alert dialog even after it is dismissed, so it is printed
        // only while it is still showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }

        View screen = activity.getWindow().getDecorView();
        // The qualifiers give a 360 by 640 dp screen at xhdpi, which is 720 by 1280 px for a
        // window that fills it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so target must already exist
        // there. The stream is closed even if compression throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    /**
     * Walks the tree depth first, printing every non-empty TextView (buttons included) with the
     * same two-space indent at any depth. isShown is false when the view or any ancestor is
     * hidden, so a hidden subtree is skipped whole.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
