/*
 * Robolectric tests of the archive tab, page 5, which lists the app's download folder in a
 * three-column grid, starts a selection for deletion on long press, opens a tapped file through a
 * FileProvider content URI and refreshes when DownloadManager reports a finished download. The
 * @Before method reads ArchiveFragment's static downloadDir by reflection and makes the folder two
 * levels above it the storage root, so files the test creates with File are the ones the fragment
 * lists. open() puts in files and brings up the tab, cell() finds a row by file name, and touch()
 * sends MotionEvents through the RecyclerView with looper time between down and up.
 */
package sg.bradelio.tumbdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import sg.bradelio.tumbdown.custom.LockViewPager;
import sg.bradelio.tumbdown.dashboard.ArchiveFragment;
import sg.bradelio.tumbdown.network.Bean;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

    /**
     * The folder ArchiveFragment lists, read from its static field before each test.
     */
    private File dir;
    /**
     * Kept as a controller so a test can pause, stop and restart the activity around another
     * screen.
     */
    private ActivityController<MainActivity> main;
    private View page;
    private RecyclerView list;

    /**
     * Robolectric gives each test new external storage folders (and a public one apart from it),
     * while ArchiveFragment keeps the folder of the first test in a static: point external
     * storage at the app's folder, as on a device, and empty it.
     */
    @Before
    public void useTheAppsFolder() throws Exception {
        // setAccessible lets the field be read whatever its access, and get(null) reads it as a
        // static, with no instance.
        Field field = ArchiveFragment.class.getDeclaredField("downloadDir");
        field.setAccessible(true);
        dir = new File((String) field.get(null));
        // Two parents up is taken as the storage root, so the public Downloads folder plus
        // TumbDown lands back on dir, as completeDownload relies on.
        Path root = dir.getParentFile().getParentFile().toPath();
        ShadowEnvironment.setExternalStorageDirectory(root);
        ShadowEnvironment.setExternalStoragePublicDirectory(root);
        // mkdirs comes first because listFiles returns null for a missing folder and the loop
        // would throw.
        dir.mkdirs();
        // Files left by an earlier test would change the counts below.
        for (File file : dir.listFiles()) {
            file.delete();
        }
    }

    @Test
    public void listsTicksAndDeletesDownloadedFiles() throws Exception {
        // Four files go in but three rows come out: the .txt file gets no row.
        open("a.jpg", "b.gif", "c.mp4", "notes.txt");
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(3, list.getAdapter().getItemCount());
        View gif = cell("b.gif"), video = cell("c.mp4");
        // A GIF cell shows the gif label and no play icon; a video cell shows the reverse.
        assertTrue(shown(gif, R.id.text_gif) && !shown(gif, R.id.image_play));
        assertTrue(shown(video, R.id.image_play) && !shown(video, R.id.text_gif));

        LockViewPager pager = main.get().findViewById(R.id.view_pager);
        // A long press starts selection and locks the pager, so a swipe cannot leave the tab
        // mid-selection.
        longPress(gif);
        assertFalse(canSwipe(pager));
        // In selection a tap ticks the cell instead of opening it, so no activity is started.
        tap(cell("a.jpg"));
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertTrue(((CheckBox) cell("a.jpg").findViewById(R.id.check_delete)).isChecked());
        assertTrue(((CheckBox) cell("b.gif").findViewById(R.id.check_delete)).isChecked());

        // Deletes the ticked a.jpg and b.gif; c.mp4 stays, and notes.txt, which has no row, stays
        // on disk.
        main.get().findViewById(R.id.action_delete).performClick();
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 1 && list.isShown());
        assertEquals(Arrays.asList("c.mp4", "notes.txt"), Arrays.asList(dir.list()).stream().sorted().toList());
        // After the delete the selection has ended and the pager can be swiped again.
        assertTrue(canSwipe(pager));
    }

    @Test
    public void tapOpensTheFileThroughTheFileProvider() throws Exception {
        open("b.gif", "c.mp4");
        tap(cell("c.mp4"));
        Intent video = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(Uri.parse("content://sg.bradelio.tumbdown.provider/tumbdown/c.mp4"), video.getData());
        assertEquals("video/*", video.getType());
        assertTrue((video.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        tap(cell("b.gif"));
        Intent gif = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Uri.parse("content://sg.bradelio.tumbdown.provider/tumbdown/b.gif"), gif.getData());
        assertEquals("image/*", gif.getType());
        assertTrue(main.get().getPackageManager().queryIntentActivities(gif, 0).stream()
                .anyMatch((ResolveInfo r) -> r.activityInfo.name.equals(GifActivity.class.getName())));
    }

    @Test
    public void downloadCompletedUnderThePhotoViewerShowsInTheArchive() throws Exception {
        open();
        // With an empty folder text_empty is shown in place of the list.
        assertTrue(page.findViewById(R.id.text_empty).isShown());
        completeDownload("TumbDown_1.jpg");
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 1 && list.isShown());

        // A local photo: closing the viewer cancels its load, and a host lookup cut off that way
        // would be cached as failed by the JVM for later tests.
        String url = "{\"url\":\"file:///photo.jpg\"}";
        // A one-photo Post built from JSON and passed as the PHOTOS extra to ImageActivity.
        Bean.Post post = new Gson().fromJson("{\"type\":\"photo\",\"photos\":[{\"original_size\":" + url
                + ",\"alt_sizes\":[" + url + "]}]}", Bean.Post.class);
        // Main is paused, ImageActivity set up, then main stopped, the order of one activity
        // covering another; the second download completes while main is stopped.
        main.pause();
        ActivityController<ImageActivity> image = Robolectric.buildActivity(ImageActivity.class,
                new Intent(main.get(), ImageActivity.class).putExtra("PHOTOS", post)).setup();
        main.stop();
        completeDownload("TumbDown_2.jpg");

        // Return path: the viewer pauses, main restarts and resumes, then the viewer stops and is
        // destroyed; the list must still pick up TumbDown_2.jpg although its broadcast came while
        // main was stopped.
        image.pause();
        main.restart().resume();
        image.stop().destroy();
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        settle();
        assertNotNull(cell("TumbDown_2.jpg"));
    }

    /** The system's part in a download into the folder that ends well: the file, then the broadcast. */
    private void completeDownload(String name) throws Exception {
        DownloadManager manager = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        // Enqueuing gives the id that the broadcast carries; the file is then made by hand because
        // the shadow manager downloads nothing.
        long id = manager.enqueue(new DownloadManager.Request(Uri.parse("https://64.media.tumblr.com/" + name))
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "TumbDown/" + name));
        assertTrue(new File(dir, name).createNewFile());
        // Marking the shadow request SUCCESSFUL lets a query by that id see the download as done
        // when the broadcast is handled.
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idles so the receiver has run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts the files in Download/TumbDown, starts the app and goes to the archive tab. */
    private void open(String... names) throws Exception {
        for (String name : names) {
            assertTrue(new File(dir, name).createNewFile());
        }
        TestSupport.grantStorage();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ((LockViewPager) main.get().findViewById(R.id.view_pager)).setCurrentItem(5, false);
        page = TestSupport.tab(main.get(), ArchiveFragment.class).getView();
        list = page.findViewById(R.id.recycler_view);
        // Waits for the spinner to go, so loading the folder has ended before rows are read.
        TestSupport.waitUntil(() -> !page.findViewById(R.id.progress_bar).isShown());
        settle();
    }

    /**
     * Searches only the laid-out children, so a cell scrolled out of view gives null; a row
     * matches when its item's meta ends with "/" and the name.
     */
    private View cell(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            int position = list.getChildAdapterPosition(child);
            if (((ArchiveFragment.ArchiveAdapter) list.getAdapter()).getItem(position).meta.endsWith("/" + name)) {
                return child;
            }
        }
        return null;
    }

    private static boolean shown(View cell, int id) {
        return cell.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean canSwipe(LockViewPager pager) {
        // A down event sent straight to the pager: true means the pager took it and could be
        // dragged. The cancel after it keeps the pager from being left mid-gesture.
        boolean taken = pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        return taken;
    }

    private void tap(View cell) {
        touch(cell, 10);
    }

    private void longPress(View cell) {
        // Held 100 ms past the long-press timeout so the long press fires before the up event.
        touch(cell, ViewConfiguration.getLongPressTimeout() + 100);
    }

    /** A finger down on the cell, held for the given time, then up, through the RecyclerView. */
    private void touch(View cell, long hold) {
        // The centre of the cell in the list's coordinates, since getLeft and getTop are relative
        // to the RecyclerView that gets the events.
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Looper time between down and up; the 10 ms of a tap is well under the long-press
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Lets frames run and the double-tap window pass. */
    private static void settle() {
        // Every touch ends here, so two taps in a row are not read as a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
