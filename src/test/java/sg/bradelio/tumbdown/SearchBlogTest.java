/*
 * Tests the search tab end to end. Each test starts from a freshly set-up MainActivity and submits
 * queries by moving the pager to index 4 and delivering an ACTION_SEARCH intent. Results are
 * judged from the recycler adapter's view types, from the saved queries read back through the
 * history content provider, and from toasts and dialogs. Asynchronous work is awaited with
 * waitUntil conditions rather than fixed delays.
 */
package sg.bradelio.tumbdown;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static sg.bradelio.tumbdown.TestSupport.waitUntil;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import sg.bradelio.tumbdown.custom.LockViewPager;
import sg.bradelio.tumbdown.dashboard.SearchFragment;

@RunWith(RobolectricTestRunner.class)
public class SearchBlogTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View search;
    private RecyclerView list;

    @Before
    public void setUp() {
        TestSupport.startStub();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // search and list belong to the tab's current view. After a recreate they point at the old
        // view and must be looked up again.
        search = TestSupport.tab(activity, SearchFragment.class).getView();
        list = search.findViewById(R.id.recycler_view);
    }

    private void submit(String query) {
        ((LockViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(4);
        // newIntent reaches the running activity, so every query is handled without rebuilding it.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    /** The view types of the rows: 88 header, 33 photo, 70 video, 105 no post. */
    private String rows() {
        StringBuilder types = new StringBuilder();
        // Joining the types gives one string to compare. A header, six videos and three photos
        // read 88 70 70 70 70 70 70 33 33 33.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            types.append(list.getAdapter().getItemViewType(i)).append(' ');
        }
        return types.toString().trim();
    }

    private List<String> history() {
        List<String> queries = new ArrayList<>();
        // Sorting on the date column puts the oldest saved query first, and the try block closes
        // the cursor.
        try (Cursor c = activity.getContentResolver().query(
                Uri.parse("content://sg.bradelio.history/suggestions"), null, null, null, "date")) {
            while (c.moveToNext()) {
                queries.add(c.getString(c.getColumnIndexOrThrow("query")));
            }
        }
        return queries;
    }

    @Test
    public void searchShowsTheBlogHeaderAndItsPostsAndSavesTheQuery() {
        submit("catphotos");
        // A holder exists for position 0 only once that row is bound and laid out, so this waits
        // for the row itself and not just for data.
        waitUntil(() -> list.isShown() && list.findViewHolderForAdapterPosition(0) != null);
        TextView header = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_header_desc);
        assertEquals("Cat Photos\n\nMade-up cat pictures and videos.", header.getText().toString());
        assertEquals("88 70 70 70 70 70 70 33 33 33", rows());
        // Saving the query is checked apart from showing rows, so it gets its own wait.
        waitUntil(() -> history().contains("catphotos"));
        // Turning the device recreates the screen; the search it showed stays.
        activity = controller.recreate().get();
        // The recreated activity has new fragment views, so the list is fetched again before it is
        // checked.
        list = TestSupport.tab(activity, SearchFragment.class).getView().findViewById(R.id.recycler_view);
        waitUntil(() -> list.isShown() && rows().equals("88 70 70 70 70 70 70 33 33 33"));
    }

    @Test
    public void unknownBlogShowsTheEmptyTextAndABlogWithoutPostsTheNoPostRow() {
        submit("nosuchblog");
        // An unknown blog leaves the empty text showing. The second query then replaces it with a
        // header and the single no-post row.
        waitUntil(() -> search.findViewById(R.id.text_empty).isShown());
        submit("emptyblog");
        waitUntil(() -> list.isShown());
        assertEquals("88 105", rows());
    }

    @Test
    public void emptyQueryShowsTheToastAndLoadsNothing() {
        submit("");
        // The search placeholder layout and the toast are the whole outcome, and the adapter stays
        // at zero rows.
        waitUntil(() -> search.findViewById(R.id.relative_search).isShown());
        assertEquals("Type ID in search bar.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void deleteHistoryAsksThenClearsTheSavedQueries() {
        submit("emptyblog");
        waitUntil(() -> history().contains("emptyblog"));
        shadowOf(activity).clickMenuItem(R.id.menu_delete_history);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_delete_history), shadowOf(dialog).getMessage().toString());
        // Opening the dialog clears nothing. Until the positive button is pressed, exactly the one
        // saved query remains.
        assertEquals(1, history().size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> history().isEmpty());
    }

    @Test
    public void tappedBlogNameSearchesOnTheSearchTabPagesOnScrollAndRefreshesFromTheFirstPage() throws Exception {
        // onSelected is called directly, as a tap on a blog name would be, and it must switch the
        // pager to index 4 by itself.
        activity.onSelected("manyposts");
        assertEquals(4, ((LockViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        // The first page gives 21 rows.
        waitUntil(() -> list.isShown() && list.getAdapter().getItemCount() == 21);
        waitUntil(() -> history().contains("manyposts"));
        // Scrolling to the last row, position 20, loads the next page, which adds 5 rows for 26.
        // Pulling to refresh then drops back to the first page's 21.
        list.scrollToPosition(20);
        waitUntil(() -> list.getAdapter().getItemCount() == 26);
        TestSupport.pullToRefresh(search.findViewById(R.id.swipe_container));
        waitUntil(() -> list.getAdapter().getItemCount() == 21);
    }
}
