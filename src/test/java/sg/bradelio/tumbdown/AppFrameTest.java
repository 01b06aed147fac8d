/*
 * Robolectric tests of MainActivity's frame: the rating prompt after enough starts, the confirm
 * dialog on back, the storage permission request, reselecting the search tab, and download and
 * play through the activity's own methods. Each test makes new activities with start(), so
 * whatever lasts between starts decides when the prompt appears, such as the rate count kept by
 * SGPreference and the grant from TestSupport.grantStorage. Dialogs are read back with
 * ShadowAlertDialog.getLatestAlertDialog, and click() idles the main looper so a button's handler
 * has finished before the test asserts.
 */
package sg.bradelio.tumbdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import sg.bradelio.tumbdown.dashboard.SearchFragment;
import sg.bradelio.tumbdown.utils.SGPreference;

@RunWith(RobolectricTestRunner.class)
public class AppFrameTest {

    /**
     * The market URI the positive button starts. In the first test no activity check is on, so it
     * is started as is; WEB is what the second test expects once only a browser can resolve.
     */
    private static final String STORE = "market://details?id=sg.bradelio.tumbdown";
    private static final String WEB = "https://play.google.com/store/apps/details?id=sg.bradelio.tumbdown";

    private static MainActivity start() {
        // setup() drives the activity through create, start and resume to visible, so one call
        // stands for one full app start.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void click(AlertDialog dialog, int button) {
        // The looper is idled after the click so the button's listener and any work it posts have
        // run before the caller asserts.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app until it shows the rating prompt; returns that prompt. */
    private static AlertDialog startUntilPrompt(int starts) {
        // Starts 1 to starts-1 must show no dialog at all, so any dialog fails the check. With
        // starts 6 the loop runs five times and the start after the loop must bring up the prompt.
        for (int i = 1; i < starts; i++) {
            start();
            assertNull("prompt at start " + i, ShadowAlertDialog.getLatestAlertDialog());
        }
        start();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // The message is read through the dialog's own context, so it is checked against the
        // current resources, not a fixed text.
        assertEquals(prompt.getContext().getString(R.string.can_rate), shadowOf(prompt).getMessage());
        return prompt;
    }

    @Test
    public void sixthStartAsksForRatingAndYesOpensTheStoreOnce() {
        TestSupport.grantStorage();
        AlertDialog prompt = startUntilPrompt(6);
        // Back goes to the dialog itself; the prompt staying open shows it cannot be cancelled
        // that way.
        prompt.onBackPressed();
        assertTrue("prompt closes only by a button", prompt.isShowing());
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        // Read from the application's shadow, so the started intent is recorded whatever context
        // started it.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        start();
        // assertSame after a seventh start proves no new dialog was built, as the latest dialog is
        // still the one already answered.
        assertSame("never asks again", prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ratingOpensTheWebPageWithoutAStoreAndNoEndsThePromptToo() {
        TestSupport.grantStorage();
        // Five starts already counted, so the next start is the sixth and brings the prompt.
        new SGPreference(RuntimeEnvironment.getApplication()).setRateCount(5);
        // With checkActivities on, Robolectric starts only intents that a registered activity
        // resolves. The market intent has none, and the app must open WEB, the one intent given a
        // ResolveInfo below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        AlertDialog prompt = startUntilPrompt(1);
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(WEB, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // Resets the count so the same test can answer a second prompt with the negative button.
        new SGPreference(RuntimeEnvironment.getApplication()).setRateCount(5);
        prompt = startUntilPrompt(1);
        click(prompt, DialogInterface.BUTTON_NEGATIVE);
        start();
        assertSame("No ends the prompt for good", prompt, ShadowAlertDialog.getLatestAlertDialog());
        // Nothing started after No: the negative button opens neither the store nor the web page.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void backAsksBeforeLeaving() {
        TestSupport.grantStorage();
        MainActivity activity = start();
        // Back does not finish at once; it opens a dialog whose custom view is a TextView holding
        // exit_message.
        activity.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_message),
                ((TextView) shadowOf(ask).getView()).getText().toString());
        // The negative button only closes the dialog and leaves the activity running.
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ask.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // A second back brings a new dialog, and its positive button finishes the activity.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void asksForStorageOnlyWhenNotGranted() {
        // No grant yet, so the first start asks for READ_EXTERNAL_STORAGE; after granting, the
        // second start must ask for nothing.
        ShadowActivity.PermissionsRequest request = shadowOf(start()).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        TestSupport.grantStorage();
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void reselectingTheSearchTabScrollsItsListToTheTop() {
        // The server from TestSupport.startStub is needed because onSelected fills the search
        // tab's list with the posts of the named blog.
        TestSupport.startStub();
        TestSupport.grantStorage();
        MainActivity activity = start();
        activity.onSelected("manyposts");
        RecyclerView list = TestSupport.tab(activity, SearchFragment.class).getView().findViewById(R.id.recycler_view);
        // More than ten rows ensure the list can be scrolled away from its top.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() > 10);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // One second of looper time lets the scroll and layout run, so the first visible position
        // is past zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Tab 4 is the search tab, which onSelected has already brought up, so select() here is a
        // reselection.
        tabs.getTabAt(4).select();
        // Polls in 50 ms steps for up to 5 seconds of looper time, as the scroll back to the top
        // may take several frames.
        for (int i = 0; i < 100 && layout.findFirstVisibleItemPosition() != 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(0, layout.findFirstVisibleItemPosition());
    }

    @Test
    public void downloadAndPlayGoThroughWithNoAdLoaded() {
        TestSupport.grantStorage();
        MainActivity activity = start();
        // Called right after start with no ad loaded; the download must still reach
        // DownloadManager and play must still start VideoActivity.
        activity.downloadTumblrVideo("https://vt.tumblr.com/tumblr_video.mp4", "Dashboard");
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        activity.playTumblrVideo("https://vt.tumblr.com/tumblr_video.mp4", "Dashboard");
        assertEquals(VideoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
