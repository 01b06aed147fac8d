/*
 * Robolectric tests of the signed-in lists fed by the server that TestSupport.startStub starts,
 * and of the FollowingActivity list. Each tab fragment holds its content in a child fragment with
 * id fragment_my_root, and page() reaches that child's view. Lists fill asynchronously, so tests
 * wait on adapter counts; item() scrolls before reading a row because a row exists only once laid
 * out, and scrolling to the last row of a page asks for the next one.
 */
package sg.bradelio.tumbdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import sg.bradelio.tumbdown.dashboard.AccountFragment;
import sg.bradelio.tumbdown.dashboard.FollowingFragment;
import sg.bradelio.tumbdown.dashboard.LikeFragment;
import sg.bradelio.tumbdown.dashboard.MyRootFragment;
import sg.bradelio.tumbdown.dashboard.SearchFragment;
import sg.bradelio.tumbdown.network.Bean;
import sg.bradelio.tumbdown.stub.StubServer;
import sg.bradelio.tumbdown.utils.SGPreference;

/** The signed-in lists against the stand-in: dashboard (tab 1), likes (tab 2), followed blogs. */
@RunWith(RobolectricTestRunner.class)
public class DashboardListTest {

    @Before
    public void setUp() {
        // Started before every test, since each one loads posts or blogs from it.
        TestSupport.startStub();
    }

    @Test
    public void dashboardPagesOnScrollAndRefreshesFromFirstPage() throws Exception {
        // Signing in before the first start lets the dashboard load at once.
        TestSupport.signIn();
        MainActivity activity = start();
        View page = page(activity, AccountFragment.class);
        RecyclerView list = page.findViewById(R.id.recycler_view);
        // The first page holds 20 posts.
        waitForCount(list, 20);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Row 19, the last of the first page, brings the next page.
        item(list, 19);
        waitForCount(list, 34); // catphotos 9 + manyposts 25
        assertPhotoset(item(list, 26), width(activity)); // 160000000102, layout "231"
        item(list, 0);
        // Pull to refresh: the listener the app set on the SwipeRefreshLayout.
        TestSupport.pullToRefresh(page.findViewById(R.id.swipe_container));
        // A refresh replaces the rows with the first page, so the count drops from 34 back to 20
        // instead of growing.
        waitForCount(list, 20);
    }

    @Test
    public void likesShowFullWidthPhotoPhotosetGridAndVideoThumbnail() {
        TestSupport.signIn();
        MainActivity activity = start();
        RecyclerView list = page(activity, MyRootFragment.class).findViewById(R.id.recycler_view);
        waitForCount(list, 5); // 101 photo, 102 photoset, 105 youtube, 106 vine, 325 photo
        int w = width(activity);
        View photo = item(list, 0).findViewById(R.id.item_img_one_photo);
        assertEquals(View.VISIBLE, photo.getVisibility());
        // Height follows the photo's aspect: a 500 by 375 original at screen width w gets
        // w*375/500, so w 1080 gives 810.
        assertEquals(w * 375 / 500, photo.getLayoutParams().height);
        assertPhotoset(item(list, 1), w);
        ImageView thumbnail = item(list, 2).findViewById(R.id.item_img_one_photo);
        // The video thumbnail is scaled the same way from 480 by 360.
        assertEquals(w * 360 / 480, thumbnail.getLayoutParams().height);
        // A drawable appears once the thumbnail image has loaded.
        TestSupport.waitUntil(() -> thumbnail.getDrawable() != null);
    }

    @Test
    public void refusedTokenShowsRetryAndRetryReloads() {
        // Bad client keys before start make the first load of both lists fail.
        SGPreference preference = new SGPreference(RuntimeEnvironment.getApplication());
        preference.setClientKey("bad");
        preference.setClientSecretKey("bad");
        MainActivity activity = start();
        List<Class<? extends Fragment>> roots = Arrays.asList(AccountFragment.class, MyRootFragment.class);
        for (Class<? extends Fragment> root : roots) {
            View retry = page(activity, root).findViewById(R.id.btn_refresh);
            TestSupport.waitUntil(() -> retry.getVisibility() == View.VISIBLE);
        }
        // With a valid sign-in, each retry must load its list and show it: 20 dashboard posts,
        // then 5 likes.
        TestSupport.signIn();
        int[] counts = {20, 5};
        for (int i = 0; i < roots.size(); i++) {
            View page = page(activity, roots.get(i));
            page.findViewById(R.id.btn_refresh).performClick();
            RecyclerView list = page.findViewById(R.id.recycler_view);
            waitForCount(list, counts[i]);
            assertEquals(View.VISIBLE, list.getVisibility());
        }
    }

