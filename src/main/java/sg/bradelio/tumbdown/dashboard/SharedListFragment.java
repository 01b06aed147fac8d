/*
 * Shows the posts saved in the SHARED database table as a paged, newest-first list of photo,
 * video, text and ad rows, with a delete button on each row and a delete-all menu item. The static
 * SharedLoader reads twenty rows per load and turns each stored JSON column into a Bean.
 * onLoadFinished then either replaces the list (page 0) or appends to it, and SharedAdapter
 * redraws. Paging and refresh run on broadcasts: the endless scroll listener, the refresh button
 * and swipe refresh send ACTION_SHARED_LIST_FRAGMENT, and the loader's receiver sets the static
 * page counter and marks the content changed so the next load starts. Downloads and playback are
 * handed to the host activity when it is a MainActivity, and tapped blog names go to the host
 * through UrlSelectListener.
 */
package sg.bradelio.tumbdown.dashboard;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import sg.bradelio.tumbdown.ImageActivity;
import sg.bradelio.tumbdown.MainActivity;
import sg.bradelio.tumbdown.R;
import sg.bradelio.tumbdown.database.DatabaseHelper;
import sg.bradelio.tumbdown.touch.UrlSelectListener;
import sg.bradelio.tumbdown.network.Bean;
import sg.bradelio.tumbdown.network.THelper;
import sg.bradelio.tumbdown.network.TextBean;
import sg.bradelio.tumbdown.paging.EndlessScrollListener;
import sg.bradelio.tumbdown.paging.SpacingItemDecoration;
import sg.bradelio.tumbdown.utils.BundleKeys;
import sg.bradelio.tumbdown.utils.ExtensionType;
import sg.bradelio.tumbdown.utils.FireKey;
import sg.bradelio.tumbdown.utils.IntentFilterKeys;
import sg.bradelio.tumbdown.utils.ListStatus;
import sg.bradelio.tumbdown.utils.LoaderKeys;
import sg.bradelio.tumbdown.utils.LogDebug;
import sg.bradelio.tumbdown.utils.Utils;

/*
 * Lists the shared posts stored in the database.
 * Items can be deleted, and their photos and videos downloaded.
 */
public class SharedListFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Bean>> {

    /**
     * Found in onCreateView and shown or hidden by showStatus; ScrollUpReceiver also scrolls it,
     * after checking it for null.
     */
    private RecyclerView recyclerView;
    /**
     * Created in onActivityCreated; every change to beans in this class is followed by
     * notifyDataSetChanged on it.
     */
    private SharedAdapter adapter;
    /**
     * The adapter's backing list, in the order the query returns (highest _id first). It is
     * created in onActivityCreated, replaced or extended by onLoadFinished, and shrunk by
     * deleteItem and deleteAll; each entry carries the rowId used to delete its table row.
     */
    private List<Bean> beans;
    /**
     * Display width in pixels, set by readScreenMetrics, used to size the single photo and the
     * video preview; those heights are only set when it is above zero.
     */
    private int screenWidth;
    /**
     * Background colors alternated by createPhotoView, evenColor for even photo indices and
     * oddColor for odd ones.
     */
    private int evenColor, oddColor;

    /**
     * Table and column names used by both delete statements and the loader's query; each row is
     * expected to hold an _id key and a json column with one serialized Bean.
     */
    private final static String SHARED = "SHARED", _ID = "_id", JSON = "json";
    /**
     * Index of the page the next load reads, in pages of 20 rows. It is static because the static
     * SharedLoader and its receiver read and write it: the loader's constructor sets it to 0, a
     * paging broadcast adds one, and a plain refresh resets it to 0. onLoadFinished reads it to
     * choose between replacing and appending.
     */
    private static int page;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Requests the next page while scrolling; swipe refresh and delete-all reset it so its own
     * paging state starts over along with the list.
     */
    private EndlessScrollListener endlessScrollListener;
    /**
     * The host activity, cast in onAttach and cleared in onDetach; it receives a blog name when a
     * row's name is tapped, and stays null if the cast fails.
     */
    private UrlSelectListener blogListener;
    /**
     * progressBar, emptyText and refreshButton are the alternatives to the list that showStatus
     * switches between.
     */
    private ProgressBar progressBar;
    private TextView emptyText;
    private Button refreshButton;
    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy with the
     * same manager.
     */
    private ScrollUpReceiver scrollUpReceiver;

