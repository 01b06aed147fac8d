/*
 * Tests sharing a post link into the app and the shared list built from those links. Each test
 * either sends a text/plain SEND intent to a new MainActivity, or writes rows into the SHARED
 * table through DatabaseHelper before building one. It then compares what the shared tab at pager
 * index 3 shows with the table's json column, read back newest first. The pager, fragment and list
 * helpers all work from the activity field, so they can only be called after share or
 * buildActivity has set it.
 */
package sg.bradelio.tumbdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import sg.bradelio.tumbdown.dashboard.SharedListFragment;
import sg.bradelio.tumbdown.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class SharedPostTest {

    /**
     * Set by share or by the paging test. It is null until one of them runs, and each share
     * replaces it.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.startStub();
    }

    @Test
    public void sharedPhotoLinkIsStoredAndShownOnTheSharedTab() {
        // The numeric segment after post is what the stored row is expected to contain.
        share("https://catphotos.tumblr.com/post/160000000101/a-tabby");
        RecyclerView list = list();
        TestSupport.waitUntil(() -> list.getChildCount() == 1);
        // A successful share lands on the shared tab, index 3.
        assertEquals(3, pager().getCurrentItem());
        List<String> rows = rows();
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).contains("160000000101"));
        View item = list.getChildAt(0);
        assertEquals("catphotos", ((TextView) item.findViewById(R.id.item_text_id)).getText().toString());
        assertEquals(View.VISIBLE, item.findViewById(R.id.item_img_one_photo).getVisibility());
        assertTrue(item.findViewById(R.id.btn_download).isShown());
        assertTrue(item.findViewById(R.id.item_img_delete).isShown());
    }

    @Test
    public void textPostLinkShowsOnlyVideoOrPhotoAndStoresNothing() {
        share("https://textonly.tumblr.com/post/160000000201/plain-words");
        // A ProgressDialog is itself an AlertDialog, so the wait skips it and stops at the first
        // other dialog.
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Only Video or Photo can be shared.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(3, pager().getCurrentItem());
        // The refusal comes after the tab switch, but nothing is written to the table.
        assertEquals(0, rows().size());
    }

    @Test
    public void sharedTextThatIsNoUrlShowsParseErrorAndFetchesNothing() {
        share("look at this cat");
        // Text with no URL fails before any dialog is shown, so no dialog exists and the pager
        // stays at 0.
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.url_parse_error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, pager().getCurrentItem());
    }

    @Test
    public void sharedListPagesNewestFirstAndDeletesOneThenAll() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        // Inserting blog1 through blog25 in order makes blog25 the highest _id and so the newest.
        // Each row holds one photo post.
        for (int i = 1; i <= 25; i++) {
            ContentValues values = new ContentValues();
            values.put("json", "{\"meta\":{\"status\":200},\"response\":{\"blog\":{\"name\":\"blog" + i
                    + "\"},\"posts\":[{\"type\":\"photo\",\"photos\":[{\"alt_sizes\":[{\"url\":"
                    + "\"https://64.media.tumblr.com/stub/p.jpg\",\"width\":500,\"height\":375}]}]}]}}");
            db.insert("SHARED", null, values);
        }
        helper.close();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pager().setCurrentItem(3, false);
        RecyclerView list = list();
        // The first page holds 20 of the 25 rows, newest first, so the top row is blog25.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 20 && list.getChildCount() > 0);
        assertEquals("blog25", blogAt(list, 0));

        // Reaching the twentieth row, index 19, loads the remaining 5 for a total of 25.
        list.scrollToPosition(19);
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 25);
        // Scrolling back lets row 0 be laid out again before its text is read.
        list.scrollToPosition(0);
        TestSupport.waitUntil(() -> list.getChildCount() > 0 && "blog25".equals(blogAt(list, 0)));

        // Deleting the top row asks for confirmation first. The table then keeps 24 rows with
        // blog24 as the newest, and the adapter must follow.
        list.getChildAt(0).findViewById(R.id.item_img_delete).performClick();
        confirm("Wanna delete?");
        assertEquals(24, rows().size());
        assertTrue(rows().get(0).contains("blog24"));
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 24 && "blog24".equals(blogAt(list, 0)));

        shadowOf(activity).clickMenuItem(R.id.menu_delete_all);
        confirm("Wanna delete all shared items? After delete, you can't restore.");
        long settled = System.currentTimeMillis() + 1000; // any load the emptied list starts must not undo it
        TestSupport.waitUntil(() -> System.currentTimeMillis() > settled);
        // After the pause, the table, the adapter and the empty text must all agree that nothing
        // is left.
        assertEquals(0, rows().size());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, shared().getView().findViewById(R.id.text_empty).getVisibility());
    }

    private void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // Each call builds a new activity and keeps only the newest; earlier ones are not torn
        // down.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The exact message identifies which confirmation is showing before it is accepted.
        assertEquals(message, shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Callers check the table right after this returns, so it waits until the dialog is
        // dismissed.
        TestSupport.waitUntil(() -> !dialog.isShowing());
    }

    private ViewPager pager() {
        return activity.findViewById(R.id.view_pager);
    }

    private Fragment shared() {
        return TestSupport.tab(activity, SharedListFragment.class);
    }

    private RecyclerView list() {
        return shared().getView().findViewById(R.id.recycler_view);
    }

    /**
     * index counts child views, not adapter positions, so 0 is the first row currently laid out.
     */
    private static String blogAt(RecyclerView list, int index) {
        return ((TextView) list.getChildAt(index).findViewById(R.id.item_text_id)).getText().toString();
    }

    /** The json column of the SHARED table, newest first. */
    private static List<String> rows() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Ordering by _id descending puts the most recently inserted row first. A fresh helper is
        // opened and closed on every call.
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT json FROM SHARED ORDER BY _id DESC", null);
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0));
        }
        cursor.close();
        helper.close();
        return rows;
    }
}