    @Test
    public void noAnswerOrAnErrorPageShowsRetry() throws Exception {
        TestSupport.signIn();
        // Each failure mode runs its own start through TestSupport.during, and both lists must
        // offer retry in each.
        for (StubServer.Mode mode : new StubServer.Mode[]{StubServer.Mode.NO_ANSWER, StubServer.Mode.ERROR_PAGE}) {
            TestSupport.during(mode, () -> {
                MainActivity activity = start();
                for (Class<? extends Fragment> root : Arrays.asList(AccountFragment.class, MyRootFragment.class)) {
                    View retry = page(activity, root).findViewById(R.id.btn_refresh);
                    TestSupport.waitUntil(() -> retry.getVisibility() == View.VISIBLE);
                }
            });
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recycledVideoRowKeepsNoListenerOfItsLastPost() throws Exception {
        TestSupport.signIn();
        MainActivity activity = start();
        RecyclerView dashboard = page(activity, AccountFragment.class).findViewById(R.id.recycler_view);
        waitForCount(dashboard, 20);
        // A vine row (160000000106) shown again for a video from a site the app does not play (160000000109).
        assertFalse(rebind(dashboard, 12, 1).findViewById(R.id.item_img_one_photo).hasOnClickListeners());

        RecyclerView likes = page(activity, MyRootFragment.class).findViewById(R.id.recycler_view);
        waitForCount(likes, 5);
        // LikeFragment's posts list is reached by reflection to blank the YouTube post's video and
        // permalink_url, leaving it nothing to play or download.
        Field posts = LikeFragment.class.getDeclaredField("posts");
        posts.setAccessible(true);
        // The likes list lives in the child fragment of MyRootFragment, the same one page()
        // reaches.
        Fragment likeFragment = TestSupport.tab(activity, MyRootFragment.class).getChildFragmentManager()
                .findFragmentById(R.id.fragment_my_root);
        Bean.Post youtube = ((List<Bean.Post>) posts.get(likeFragment)).get(2);
        youtube.video = null;
        youtube.permalink_url = null;
        // The vine row shown again for the YouTube post, now without its video id.
        View row = rebind(likes, 3, 2);
        // Neither the download button nor the image may keep the vine post's listener.
        assertFalse(row.findViewById(R.id.btn_download).hasOnClickListeners());
        assertFalse(row.findViewById(R.id.item_img_one_photo).hasOnClickListeners());
    }

    @Test
    public void failedLaterPageKeepsPostsShown() {
        TestSupport.signIn();
        MainActivity activity = start();
        View page = page(activity, AccountFragment.class);
        RecyclerView list = page.findViewById(R.id.recycler_view);
        waitForCount(list, 20);
        // Only the client key is spoiled, and only after the first page has loaded, so the later
        // page is the load that fails.
        new SGPreference(activity).setClientKey("bad");
        // The app stops the spinner whenever a load ends.
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipe_container);
        // Forced on, so waiting for it to turn off shows that the later load has ended.
        swipe.setRefreshing(true);
        item(list, 19);
        TestSupport.waitUntil(() -> !swipe.isRefreshing());
        assertEquals(View.VISIBLE, list.getVisibility());
        // A failed later page keeps the 20 rows shown and does not bring up the retry button.
        assertEquals(View.GONE, page.findViewById(R.id.btn_refresh).getVisibility());
        assertEquals(20, list.getAdapter().getItemCount());
    }

    @Test
    public void closedMessageBoxStaysHidden() {
        TestSupport.signIn();
        MainActivity activity = start();
        // Each list has its own message box and closed state; closing the dashboard's leaves the
        // likes box showing.
        assertEquals(View.VISIBLE, box(activity, MyRootFragment.class).getVisibility());
        page(activity, AccountFragment.class).findViewById(R.id.image_close).performClick();
        assertEquals(View.GONE, box(activity, AccountFragment.class).getVisibility());
        // A new start reads the closed state back, so it lasts beyond the activity.
        activity = start();
        assertEquals(View.GONE, box(activity, AccountFragment.class).getVisibility());
        assertEquals(View.VISIBLE, box(activity, MyRootFragment.class).getVisibility());
        page(activity, MyRootFragment.class).findViewById(R.id.image_close).performClick();
        assertEquals(View.GONE, box(start(), MyRootFragment.class).getVisibility());
    }

    @Test
    public void followingListsFollowedBlogsAndPickingOneSearchesIt() {
        TestSupport.signIn();
        MainActivity main = start();
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Page 4 is the search tab, where the following menu item is clicked.
        pager.setCurrentItem(4, false);
        shadowOf(main).clickMenuItem(R.id.menu_following);
        // Started for a result: the test builds FollowingActivity from that intent and later feeds
        // the result back by hand.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        FollowingActivity following = Robolectric.buildActivity(FollowingActivity.class, intent).setup().get();
        RecyclerView list = following.findViewById(R.id.recycler_view);
        waitForCount(list, 2);
        assertEquals("manyposts", ((TextView) item(list, 1).findViewById(R.id.item_text_id)).getText().toString());
        View blog = item(list, 0);
        assertEquals("catphotos", ((TextView) blog.findViewById(R.id.item_text_id)).getText().toString());
        // Down then up 5 px inside the row, through the list's touch handling, makes an item click
        // on catphotos.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, blog.getLeft() + 5, blog.getTop() + 5, 0));
        }
        assertTrue(following.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(following).getResultCode());
        // The result carries no data intent, yet the search tab then loads catphotos.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        RecyclerView search = TestSupport.tab(main, SearchFragment.class).getView().findViewById(R.id.recycler_view);
        TestSupport.waitUntil(() -> search.getAdapter().getItemCount() > 1);
        TextView header = item(search, 0).findViewById(R.id.item_header_desc);
        assertTrue(header.getText().toString().startsWith("Cat Photos"));
        // The pager stays on the search tab after the pick.
        assertEquals(4, pager.getCurrentItem());
    }

