/*
 * Robolectric tests of media actions from the search list and the viewers: download buttons queue
 * DownloadManager requests, taps start VideoActivity, VineActivity, ImageActivity or a YouTube
 * view intent, and videos the app cannot get only show a toast. setUp starts the server and builds
 * MainActivity with storage granted; search() sends an ACTION_SEARCH intent for catphotos and
 * waits for the ten rows that the position constants name. assertQueued reads a request back by
 * its id, which counts from 0 in enqueue order, and checks its URL, title, description and file
 * name.
 */
package sg.bradelio.tumbdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.Arrays;

import sg.bradelio.tumbdown.dashboard.SearchFragment;
import sg.bradelio.tumbdown.network.THelper;
import sg.bradelio.tumbdown.utils.ExtensionType;

/** Downloading and playing photos, GIFs and videos from the search list, and the photo viewer. */
@RunWith(RobolectricTestRunner.class)
public class DownloadPlayTest {

    // Rows of the "catphotos" search, newest first after the header.
    private static final int DAILYMOTION = 1, INSTAGRAM = 2, VIMEO = 3, VINE = 4, YOUTUBE = 5,
            TUMBLR = 6, GIF = 7, PHOTOSET = 8;
    /**
     * URL prefix of the catphotos media; the photoset pictures are set1 to set6 with _1280.jpg.
     */
    private static final String MEDIA = "https://64.media.tumblr.com/stub/catphotos_";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        TestSupport.startStub();
        TestSupport.grantStorage();
        // Kept as a controller so search() can send a new intent to the running activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void downloadButtonsQueuePhotosGifsAndVideos() {
        search();
        // The photoset queues six requests, one per picture; GIF and TUMBLR one each; VINE, VIMEO
        // and INSTAGRAM one each after a lookup: eleven in all.
        click(PHOTOSET, R.id.btn_download);
        click(GIF, R.id.btn_download);
        click(TUMBLR, R.id.btn_download);
        click(VINE, R.id.btn_download);
        click(VIMEO, R.id.btn_download);
        click(INSTAGRAM, R.id.btn_download);
        ShadowDownloadManager downloads = downloads(activity);
        TestSupport.waitUntil(() -> downloads.getRequestCount() == 11);
        for (int i = 0; i < 6; i++) {
            // Photos are named from the blog and index, catphotos_0 to catphotos_5, then 14 digits
            // that the pattern checks only as digits.
            assertQueued(downloads, i, MEDIA + "set" + (i + 1) + "_1280.jpg", "catphotos_" + i,
                    "TumbDown_catphotos_" + i + "_\\d{14}\\.jpg");
        }
        assertQueued(downloads, 6, MEDIA + "yawn_400.gif", "catphotos_0", "TumbDown_catphotos_0_\\d{14}\\.gif");
        String video = "TumbDown_Video_\\d{14}\\.mp4";
        // A direct Tumblr video is described as Video and named without the blog.
        assertQueued(downloads, 7, "https://vt.tumblr.com/tumblr_stubcat1.mp4", "Video", video);
        // AsyncTasks run one after another, so the site lookups queue in the order clicked.
        assertQueued(downloads, 8, "https://vt.tumblr.com/vine_stubVine01.mp4", "Video", video);
        assertQueued(downloads, 9, "https://vt.tumblr.com/vimeo_100000001.mp4", "Video", video);
        assertQueued(downloads, 10, "https://vt.tumblr.com/instagram_stubInsta01.mp4", "Video", video);
    }

    @Test
    public void videosTheAppCannotGetAreNotQueuedOrPlayed() {
        search();
        // YouTube cannot be downloaded; the button only shows the cant_play toast.
        click(YOUTUBE, R.id.btn_download);
        assertEquals(activity.getString(R.string.cant_play), ShadowToast.getTextOfLatestToast());
        click(DAILYMOTION, R.id.btn_download);
        // The Dailymotion text is compared as a literal, not as a resource.
        assertEquals("Can't download dailymotion video. will be supported soon.", ShadowToast.getTextOfLatestToast());
        // Unknown Vine, Vimeo and Instagram ids each end in their own failure toast; awaitToast
        // waits because the lookup finishes later.
        activity.fetchVine("https://vine.co/v/noSuchVine", "Search");
        awaitToast(R.string.fail_vn_url);
        activity.fetchVimeo("https://vimeo.com/999999999", "Search");
        awaitToast(R.string.fail_vm_url);
        activity.fetchInstagram("https://www.instagram.com/p/noSuchInsta/", "Search");
        awaitToast(R.string.fail_ins_url);
        // None of the failing cases queued a request.
        assertEquals(0, downloads(activity).getRequestCount());
        // The play path for Vimeo fails with the same toast.
        activity.playVimeo("https://vimeo.com/999999999", "Search");
        awaitToast(R.string.fail_vm_url);
    }

    @Test
    public void theDownloadFolderIsNotMadeInTheWorkingFolder() {
        // getArchivePath runs first, then the path from getDownPath, read as relative to the
        // working folder, must not exist there; the message shows the absolute path checked.
        THelper.getArchivePath();
        File relative = new File(THelper.getDownPath());
        assertFalse(relative.getAbsolutePath(), relative.exists());
    }

    @Test
    public void withoutStoragePermissionNothingIsQueuedAndPermissionIsAsked() {
        // Only the write permission is taken away after grantStorage.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A direct call, bypassing the list: with write access missing it queues nothing and asks
        // for the permission.
        activity.downloadPhoto(MEDIA + "tabby_1280.jpg", "catphotos_0", ExtensionType.JPG, "Search");
        assertEquals(0, downloads(activity).getRequestCount());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void tappingAVideoPlaysIt() {
        search();
        // The TUMBLR row's image starts VideoActivity, which is then built from that intent to
        // check what VideoView was given.
        click(TUMBLR, R.id.item_img_one_photo);
        VideoView videoView = Robolectric.buildActivity(VideoActivity.class, nextStarted(VideoActivity.class))
                .setup().get().findViewById(R.id.video_view);
        ShadowVideoView player = shadowOf(videoView);
        assertEquals("https://vt.tumblr.com/tumblr_stubcat1.mp4", player.getVideoURIString());
        // onPrepared is fired by hand because the shadow has no real player; the activity must
        // then start playback.
        player.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }

    @Test
    public void siteVideosPlayInTheirPlayers() {
        search();
        click(VINE, R.id.item_img_one_photo);
        WebView webView = Robolectric.buildActivity(VineActivity.class, nextStarted(VineActivity.class))
                .setup().get().findViewById(R.id.webview);
        // Vine plays in a WebView: embed HTML loaded with vine.co as base URL.
        assertEquals("https://vine.co/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data
                .contains("<iframe class=\"vine-embed\" src=\"https://vine.co/v/stubVine01/embed/simple\""));
        // Vimeo and Instagram are looked up to a direct mp4 that goes to VideoActivity in
        // VIDEO_URL.
        click(VIMEO, R.id.item_img_one_photo);
        assertEquals("https://vt.tumblr.com/vimeo_100000001.mp4",
                nextStarted(VideoActivity.class).getStringExtra("VIDEO_URL"));
        click(INSTAGRAM, R.id.item_img_one_photo);
        assertEquals("https://vt.tumblr.com/instagram_stubInsta01.mp4",
                nextStarted(VideoActivity.class).getStringExtra("VIDEO_URL"));
        // YouTube leaves the app: a plain ACTION_VIEW of the watch URL with the video id.
        click(YOUTUBE, R.id.item_img_one_photo);
        Intent youtube = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals(Uri.parse("http://youtube.com/watch?v=stubYtCat01"), youtube.getData());
    }

    @Test
    public void tappingAPhotoOpensTheViewerWhosePagesDownload() {
        search();
        GridLayout grid = row(PHOTOSET).findViewById(R.id.item_gridlayout);
        // The third picture of the photoset, so the viewer opens at index 2 and shows 3/6.
        grid.getChildAt(2).performClick();
        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, nextStarted(ImageActivity.class))
                .setup().get();
        TextView indicator = viewer.findViewById(R.id.text_indi);
        assertEquals("3/6", indicator.getText().toString());
        ((ViewPager) viewer.findViewById(R.id.view_pager)).setCurrentItem(4);
        assertEquals("5/6", indicator.getText().toString());
        View page = page(viewer, 4);
        ImageView photo = page.findViewById(R.id.image_photo);
        // Waits for the photo to load before pressing download.
        TestSupport.waitUntil(() -> photo.getDrawable() != null);
        page.findViewById(R.id.btn_download).performClick();
        // From the viewer the name has no blog part and the description is Photo.
        assertQueued(downloads(viewer), 0, MEDIA + "set5_1280.jpg", "Photo", "TumbDown_\\d{14}\\.jpg");
    }

    @Test
    public void gifsAreViewedAndDownloadedAsGifs() {
        search();
        click(GIF, R.id.item_img_one_photo);
        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, nextStarted(ImageActivity.class))
                .setup().get();
        assertEquals("1/1", ((TextView) viewer.findViewById(R.id.text_indi)).getText().toString());
        page(viewer, 0).findViewById(R.id.btn_download).performClick();
        // A GIF from the viewer keeps .gif and is described as GIF.
        assertQueued(downloads(viewer), 0, MEDIA + "yawn_400.gif", "GIF", "TumbDown_\\d{14}\\.gif");
        // GifActivity takes the GIF's URL as intent data.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifActivity.class)
                .setData(Uri.parse(MEDIA + "yawn_400.gif"));
        ImageView gif = Robolectric.buildActivity(GifActivity.class, intent).setup().get().findViewById(R.id.image_viewer);
        TestSupport.waitUntil(() -> gif.getDrawable() != null);
    }

    /** Searches "catphotos" as the search bar does and waits for its rows. */
    private void search() {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(4);
        // newIntent reaches the running activity, so the query is handled without a new create.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "catphotos"));
        list = TestSupport.tab(activity, SearchFragment.class).getView().findViewById(R.id.recycler_view);
        // Ten rows: the header plus the nine catphotos posts.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 10);
    }

    private View row(int position) {
        list.scrollToPosition(position);
        // Waits because the holder appears only after the scroll's layout pass.
        TestSupport.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int position, int viewId) {
        row(position).findViewById(viewId).performClick();
        // A condition that is always true, used only for the wait itself, so work the click posted
        // can run before the next step.
        TestSupport.waitUntil(() -> true);
    }

    private Intent nextStarted(Class<? extends Activity> type) {
        // peek leaves the intent queued so the wait can poll; get then takes it off, so the next
        // call sees the next start.
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private View page(ImageActivity viewer, int position) {
        return viewer.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position).getView();
    }

    private void awaitToast(int text) {
        TestSupport.waitUntil(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static ShadowDownloadManager downloads(Context context) {
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static void assertQueued(ShadowDownloadManager downloads, long id, String url, String description,
                                      String name) {
        // Ids count from 0 in enqueue order, so the id here is the request's index.
        ShadowDownloadManager.ShadowRequest queued = shadowOf(downloads.getRequest(id));
        assertEquals(url, queued.getUri().toString());
        assertEquals("TumbDown", queued.getTitle().toString());
        assertEquals(description, queued.getDescription().toString());
        // The destination must end in Download/TumbDown/ followed by a name matching the pattern.
        assertTrue(queued.getDestination().getPath().matches(".*/Download/TumbDown/" + name));
    }
}