    /**
     * Asks for confirmation, then deletes one table row by its _id and removes the matching bean
     * from the list. Each row's delete button calls it with the rowId that loadSharedBeans copied
     * from the _id column, so the dialog targets exactly the row shown.
     */
    private void deleteItem(final long rowId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Wanna delete?")
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        DatabaseHelper mDbHelper = new DatabaseHelper(getActivity());
                        SQLiteDatabase db = mDbHelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put(_ID, rowId);

                        // Which row to delete, based on the ID
                        String selection = _ID + "=" + rowId;

                        // db.delete returns the number of rows removed. The where clause is built
                        // by concatenating the long id, giving for example _id=42, with no quoting
                        // needed.
                        int result = db.delete(SHARED, selection, null);
                        // Only a positive count changes the list. The first bean with this rowId
                        // is removed and the loop stops there, so an id no longer in the table
                        // leaves the list as it was.
                        if (result > 0) {
                            // Delete successfully!
                            for (int i = 0; i < beans.size(); i++) {
                                Bean bean = beans.get(i);
                                if (bean.rowId == rowId) {
                                    beans.remove(i);
                                    break;
                                }
                            }

                            adapter.notifyDataSetChanged();
                        }

                        // The database and the helper are closed on every confirmed delete,
                        // whether or not a row was removed.
                        db.close();
                        mDbHelper.close();

                        // Deleting the last remaining row switches to the empty message instead of
                        // leaving a blank list.
                        if (beans != null && beans.size() == 0) {
                            showStatus(ListStatus.EMPTY);
                        }
                    }
                })
                .setNegativeButton(R.string.no, null);

        builder.create().show();
    }

    /**
     * Shows exactly one of four views: LOADING shows the spinner, SUCCESS the list, EMPTY the
     * message, and FAIL the refresh button. It reads all four view fields, so it must not run
     * before onCreateView has found them.
     */
    private void showStatus(ListStatus status) {
        switch (status) {
            case LOADING:
                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                break;
            case SUCCESS:
                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                break;
            case EMPTY:
                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                break;
            case FAIL:
                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
                break;
        }

        // Every status ends a pull-to-refresh, so the swipe spinner is stopped here rather than by
        // each caller.
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * After confirmation, deletes every row of the table, empties the list and resets the endless
     * scroll listener so later scrolling starts paging from the beginning, then shows the empty
     * message.
     */
    private void deleteAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Wanna delete all shared items? After delete, you can't restore.")
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        DatabaseHelper mDbHelper = new DatabaseHelper(getActivity());
                        SQLiteDatabase db = mDbHelper.getWritableDatabase();
                        // A null where clause deletes all rows of the SHARED table.
                        db.delete(SHARED, null, null);
                        db.close();
                        mDbHelper.close();

                        beans.clear();
                        endlessScrollListener.reset();
                        adapter.notifyDataSetChanged();

                        if (beans != null && beans.size() == 0) {
                            showStatus(ListStatus.EMPTY);
                        }
                    }
                })
                .setNegativeButton(R.string.no, null);

        builder.create().show();
    }

    /**
     * Caches the display width in pixels and the two grid background colors. It is called from
     * onCreate, so both are set before the adapter exists and before any row is bound.
     */
    private void readScreenMetrics() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;

        evenColor = getResources().getColor(R.color.color_dedede);
        oddColor = getResources().getColor(R.color.color_fafafa);
    }

    /**
     * Builds a SharedLoader when initLoader finds no loader for this id. The loader's constructor
     * resets the static page to 0, so a new loader starts from the first page.
     */
    @Override
    public Loader<List<Bean>> onCreateLoader(int id, Bundle args) {
        return new SharedLoader(getActivity(), args);
    }

    /**
     * Inflates the layout, keeps references to the list and status views, and starts in LOADING
     * until the first load finishes; the adapter and listeners are attached later, in
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shared_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        emptyText = (TextView) view.findViewById(R.id.text_empty);
        refreshButton = (Button) view.findViewById(R.id.btn_refresh);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        showStatus(ListStatus.LOADING);
        // Without this, onCreateOptionsMenu is not called and the delete-all item does not appear.
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Casts the host activity to UrlSelectListener. A failed cast is caught and printed, which
     * leaves blogListener null, so the blog-name taps depend on a host that implements the
     * interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            blogListener = (UrlSelectListener) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the loader, registers the scroll-to-top receiver and reads the screen metrics. On
     * first creation, initLoader builds the SharedLoader, which sets page to 0; the load itself
     * runs once the loader is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLoaderManager().initLoader(LoaderKeys.LOADER_SHARED_LIST_FRAGMENT, null, this);

        // Register for ACTION_SHARED_SCROLL_UP
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        scrollUpReceiver = new ScrollUpReceiver();
        // Only local broadcasts carrying ACTION_SHARED_SCROLL_UP reach this receiver, and it stays
        // registered until onDestroy.
        broadcastManager.registerReceiver(scrollUpReceiver, new IntentFilter(IntentFilterKeys.ACTION_SHARED_SCROLL_UP));

        readScreenMetrics();
    }

    @Override
    public void onLoaderReset(Loader<List<Bean>> loader) {

    }

    /**
     * Merges one loaded page into the list. For page 0 the list is cleared first, and an empty
     * first page shows the empty message and returns before notifying the adapter. Later pages are
     * appended; an empty later page adds nothing but still reports SUCCESS, so the rows already
     * shown stay. Example: after two scroll requests page is 2, and the 20 rows from offset 40 are
     * appended after the first 40.
     */
    @Override
    public void onLoadFinished(Loader<List<Bean>> loader, List<Bean> data) {
        ListStatus status;

        if (data != null) {
            if (page == 0) {
                // The list is cleared before the empty check, so a first-page reload that finds
                // the table empty also drops the rows still held in memory.
                beans.clear();

                // First page is empty, so there are no shared items at all.
                if (data.size() == 0) {
                    showStatus(ListStatus.EMPTY);
                    return;
                }
            }

            if (data.size() > 0) {
                beans.addAll(data);
            }
            // Called for both the replace and the append case, because page 0 has already emptied
            // the list before addAll.
            adapter.notifyDataSetChanged();
            status = ListStatus.SUCCESS;
        } else {
            // Null data on the first page leaves nothing to show, so the refresh button appears;
            // on later pages the rows already loaded remain visible.
            if (page == 0) {
                status = ListStatus.FAIL;
            } else {
                status = ListStatus.SUCCESS;
            }
        }

        showStatus(status);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_shared, menu);
    }

    /**
     * Opens the delete-all confirmation for menu_delete_all. Every item, including that one, is
     * still passed to the superclass, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_delete_all) {
            deleteAll();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the listener set in onAttach, so the fragment keeps no reference to the departing
     * activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        blogListener = null;
    }

    /**
     * Wires the list once the activity exists. It creates beans before the adapter that reads it,
     * attaches a vertical linear layout with spacing, and hooks up paging, the refresh button and
     * pull-to-refresh. All three send ACTION_SHARED_LIST_FRAGMENT through the activity's
     * sendBroadcast rather than LocalBroadcastManager, which matches the receiver the loader
     * registers on its context.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must exist before the adapter is set, because getItemCount reads it, and before any load
        // finishes, because onLoadFinished adds to it.
        beans = new ArrayList<>();

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        // Vertical orientation
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        adapter = new SharedAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        // Row spacing comes from the dp10 dimension resource, read in pixels.
        recyclerView.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.dp10)));

        // onLoadMore ignores its page argument. The broadcast carries only PAGE_ADD=true, and the
        // receiver adds one to the static page, so each call requests the next 20 rows.
        endlessScrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                Intent intent = new Intent(IntentFilterKeys.ACTION_SHARED_LIST_FRAGMENT);
                intent.putExtra(BundleKeys.PAGE_ADD, true);
                SharedListFragment.this.getActivity().sendBroadcast(intent);
            }
        };

        recyclerView.addOnScrollListener(endlessScrollListener);

        // After a failed first load, shows the spinner again and asks for the first page; the
        // broadcast has no PAGE_ADD extra, so the receiver resets page to 0.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatus(ListStatus.LOADING);
                Intent intent = new Intent(IntentFilterKeys.ACTION_SHARED_LIST_FRAGMENT);
                getActivity().sendBroadcast(intent);
            }
        });

        // Resets the scroll listener and asks for page 0 again; onLoadFinished then clears and
        // refills the list, and showStatus stops the swipe spinner.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (endlessScrollListener != null) {
                    endlessScrollListener.reset();
                }

                Intent intent = new Intent(IntentFilterKeys.ACTION_SHARED_LIST_FRAGMENT);
                getActivity().sendBroadcast(intent);
            }
        });

        swipeRefresh.setColorSchemeResources(R.color.colorPrimaryDark, R.color.colorPrimary, R.color.colorPrimaryLight, R.color.colorPrimaryLighter);
    }

    /**
     * Unregisters the scroll-up receiver from the same LocalBroadcastManager it was registered
     * with; getActivity() still returns the host here because onDetach comes after onDestroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (scrollUpReceiver != null) {

            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(scrollUpReceiver);
        }
    }

    /**
     * Scrolls the list smoothly back to the first row when the scroll-up action arrives. The
     * action check repeats the filter the receiver was registered with, and the null check covers
     * a broadcast that arrives before the view exists.
     */
    private class ScrollUpReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(IntentFilterKeys.ACTION_SHARED_SCROLL_UP)) {
                if (recyclerView != null) {
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        }
    }

    /**
     * Loads one page of saved posts on a background thread. Because it is a static nested class,
     * it shares state with the fragment only through the static page field. Its RefreshReceiver
     * listens for ACTION_SHARED_LIST_FRAGMENT on the loader's context, adjusts page and calls
     * onContentChanged, which forces a new load while the loader is started. onReset unregisters
     * that receiver.
     */
    private static class SharedLoader extends AsyncTaskLoader<List<Bean>> {

        private Bundle args;
        /**
         * The last non-empty result; together with takeContentChanged it decides whether
         * onStartLoading needs a fresh load.
         */
        private List<Bean> cachedBeans;
        private Context context;
        private RefreshReceiver refreshReceiver;

        private SharedLoader(Context context, Bundle args) {
            super(context);
            // Runs before the loader is started, so it only sets the content-changed flag, and the
            // first onStartLoading takes that flag and loads.
            onContentChanged();
            this.args = args;
            // Resetting the shared counter here means each new loader's first delivery is treated
            // by onLoadFinished as a replacement of the list.
            page = 0;
            this.context = context;
        }

        /**
         * Sends every result through deliverBeans, which hands it to the superclass and from there
         * to the fragment's onLoadFinished.
         */
        @Override
        public void deliverResult(List<Bean> data) {
            deliverBeans(data);
        }

        /**
         * Runs on the AsyncTaskLoader's background thread and reads whatever page the static
         * counter holds when the task starts.
         */
        @Override
        public List<Bean> loadInBackground() {
            return loadSharedBeans();
        }

        /**
         * Returns without loading only when no change is pending and a non-empty page is cached.
         * Otherwise it creates the refresh receiver on the first start and forces a load. The
         * receiver is therefore registered at the first start and kept until onReset.
         */
        @Override
        protected void onStartLoading() {
            if (!takeContentChanged() && cachedBeans != null) {
                return;
            }

            if (refreshReceiver == null) {
                // Listen for refresh and paging broadcasts.
                refreshReceiver = new RefreshReceiver(this);
            }

            forceLoad();
        }

        /**
         * Called when the loader is stopped. A load in progress may be cancelled, and a content
         * change that arrives while stopped is kept as the flag for the next start.
         */
        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        /**
         * Stops any load and unregisters the receiver, so later broadcasts no longer change page
         * or start loads. The field is nulled so that a later start registers a fresh receiver.
         */
        @Override
        protected void onReset() {
            super.onReset();

            // Ensure the loader is stopped.
            onStopLoading();

            // Unregister the refresh receiver.
            if (refreshReceiver != null) {
                getContext().unregisterReceiver(refreshReceiver);
                refreshReceiver = null;
            }
        }

        /**
         * Public entry to the superclass delivery; deliverResult routes every result through it.
         */
        public void deliverBeans(List<Bean> beans) {
            super.deliverResult(beans);
        }

        /**
         * Adds one to page for a paging broadcast and leaves it alone otherwise; in that case the
         * receiver resets it to 0 itself.
         */
        private void bumpPage(boolean pageAdd) {
            if (pageAdd) {
                page++;
            }
        }

        public List<Bean> loadSharedBeans() {
            // Read one page of 20 shared posts, newest first.
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // SQLite reads LIMIT a, b as offset a and count b. Page 0 gives LIMIT 0, 20, and page
            // 2 gives LIMIT 40, 20, which returns the 41st to 60th rows in descending _id order.
            Cursor cursor = db.rawQuery("SELECT * FROM " + SHARED + " ORDER BY " + _ID + " DESC LIMIT " + page * 20 + ", 20", null);
            // moveToFirst runs before the count check, so the do-while reads the first row
            // directly. With zero rows the loop is skipped and an empty list is returned, not
            // null.
            cursor.moveToFirst();

            List<Bean> beans = new ArrayList<>();
            Bean bean;
            Gson gson = new Gson();

            if (cursor.getCount() > 0) {
                do {
                    // Each row's json column is parsed back into a Bean with Gson, and the row's
                    // _id is copied onto it as rowId so deleteItem can target that row later.
                    String json = cursor.getString(cursor.getColumnIndex(JSON));
                    bean = gson.fromJson(json, Bean.class);
                    bean.rowId = cursor.getLong(cursor.getColumnIndex(_ID));
                    beans.add(bean);
                } while (cursor.moveToNext());

                // Set only when the query returned rows. Once set, onStartLoading returns early,
                // so a restart after the first non-empty page loads again only for a pending change.
                cachedBeans = beans;
            }

            // The cursor, the database and the helper are all closed on each call, since every
            // load opens its own helper.
            cursor.close();
            db.close();
            dbHelper.close();

            LogDebug.e("SG", "SharedListFragment loadingBackground()");
            return beans;
        }

        // REFRESH RECEIVER
        private static class RefreshReceiver extends BroadcastReceiver {
            /**
             * The loader whose page counter and content-changed flag each received broadcast
             * updates. PAGE_ADD=true advances page, and a missing or false extra resets it to 0.
             */
            private SharedLoader loader;

            /**
             * Registers itself on the loader's context as soon as it is built, so creating it is
             * enough to start receiving; the loader's onReset is the matching unregister.
             */
            public RefreshReceiver(SharedLoader loader) {
                this.loader = loader;

                IntentFilter mediaFilter = new IntentFilter(IntentFilterKeys.ACTION_SHARED_LIST_FRAGMENT);
                loader.getContext().registerReceiver(this, mediaFilter);
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // Paging broadcasts set PAGE_ADD to true; the refresh button and swipe refresh
                    // send no extra, which reads as false.
                    boolean pageAdd = intent.getBooleanExtra(BundleKeys.PAGE_ADD, false);
                    loader.bumpPage(pageAdd);
                    if (!pageAdd) {
                        // A non-paging broadcast starts again from the first page, so
                        // onLoadFinished will clear the list before adding rows.
                        page = 0;
                    }
                }

                // Reached even for a null intent. While the loader is started this forces a load
                // right away; while it is stopped it only sets the flag that onStartLoading takes.
                loader.onContentChanged();
            }
        }
    }

    /**
     * Binds beans to rows, choosing the layout from the type of each bean's first post. As an
     * inner class it reads beans, screenWidth, the colors and blogListener directly from the
     * fragment, and it sends deletes back through deleteItem.
     */
    public class SharedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;

        public SharedAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return beans.size();
        }

        // View types: 257 photo, 262 video, 256 text, 770 quote, 8 ad.
        @Override
        public int getItemViewType(int position) {
            // Each bean is expected to have a non-null response; only the first post of that
            // response decides the row type.
            Bean bean = beans.get(position);

            int type;

            if (bean.response.posts != null && bean.response.posts.size() > 0) {
                Bean.Post post = bean.response.posts.get(0);

                if (post.type.equals("photo")) {
                    type = 257;
                } else if (post.type.equals("video")) {
                    type = 262;
                } else if (post.type.equals("text")) {
                    type = 256;
                } else if (post.type.equals("quote")) {
                    type = 770;
                } else if (post.type.equals("ad")) {
                    type = 8;
                } else {
                    // Unknown post types, and beans with no posts, fall back to the superclass
                    // default of 0, which onCreateViewHolder maps to a blank holder.
                    type = super.getItemViewType(position);
                }
            } else {
                type = super.getItemViewType(position);
            }

            return type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 257) {
                View photo = LayoutInflater.from(context).inflate(R.layout.item_photo, parent, false);
                return new PhotoViewHolder(photo);
            } else if (viewType == 262) {
                View video = LayoutInflater.from(context).inflate(R.layout.item_video, parent, false);
                return new VideoViewHolder(video);
            } else if (viewType == 256) {
                View text = LayoutInflater.from(context).inflate(R.layout.item_text, parent, false);
                return new TextViewHolder(text);
            } else if (viewType == 770) {
                View quote = LayoutInflater.from(context).inflate(R.layout.item_quote, parent, false);
                return new QuoteViewHolder(quote);
            } else if (viewType == 8) {
                View ad = LayoutInflater.from(context).inflate(R.layout.item_ad_native, parent, false);
                return new AdViewHolder(ad);
            } else {
                // Type 0 and any other unmatched type inflate the photo layout but wrap it in
                // BlankViewHolder, which onBindViewHolder never fills.
                View photo = LayoutInflater.from(context).inflate(R.layout.item_photo, parent, false);
                return new BlankViewHolder(photo);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The type is computed again and paired with an instanceof check, so a holder whose
            // class does not match the type is left unbound rather than cast wrongly.
            final Bean bean = beans.get(position);
            int viewType = getItemViewType(position);

            if (viewType == 257 && holder instanceof PhotoViewHolder) {
                PhotoViewHolder photoHolder = (PhotoViewHolder) holder;

                // Thumbnail and blog name.
                Bean.Blog blog = bean.response.blog;
                // The thumbnail loads only when both the blog url and the thumbnail url derived
                // from it are non-empty; tapping the name passes it to the host through
                // blogListener.
                if (blog != null) {
                    if (!TextUtils.isEmpty(blog.url)) {
                        String imageUrl = THelper.getThumbnailUrl(blog.url);
                        if (!TextUtils.isEmpty(imageUrl)) {
                            Glide.with(context).load(imageUrl).into(photoHolder.thumbnail);
                        }
                    }

                    if (!TextUtils.isEmpty(blog.name)) {
                        photoHolder.idText.setText(blog.name);
                        final String blogName = blog.name;
                        photoHolder.idText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                blogListener.onSelected(blogName);
                            }
                        });
                    }
                }

                // Photos and related actions.
                Bean.Post post = bean.response.posts.get(0);
                if (post != null) {
                    // A non-empty photoset_layout means several photos arranged in rows on the
                    // grid; an empty one means the first photo is shown alone in onePhoto.
                    String layout = post.photoset_layout;
                    if (!TextUtils.isEmpty(layout)) {
                        photoHolder.gridLayout.setVisibility(View.VISIBLE);
                        photoHolder.onePhoto.setVisibility(View.GONE);

                        // Each digit of the layout is the number of photos in that row.
                        char[] lcmOf = layout.toCharArray();
                        long[] rowsWidth = new long[lcmOf.length];
                        for (int i = 0; i < lcmOf.length; i++) {
                            rowsWidth[i] = Character.getNumericValue(lcmOf[i]);
                        }

                        int rows = lcmOf.length;
                        // Columns are whatever Utils.lcm returns for the row widths, and each
                        // row's width should divide it so every photo spans a whole number of
                        // columns. Example for layout 132 with 6 columns: row 0 holds one photo
                        // spanning 6, row 1 three photos spanning 2, and row 2 two photos spanning
                        // 3.
                        int columns = (int) Utils.lcm(rowsWidth);

                        // Removes the cells left by an earlier bind of this recycled holder before
                        // the grid is rebuilt.
                        photoHolder.gridLayout.removeAllViews();
                        photoHolder.gridLayout.setColumnCount(columns);
                        photoHolder.gridLayout.setRowCount(rows);

                        int photoCount = post.photos.size();
                        int layoutCount = rowsWidth.length;
                        // lineEnd is the index one past the last photo of the current row. For
                        // layout 132 it is 1, then 4, then 6, so the digits are expected to add up
                        // to at least the photo count.
                        int lineEnd = (int) rowsWidth[0];
                        int currentLine = 0;
                        // horizontalSum is the starting column of the next photo within the
                        // current row.
                        int horizontalSum = 0;

                        photoHolder.gridLayout.removeAllViews();

                        // The grid is sized from the display width read at bind time, while the
                        // single-photo branch uses the cached screenWidth field.
                        int screenWidth = SharedListFragment.this.getActivity().getWindowManager().getDefaultDisplay().getWidth();

                        for (int i = 0; i < photoCount; i++) {
                            // Move to the next row once the current row is full.
                            if (i >= lineEnd) {
                                currentLine++;
                                lineEnd += (int) rowsWidth[currentLine];
                            }

                            // Each photo in a row spans the total columns divided by that row's
                            // width, for example 6 / 3 = 2 in a three-photo row.
                            int myColumns = columns / (int) rowsWidth[currentLine];

                            Bean.Alt_size altSize = Utils.getAltSize(post.photos.get(i));
                            // Tracing layout 132 with 6 columns: photo 0 goes to row 0, column 0,
                            // span 6; photos 1 to 3 go to row 1 at columns 0, 2 and 4; photos 4
                            // and 5 go to row 2 at columns 0 and 3.
                            ImageView gridPhoto = createPhotoView(currentLine, horizontalSum, myColumns, altSize, screenWidth, columns, i);
                            // Copied into a final local so the click handler opens ImageActivity
                            // at this photo's index within the post.
                            final int photoPosition = i;
                            gridPhoto.setClickable(true);
                            gridPhoto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(SharedListFragment.this.getActivity(), ImageActivity.class);
                                    intent.putExtra(BundleKeys.POST, post);
                                    intent.putExtra(BundleKeys.POSITION, photoPosition);
                                    startActivity(intent);
                                }
                            });
                            photoHolder.gridLayout.addView(gridPhoto);

                            horizontalSum += myColumns;

                            // A full row wraps the start column back to 0 for the first photo of
                            // the next row.
                            if (horizontalSum >= columns) {
                                horizontalSum = 0;
                            }
                        }
                    } else {
                        if (post.photos != null) {
                            photoHolder.gridLayout.setVisibility(View.GONE);
                            photoHolder.onePhoto.setVisibility(View.VISIBLE);

                            Bean.Alt_size altSize = Utils.getAltSize(post.photos.get(0));

                            // The height keeps the photo's aspect ratio at full width: a
                            // 1080-pixel screen and a 500 by 400 alt size give 1080 * 400 / 500 =
                            // 864 pixels.
                            if (screenWidth > 0) {
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) photoHolder.onePhoto.getLayoutParams();
                                params.height = (int) ((float) screenWidth * altSize.height / altSize.width);
                                photoHolder.onePhoto.setLayoutParams(params);
                            }

                            Glide.with(context).load(Utils.getSafeUrl(altSize.url)).into(photoHolder.onePhoto);
                            photoHolder.onePhoto.setClickable(true);

                            photoHolder.onePhoto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(SharedListFragment.this.getActivity(), ImageActivity.class);
                                    intent.putExtra(BundleKeys.POST, post);
                                    intent.putExtra(BundleKeys.POSITION, 0);
                                    startActivity(intent);
                                }
                            });
                        }
                    }

                    // The download button fetches every photo of the post, not only the one shown.
                    if (post.photos != null) {
                        final List<Bean.Photo> photos = post.photos;
                        photoHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (photos.size() > 0) {
                                    // Downloads run only when the host is a MainActivity; with any
                                    // other host the click does nothing.
                                    if (SharedListFragment.this.getActivity() instanceof MainActivity) {
                                        MainActivity mainActivity = (MainActivity) SharedListFragment.this.getActivity();
                                        for (int i = 0; i < photos.size(); i++) {
                                            Bean.Photo photo = photos.get(i);

                                            // A URL containing .gif is downloaded as a GIF and any
                                            // other as a JPG. File names are the post's blog name
                                            // plus the photo index, such as name_0 and name_1.
                                            if (photo.original_size.url.contains(".gif")) {
                                                mainActivity.downloadGif(Utils.getSafeUrl(photo.original_size.url), post.blog_name + "_" + i, ExtensionType.GIF, FireKey.FROM_SHARED);
                                            } else {
                                                mainActivity.downloadPhoto(Utils.getSafeUrl(photo.original_size.url), post.blog_name + "_" + i, ExtensionType.JPG, FireKey.FROM_SHARED);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                }

                // Delete button
                photoHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // rowId is the _id copied in loadSharedBeans, so the dialog deletes the
                        // table row behind this item.
                        deleteItem(bean.rowId);
                    }
                });
            } else if (viewType == 262 && holder instanceof VideoViewHolder) {
                VideoViewHolder videoHolder = (VideoViewHolder) holder;
                // A recycled row would keep the listeners of the post it showed before.
                videoHolder.downloadButton.setOnClickListener(null);
                videoHolder.onePhoto.setOnClickListener(null);

                Bean.Post post = bean.response.posts.get(0);

                if (post != null) {

                    // Load preview image.
                    if (!TextUtils.isEmpty(post.thumbnail_url)) {
                        // The preview height follows the thumbnail's own aspect ratio. It is set
                        // only when screenWidth and both thumbnail dimensions are positive, so a
                        // missing size leaves the layout height as it was.
                        if (screenWidth > 0 && post.thumbnail_width > 0 && post.thumbnail_height > 0) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoHolder.onePhoto.getLayoutParams();
                            params.height = (int) ((float) screenWidth * post.thumbnail_height / post.thumbnail_width);
                            videoHolder.onePhoto.setLayoutParams(params);
                        }

                        Glide.with(context).load(Utils.getSafeUrl(post.thumbnail_url)).into(videoHolder.onePhoto);
                    }

                    // The video type is compared in lower case, so YouTube and youtube take the
                    // same branch; each branch wires the download button and the preview tap to a
                    // matching MainActivity method.
                    if (post.video_type.toLowerCase().equals("youtube")) {
                        // An youtube video is included. Retrieve videoId.
                        String videoId = null;
                        // The id comes from the structured video field when it is present, and
                        // otherwise from the v query parameter of the permalink, so a permalink
                        // ending in watch?v=abc yields abc.
                        if (post.video != null && post.video.youtube != null && !TextUtils.isEmpty(post.video.youtube.video_id)) {
                            videoId = post.video.youtube.video_id;
                        } else {
                            if (!TextUtils.isEmpty(post.permalink_url)) {
                                Uri uri = Uri.parse(post.permalink_url);
                                videoId = uri.getQueryParameter("v");
                            }
                        }

                        // Have videoId, register downloading and launching listeners.
                        if (!TextUtils.isEmpty(videoId)) {
                            // Without an id neither listener is set, and both stay cleared from
                            // the reset at the top of this branch.
                            final String youtubeId = videoId;
                            videoHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (SharedListFragment.this.getActivity() instanceof MainActivity) {
                                        MainActivity activity = (MainActivity) SharedListFragment.this.getActivity();
                                        activity.showCantPlay(youtubeId, FireKey.FROM_SHARED);
                                    }
                                }
                            });

                            videoHolder.onePhoto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (SharedListFragment.this.getActivity() instanceof MainActivity) {
                                        MainActivity activity = (MainActivity) SharedListFragment.this.getActivity();
                                        activity.openYoutube(youtubeId, FireKey.FROM_SHARED);
                                    }
                                }
                            });
                        }
                    } else if (post.video_type.toLowerCase().equals("tumblr")) {

                        // An tumblr video is included. Check video_url.
                        if (!TextUtils.isEmpty(post.video_url)) {
                            // Emptiness is checked on the Utils.getSafeUrl result as well as on
                            // the raw video_url before either listener is wired.
                            final String videoUrl = Utils.getSafeUrl(post.video_url);

                            // Have video url, register downloading and launching listeners.
                            if (!TextUtils.isEmpty(videoUrl)) {
                                videoHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (SharedListFragment.this.getActivity() instanceof MainActivity) {
                                            MainActivity activity = (MainActivity) SharedListFragment.this.getActivity();
                                            activity.downloadTumblrVideo(videoUrl, FireKey.FROM_SHARED);
                                        }
                                    }
                                });

                                videoHolder.onePhoto.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (SharedListFragment.this.getActivity() instanceof MainActivity) {
                                            MainActivity activity = (MainActivity) SharedListFragment.this.getActivity();
                                            activity.playTumblrVideo(videoUrl, FireKey.FROM_SHARED);
                                        }
                                    }
                                });
                            }
                        }
                    } else if (post.video_type.toLowerCase().equals("vine")) {

                        // An vine video is included. Check permalink_url.
                        final String vineUrl = post.permalink_url;
                        // The Vine, Vimeo and Instagram branches pass the permalink unchanged, to
                        // a fetch method on download and to a play method on a preview tap.
                        if (!TextUtils.isEmpty(vineUrl)) {

                            videoHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (SharedListFragment.this.getActivity() instanceof MainActivity) {
                                        MainActivity activity = (MainActivity) SharedListFragment.this.getActivity();
                                        activity.fetchVine(vineUrl, FireKey.FROM_SHARED);
                                    }
                                }
                            });

                            videoHolder.onePhoto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (SharedListFragment.this.getActivity() instanceof MainActivity) {
                                        MainActivity activity = (MainActivity) SharedListFragment.this.getActivity();
                                        activity.playVine(vineUrl, FireKey.FROM_SHARED);
                                    }
                                }
                            });
                        }
                    } else if (post.video_type.toLowerCase().equals("vimeo")) {

                        // An vimeo video is included. Check permalink_url.
                        final String vimeoUrl = post.permalink_url;
                        if (!TextUtils.isEmpty(vimeoUrl)) {

                            videoHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (SharedListFragment.this.getActivity() instanceof MainActivity) {
                                        MainActivity activity = (MainActivity) SharedListFragment.this.getActivity();
                                        activity.fetchVimeo(vimeoUrl, FireKey.FROM_SHARED);
                                    }
                                }
                            });

                            videoHolder.onePhoto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (SharedListFragment.this.getActivity() instanceof MainActivity) {
                                        MainActivity activity = (MainActivity) SharedListFragment.this.getActivity();
                                        activity.playVimeo(vimeoUrl, FireKey.FROM_SHARED);
                                    }
                                }
                            });
                        }
                    } else if (post.video_type.toLowerCase().equals("instagram")) {

                        // An Instagram video is included. Check permalink_url.
                        final String instagramUrl = post.permalink_url;
                        if (!TextUtils.isEmpty(instagramUrl)) {

                            videoHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (SharedListFragment.this.getActivity() instanceof MainActivity) {
                                        MainActivity activity = (MainActivity) SharedListFragment.this.getActivity();
                                        activity.fetchInstagram(instagramUrl, FireKey.FROM_SHARED);
                                    }
                                }
                            });

                            videoHolder.onePhoto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (SharedListFragment.this.getActivity() instanceof MainActivity) {
                                        MainActivity activity = (MainActivity) SharedListFragment.this.getActivity();
                                        activity.playInstagram(instagramUrl, FireKey.FROM_SHARED);
                                    }
                                }
                            });
                        }
                    } else {
                        // Any other video type: only the download button is wired, with the type.

                        final String videoType = post.video_type;
                        // The type keeps its original case for showUnsupported, and the preview
                        // tap stays cleared by the reset at the top of the video branch.
                        videoHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (SharedListFragment.this.getActivity() instanceof MainActivity) {
                                    MainActivity activity = (MainActivity) SharedListFragment.this.getActivity();
                                    activity.showUnsupported(videoType, FireKey.FROM_SHARED);
                                }
                            }
                        });
                    }
                }

                // Blog thumbnail and name.
                Bean.Blog blog = bean.response.blog;
                // The same blog header as the photo row, bound after the video controls.
                if (blog != null) {
                    if (!TextUtils.isEmpty(blog.url)) {
                        String imageUrl = THelper.getThumbnailUrl(blog.url);
                        if (!TextUtils.isEmpty(imageUrl)) {
                            Glide.with(context).load(imageUrl).into(videoHolder.thumbnail);
                        }
                    }

                    if (!TextUtils.isEmpty(blog.name)) {
                        videoHolder.idText.setText(blog.name);
                        final String blogName = blog.name;
                        videoHolder.idText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                blogListener.onSelected(blogName);
                            }
                        });
                    }
                }

                // Delete button
                videoHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteItem(bean.rowId);
                    }
                });
            } else if (viewType == 256 && holder instanceof TextViewHolder) {
                TextViewHolder textHolder = (TextViewHolder) holder;

                Bean.Post post = bean.response.posts.get(0);

                // Emptied first because a recycled holder still holds the inner views of the post
                // it showed before.
                textHolder.linearLayout.removeAllViews();

                if (post != null && !TextUtils.isEmpty(post.body)) {
                    // Split the body into parts: an id with a thumbnail, or plain html text.
                    List<TextBean> infos = THelper.getTextInfos(post.body);

                    // One item_inner_text view is inflated for each part that THelper.getTextInfos
                    // returns.
                    LayoutInflater inflater = (LayoutInflater) SharedListFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    for (int i = 0; i < infos.size(); i++) {
                        TextBean textBean = infos.get(i);

                        View view = inflater.inflate(R.layout.item_inner_text, null, false);
                        // A part with both an id and a thumbnail url shows them with plain text;
                        // any other part hides the header block and renders its text as HTML.
                        if (!TextUtils.isEmpty(textBean.id) && !TextUtils.isEmpty(textBean.thumbUrl)) {
                            TextView itemId = (TextView) view.findViewById(R.id.item_text_id);
                            itemId.setText(textBean.id);

                            ImageView thumbnail = (ImageView) view.findViewById(R.id.item_img_thumb);
                            Glide.with(context).load(textBean.thumbUrl).into(thumbnail);

                            if (!TextUtils.isEmpty(textBean.text)) {
                                TextView itemText = (TextView) view.findViewById(R.id.item_text_body);
                                itemText.setText(textBean.text);
                            }
                        } else {
                            RelativeLayout relative = (RelativeLayout) view.findViewById(R.id.item_relative);
                            relative.setVisibility(View.GONE);

                            if (!TextUtils.isEmpty(textBean.text)) {
                                TextView itemText = (TextView) view.findViewById(R.id.item_text_body);
                                // Html.fromHtml turns the part's markup into styled text for the
                                // TextView.
                                Spanned spanned = Html.fromHtml(textBean.text);
                                itemText.setText(spanned);
                            }
                        }
                        textHolder.linearLayout.addView(view);
                    }
                }

                // Text rows offer no download, so the button is disabled on every bind.
                textHolder.downloadButton.setEnabled(false);

                // Blog thumbnail and name.
                Bean.Blog blog = bean.response.blog;
                if (blog != null) {
                    if (!TextUtils.isEmpty(blog.url)) {
                        String imageUrl = THelper.getThumbnailUrl(blog.url);
                        if (!TextUtils.isEmpty(imageUrl)) {
                            Glide.with(context).load(imageUrl).into(textHolder.thumbnail);
                        }
                    }

                    if (!TextUtils.isEmpty(blog.name)) {
                        textHolder.idText.setText(blog.name);
                        final String blogName = blog.name;
                        textHolder.idText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                blogListener.onSelected(blogName);
                            }
                        });
                    }
                }

                // Delete button
                textHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteItem(bean.rowId);
                    }
                });
            } else if (viewType == 770 && holder instanceof QuoteViewHolder) {

            } else if (viewType == 8 && holder instanceof AdViewHolder) {
                AdViewHolder adHolder = (AdViewHolder) holder;

                // Every bind builds and loads a new ad request, with one test device registered on
                // the builder.
                final AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("lge-nexus_5-02e3abcf08d8c7a5")
                        .build();

                adHolder.adView.loadAd(adRequest);
            }
        }

        /**
         * Builds one grid cell whose width is its share of the screen, span over columns, and
         * whose height keeps the photo's aspect ratio. Example: a 1080-pixel screen with span 2 of
         * 6 columns gives 360 pixels wide, and a 500 by 400 alt size gives 360 * 400 / 500 = 288
         * high. The row spec carries a weight of 1, and the column spec starts at horizontalSum
         * and spans columnSpan columns.
         */
        private ImageView createPhotoView(int gridRowIndex, int horizontalSum, int columnSpan, Bean.Alt_size altSize, int screenWidth, int columns, int photoIndex) {
            // Create buttonParams.
            int width = (int) (screenWidth * ((float) columnSpan / (float) columns));
            int height = (int) (((float) altSize.height / (float) altSize.width) * width);

            GridLayout.LayoutParams buttonParams = new GridLayout.LayoutParams();
            buttonParams.width = width;
            buttonParams.height = height;
            buttonParams.rowSpec = GridLayout.spec(gridRowIndex, 1.0f);
            buttonParams.columnSpec = GridLayout.spec(horizontalSum, columnSpan);

            // Create the image view with alternating background colors
            ImageView imageView = new ImageView(context);
            // Even-indexed photos get evenColor and odd ones oddColor, so neighbouring cells
            // differ; both colors come from readScreenMetrics.
            imageView.setBackgroundColor(photoIndex % 2 == 0 ? evenColor : oddColor);
            imageView.setLayoutParams(buttonParams);

            Glide.with(context).load(Utils.getSafeUrl(altSize.url)).into(imageView);
            // CENTER_CROP fills the fixed cell size by cropping the image to it.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            return imageView;
        }


        //////////////////////////////////////////////////////////////////////////////
        // View Holders.

        // For Common Photo.
        public class PhotoViewHolder extends RecyclerView.ViewHolder {
            /**
             * Views of item_photo. onBindViewHolder shows one of onePhoto, for a single photo, and
             * gridLayout, for a photoset, and hides the other.
             */
            public ImageView thumbnail;
            public TextView idText, reblogIdText;
            public ImageView deleteButton, onePhoto;
            public GridLayout gridLayout;
            public Button downloadButton;

            public PhotoViewHolder(View itemView) {
                super(itemView);
                thumbnail = (ImageView) itemView.findViewById(R.id.item_img_thumb);
                deleteButton = (ImageView) itemView.findViewById(R.id.item_img_delete);
                onePhoto = (ImageView) itemView.findViewById(R.id.item_img_one_photo);
                idText = (TextView) itemView.findViewById(R.id.item_text_id);
                reblogIdText = (TextView) itemView.findViewById(R.id.item_text_reblog_id);
                gridLayout = (GridLayout) itemView.findViewById(R.id.item_gridlayout);
                downloadButton = (Button) itemView.findViewById(R.id.btn_download);
            }
        }

        // For Video layout.
        public class VideoViewHolder extends RecyclerView.ViewHolder {
            /**
             * Views of item_video; onePhoto here holds the preview image, and tapping it plays the
             * video where a player is wired.
             */
            public ImageView thumbnail, onePhoto;
            public TextView idText, reblogIdText;
            public ImageView deleteButton;
            public Button downloadButton;

            public VideoViewHolder(View itemView) {
                super(itemView);
                thumbnail = (ImageView) itemView.findViewById(R.id.item_img_thumb);
                deleteButton = (ImageView) itemView.findViewById(R.id.item_img_delete);
                onePhoto = (ImageView) itemView.findViewById(R.id.item_img_one_photo);
                idText = (TextView) itemView.findViewById(R.id.item_text_id);
                reblogIdText = (TextView) itemView.findViewById(R.id.item_text_reblog_id);
                downloadButton = (Button) itemView.findViewById(R.id.btn_download);

            }
        }

        // FOr Text layout.
        public class TextViewHolder extends RecyclerView.ViewHolder {
            /**
             * Views of item_text; linearLayout receives one inflated view for each text part.
             */
            public ImageView thumbnail;
            public TextView idText, reblogIdText;
            public ImageView deleteButton;
            public Button downloadButton;
            public LinearLayout linearLayout;

            public TextViewHolder(View itemView) {
                super(itemView);
                thumbnail = (ImageView) itemView.findViewById(R.id.item_img_thumb);
                deleteButton = (ImageView) itemView.findViewById(R.id.item_img_delete);
                idText = (TextView) itemView.findViewById(R.id.item_text_id);
                reblogIdText = (TextView) itemView.findViewById(R.id.item_text_reblog_id);
                downloadButton = (Button) itemView.findViewById(R.id.btn_download);
                linearLayout = (LinearLayout) itemView.findViewById(R.id.item_linear);
            }
        }

        // FOr Quote layout.
        public class QuoteViewHolder extends RecyclerView.ViewHolder {
            /**
             * Views of item_quote, looked up the same way as in the text holder.
             */
            public ImageView thumbnail;
            public TextView idText, reblogIdText;
            public ImageView deleteButton;
            public Button downloadButton;
            public LinearLayout linearLayout;

            public QuoteViewHolder(View itemView) {
                super(itemView);
                thumbnail = (ImageView) itemView.findViewById(R.id.item_img_thumb);
                deleteButton = (ImageView) itemView.findViewById(R.id.item_img_delete);
                idText = (TextView) itemView.findViewById(R.id.item_text_id);
                reblogIdText = (TextView) itemView.findViewById(R.id.item_text_reblog_id);
                downloadButton = (Button) itemView.findViewById(R.id.btn_download);
                linearLayout = (LinearLayout) itemView.findViewById(R.id.item_linear);
            }
        }

        // For Blank layout.
        public class BlankViewHolder extends RecyclerView.ViewHolder {

            /**
             * Holds the inflated photo layout without looking up any of its views; it is used for
             * rows whose type is not recognised.
             */
            public BlankViewHolder(View itemView) {
                super(itemView);
            }
        }

        // For native ad layout.
        public class AdViewHolder extends RecyclerView.ViewHolder {
            /**
             * The native express ad view from item_ad_native, which loads a new request on every
             * bind.
             */
            private NativeExpressAdView adView;

            public AdViewHolder(View itemView) {
                super(itemView);
                adView = (NativeExpressAdView) itemView.findViewById(R.id.adView);
            }
        }
    }
}