    @Test
    public void recreatedFollowingScreenKeepsOneList() {
        TestSupport.signIn();
        // Turning the device recreates the screen.
        FollowingActivity following = Robolectric.buildActivity(FollowingActivity.class).setup().recreate().get();
        // recreate() restores saved fragments; exactly one FollowingFragment shows a second one is
        // not added over the restored one.
        assertEquals(1, following.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof FollowingFragment).count());
    }

    /** Rows "231" of a 6-column grid: spans 3,3 / 2,2,2 / 6. */
    private static void assertPhotoset(View item, int w) {
        // A photoset hides the single-photo view and shows the grid instead.
        assertEquals(View.GONE, item.findViewById(R.id.item_img_one_photo).getVisibility());
        GridLayout grid = item.findViewById(R.id.item_gridlayout);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(6, grid.getColumnCount());
        assertEquals(3, grid.getRowCount());
        int[] spans = {3, 3, 2, 2, 2, 6};
        int[] rows = {0, 0, 1, 1, 1, 2};
        assertEquals(spans.length, grid.getChildCount());
        for (int i = 0; i < spans.length; i++) {
            View photo = grid.getChildAt(i);
            // Width is the cell's share of six columns: span 3 gives w/2, span 2 w/3, span 6 the
            // whole width.
            assertEquals(w * spans[i] / 6, photo.getLayoutParams().width);
            View before = i == 0 ? null : grid.getChildAt(i - 1);
            boolean sameRow = i > 0 && rows[i] == rows[i - 1];
            // Cells in one row sit edge to edge; each new row starts at x 0.
            assertEquals(sameRow ? before.getRight() : 0, photo.getLeft());
            // Same row means same top; each new row must start lower than the cell before it.
            assertTrue(sameRow ? photo.getTop() == before.getTop() : i == 0 || photo.getTop() > before.getTop());
        }
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        return activity;
    }

    private static View page(MainActivity activity, Class<? extends Fragment> root) {
        // The list sits in the tab's child fragment with id fragment_my_root, so views are looked
        // up there.
        return TestSupport.tab(activity, root).getChildFragmentManager().findFragmentById(R.id.fragment_my_root).getView();
    }

    private static View box(MainActivity activity, Class<? extends Fragment> root) {
        return page(activity, root).findViewById(R.id.relative_messagebox);
    }

    private static int width(MainActivity activity) {
        // Screen width in pixels, which full-width photos and the photoset grid are sized against.
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    private static void waitForCount(RecyclerView list, int count) {
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == count);
    }

    /** Binds a new row to the post at first and then, as a recycled row, to the post at then. */
    @SuppressWarnings("unchecked")
    private static View rebind(RecyclerView list, int first, int then) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // The holder is made for the first position's view type and bound twice, so the caller
        // picks two positions with the same type of row.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, adapter.getItemViewType(first));
        adapter.onBindViewHolder(row, first);
        adapter.onBindViewHolder(row, then);
        return row.itemView;
    }

    /** Scrolls the list to the position and returns its laid-out item. */
    private static View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // 100 ms of looper time lets layout run so the holder exists; if it still does not, the
        // itemView read throws NullPointerException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
