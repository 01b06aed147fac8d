/*
 * Shows search results for a query as a scrolling list, and drives the search through broadcasts
 * and a loader. A query arrives as a local ACTION_SEARCH_VIEW_FRAGMENT broadcast. QueryReceiver
 * resets paging and re-sends it as a global ACTION_SEARCH_FRAGMENT broadcast, which SearchLoader's
 * receiver turns into updates of the static query and page, followed by a background fetch of 20
 * posts. onLoadFinished rebuilds the list with a blog header row on page 0, appends filtered posts
 * on later pages, and chooses which of the loading, results, empty, retry or search-prompt views
 * is visible. Scrolling to the end, the retry button and pull-to-refresh send the same global
 * broadcast, with or without a page-add flag.
 */
package sg.bradelio.tumbdown.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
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
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

import sg.bradelio.tumbdown.FollowingActivity;
import sg.bradelio.tumbdown.ImageActivity;
import sg.bradelio.tumbdown.LoginActivity;
import sg.bradelio.tumbdown.MainActivity;
import sg.bradelio.tumbdown.R;
import sg.bradelio.tumbdown.network.Bean;
import sg.bradelio.tumbdown.network.THelper;
import sg.bradelio.tumbdown.network.UrlAction;
import sg.bradelio.tumbdown.paging.EndlessScrollListener;
import sg.bradelio.tumbdown.paging.SpacingItemDecoration;
import sg.bradelio.tumbdown.search.SearchHistoryProvider;
import sg.bradelio.tumbdown.utils.BundleKeys;
import sg.bradelio.tumbdown.utils.ExtensionType;
import sg.bradelio.tumbdown.utils.FireKey;
import sg.bradelio.tumbdown.utils.IntentFilterKeys;
import sg.bradelio.tumbdown.utils.ListStatus;
import sg.bradelio.tumbdown.utils.LoaderKeys;
import sg.bradelio.tumbdown.utils.LogDebug;
import sg.bradelio.tumbdown.utils.SGPreference;
import sg.bradelio.tumbdown.utils.Utils;

/**
 * Serves as the callbacks for the single search loader: the loader hands back a Bean, and this
 * class turns it into list rows and view state.
 */
public class SearchFragment extends Fragment implements LoaderManager.LoaderCallbacks<Bean> {

    /**
     * These are static, so the loader, the receivers and this fragment all read and write the same
     * query and page. They are cleared when the fragment is first created or destroyed for good, so
     * a stale query does not carry into a new instance; a configuration change keeps the query.
     */
    private static String query;
    /**
     * Zero-based result page; fetchSearchResults asks for offset page * 20, so page 2 fetches
     * posts 40 to 59. The loader's constructor sets it to 0, as does any ACTION_SEARCH_FRAGMENT
     * broadcast without the page-add flag; each broadcast with the flag raises it by one.
     * onLoadFinished reads it to choose between replacing and appending rows.
     */
    private static int page;
    private SearchView searchView;
    /**
     * Null until onCreateOptionsMenu runs; the search prompt's click handler expands it only when
     * it is set.
     */
    private MenuItem searchMenuItem;
    private RecyclerView recyclerView;
    private SearchAdapter adapter;
    /**
     * Backing list for SearchAdapter, created in onActivityCreated. On page 0 its first entry is a
     * synthetic header post, and rows from later pages are appended after the existing ones.
     */
    private List<Bean.Post> posts;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    /**
     * Triggers onLoadMore near the end of the list; it is reset whenever a new query, a refresh or
     * a result from the following screen starts paging over from the first page.
     */
    private EndlessScrollListener scrollListener;
    private TextView emptyText;
    private Button retryButton;
    /**
     * Receives the local search-view and scroll-up broadcasts from onCreate until onDestroy.
     */
    private QueryReceiver queryReceiver;
    private ImageView closeButton;
    /**
     * Hint box shown with successful results until the user closes it; closing it sets a stored
     * preference so it stays hidden afterwards.
     */
    private RelativeLayout messageBox;
    private RelativeLayout searchLayout;

    /**
     * Width in pixels, used to give single photos and video thumbnails a height that keeps their
     * aspect ratio at full screen width.
     */
    private int screenWidth;
    /**
     * Two placeholder backgrounds, alternated between neighbouring photos in a photoset grid and
     * visible until each image loads.
     */
    private int grayColor;
    private int lightColor;

    /**
     * Makes exactly one of the list, progress bar, empty text, retry button and search prompt
     * visible for the given status. The message box changes only for SUCCESS. Any running
     * pull-to-refresh spinner is stopped whichever status is shown.
     */
    private void showStatus(ListStatus status) {
        switch (status) {
            case LOADING:
                swipeRefresh.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                searchLayout.setVisibility(View.GONE);
                break;
            case SUCCESS:
                swipeRefresh.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                searchLayout.setVisibility(View.GONE);
                // The preference is true once the close button has been tapped, so the box is
                // shown only to users who have not dismissed it.
                if (new SGPreference(getActivity()).getSearchMessageBox()) {
                    messageBox.setVisibility(View.GONE);
                } else {
                    messageBox.setVisibility(View.VISIBLE);
                }
                break;
            case EMPTY:
                swipeRefresh.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
                searchLayout.setVisibility(View.GONE);
                break;
            case FAIL:
                swipeRefresh.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
                break;
            case SEARCH:
                swipeRefresh.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                break;
        }
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Asks for confirmation before wiping the recent-query suggestions; choosing no just closes
     * the dialog.
     */
    private void showClearHistoryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.alert_delete_history)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // SearchRecentSuggestions must be given the same authority and mode as the
                        // suggestions provider is configured with; otherwise it clears a provider
                        // other than the one that feeds the search view.
                        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), "sg.bradelio.history", SearchHistoryProvider.DATABASE_MODE_QUERIES);
                        suggestions.clearHistory();
                    }
                })
                .setNegativeButton(R.string.no, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Logged-in users go straight to the following screen. Others get a dialog offering the login
     * screen, and nothing opens if they decline.
     */
    private void showFollowingOrLogin() {
        if (Utils.isLoggedIn(getActivity())) {
            Intent followingIntent = new Intent(getActivity(), FollowingActivity.class);
            // Request code 17 is for the following screen. A RESULT_OK coming back resets paging
            // in onActivityResult().
            startActivityForResult(followingIntent, 17);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.alert_need_login)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                            // Request code 256 is for login. On RESULT_OK, onActivityResult() checks the stored
                            // client keys.
                            startActivityForResult(loginIntent, 256);
                        }
                    })
                    .setNegativeButton(R.string.no, null);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Called from onCreate, so the width and both colours are ready before any row is bound.
     */
    private void initDisplayMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        grayColor = getResources().getColor(R.color.color_dedede);
        lightColor = getResources().getColor(R.color.color_fafafa);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful login is handled; a cancelled login leaves everything as it was.
        if (requestCode == 256 && resultCode == Activity.RESULT_OK) {
            SGPreference preference = new SGPreference(getActivity());
            String key = preference.getClientKey();
            String secretKey = preference.getClientSecretKey();
            // Both stored client keys must be non-empty before the rest of the app is told about
            // the login; otherwise the user only sees the error toast.
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(secretKey)) {
                Intent loginIntent = new Intent(IntentFilterKeys.ACTION_LOGIN_REPLACE);
                // Sent through the local broadcast manager, so only receivers registered there, in
                // this process, get it.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(loginIntent);
            } else {
                Toast.makeText(getActivity(), "Error. Try again.", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 17 && resultCode == Activity.RESULT_OK) {
            LogDebug.e("SG", "REQUEST_CODE_FOLLOWING");
            if (scrollListener != null) {
                scrollListener.reset();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // restartLoader, not initLoader, so any loader kept for this id is discarded and a new
        // SearchLoader is created, which also resets page to 0.
        getLoaderManager().restartLoader(LoaderKeys.LOADER_SEARCH_FRAGMENT, null, this);
        queryReceiver = new QueryReceiver();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter(IntentFilterKeys.ACTION_SEARCH_VIEW_FRAGMENT);
        filter.addAction(IntentFilterKeys.ACTION_SEARCH_SCROLL_UP);
        // Registered on the local broadcast manager and removed in onDestroy(). The loader's own receiver
        // listens on global broadcasts, which is why the forwarding below uses sendBroadcast.
        manager.registerReceiver(queryReceiver, filter);
        // A fresh creation starts with no query, so the first load ends on the search prompt; a
        // recreation from saved state keeps the static query.
        if (savedInstanceState == null)
            query = null;
        initDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_search, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        emptyText = (TextView) rootView.findViewById(R.id.text_empty);
        retryButton = (Button) rootView.findViewById(R.id.btn_refresh);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        closeButton = (ImageView) rootView.findViewById(R.id.image_close);
        messageBox = (RelativeLayout) rootView.findViewById(R.id.relative_messagebox);
        searchLayout = (RelativeLayout) rootView.findViewById(R.id.relative_search);
        // Lets onCreateOptionsMenu add the search view and the following and delete-history items.
        setHasOptionsMenu(true);
        // The loader's first result, or a later broadcast-driven reload, replaces this with
        // another status.
        showStatus(ListStatus.LOADING);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);
        searchMenuItem = menu.findItem(R.id.search);
        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Reset on every menu creation so that a search view from an earlier menu is not kept.
        searchView = null;
        if (searchMenuItem != null) {
            searchView =
                    (SearchView) menu.findItem(R.id.search).getActionView();
        }
        if (searchView != null) {
            // Hooks the search view to the host activity's searchable configuration, so a
            // submitted query goes to that activity as a search intent and suggestions come from
            // its configured provider.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_following:
                showFollowingOrLogin();
                break;
            case R.id.menu_delete_history:
                showClearHistoryDialog();
                break;
        }
        // Returns the superclass result even for the two items handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here, after onCreateView has found the views that the listeners below use, and
        // before the adapter that reads it is attached.
        posts = new ArrayList<Bean.Post>();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SearchAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        SpacingItemDecoration decoration = new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.dp10));
        recyclerView.addItemDecoration(decoration);
        // Each load-more sends the global broadcast with PAGE_ADD true. The loader's receiver
        // raises page by one, keeps the query and starts a fetch, whose result onLoadFinished
        // appends. The page number passed in by the listener is not used.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                Intent intent = new Intent(IntentFilterKeys.ACTION_SEARCH_FRAGMENT);
                intent.putExtra(BundleKeys.PAGE_ADD, true);
                getActivity().sendBroadcast(intent);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        // Retry reuses the current static query: the broadcast carries no QUERY and no PAGE_ADD,
        // so the loader resets page to 0 and fetches again.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatus(ListStatus.LOADING);
                Intent intent = new Intent(IntentFilterKeys.ACTION_SEARCH_FRAGMENT);
                getActivity().sendBroadcast(intent);
            }
        });
        // Resetting the scroll listener before the reload matches the page reset that the
        // broadcast causes, so load-more starts over from the first page.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (scrollListener != null) {
                    scrollListener.reset();
                }
                Intent intent = new Intent(IntentFilterKeys.ACTION_SEARCH_FRAGMENT);
                getActivity().sendBroadcast(intent);
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.colorPrimaryDark, R.color.colorPrimary, R.color.colorPrimaryLight, R.color.colorPrimaryLighter);
        // Persists the dismissal so that later SUCCESS statuses keep the box hidden.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SGPreference preference = new SGPreference(getActivity());
                preference.setSearchMessageBox(true);
                messageBox.setVisibility(View.GONE);
            }
        });
        // Hidden at first; showStatus decides later, on a SUCCESS.
        messageBox.setVisibility(View.GONE);
        // Tapping the search prompt opens the toolbar search view, if the menu has been created.
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchMenuItem != null) {
                    searchMenuItem.expandActionView();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is registered in onCreate, so it is removed here rather than in
        // onDestroyView.
        if (queryReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(queryReceiver);
        }
        // The query is kept across a configuration change, where a new fragment picks it up, and
        // dropped when the fragment goes away for good.
        if (!getActivity().isChangingConfigurations())
            query = null;
    }

    @Override
    public Loader<Bean> onCreateLoader(int i, Bundle bundle) {
        // The bundle is the null passed to restartLoader, so the loader takes its inputs from the
        // static fields and from broadcasts, not from arguments.
        return new SearchLoader(getActivity(), bundle);
    }

    @Override
    public void onLoadFinished(Loader<Bean> loader, Bean bean) {
        // fetchSearchResults returns a null bean when there is no query or when Gson could not
        // parse the body. In either case, and whenever the query is empty, the search prompt is
        // shown instead of a result.
        if (bean == null || TextUtils.isEmpty(query)) {
            // Wait for search query
            showStatus(ListStatus.SEARCH);
            return;
        }
        ListStatus status;
        // Status 200 comes from the parsed body. The 404 branch also covers an empty download, for
        // which fetchSearchResults builds a Bean with that status.
        if (bean != null && bean.meta.status == 200) {
            List<Bean.Post> tempPosts = bean.response.posts;
            // Page 0 means a new query, a retry or a refresh, so the list is cleared and scrolled
            // to the top before the header row is added.
            if (page == 0) {
                if (recyclerView != null) {
                    recyclerView.scrollToPosition(0);
                }
                posts.clear();
                // The header is a synthetic post. Its body joins the blog title and description as
                // HTML for the header row, and its thumbnail_url carries the blog url from which
                // the header image is built.
                Bean.Post header = new Bean().new Post();
                header.body = bean.response.blog.title + "<br><br>" + bean.response.blog.description;
                header.thumbnail_url = bean.response.blog.url;
                header.type = "header";
                posts.add(header);
                // An empty posts list on page 0 leaves the header plus a single no-post row and
                // shows SUCCESS. A null posts list skips this and the loop below, leaving only the
                // header.
                if (tempPosts != null && tempPosts.size() == 0) {
                    Bean.Post noPost = new Bean().new Post();
                    noPost.type = "nopost";
                    posts.add(noPost);
                    showStatus(ListStatus.SUCCESS);
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
            if (tempPosts != null && tempPosts.size() > 0) {
                for (int i = 0; i < tempPosts.size(); i++) {
                    Bean.Post post = tempPosts.get(i);
                    // Only types that THelper.isPossibleType accepts become rows; the others are
                    // dropped, so a page can add fewer than 20 rows.
                    if (THelper.isPossibleType(post.type)) {
                        posts.add(post);
                    }
                }
            }
            adapter.notifyDataSetChanged();
            status = ListStatus.SUCCESS;
        } else if (bean.meta.status == 404) {
            status = ListStatus.EMPTY;
        } else {
            // Other statuses offer retry on page 0. On later pages the rows already loaded stay
            // visible and the failed page adds nothing.
            if (page == 0) {
                status = ListStatus.FAIL;
            } else {
                status = ListStatus.SUCCESS;
            }
        }
        showStatus(status);
    }

    @Override
    public void onLoaderReset(Loader<Bean> loader) {

    }

    /**
     * Static, so it keeps no reference to the fragment. It reads and writes the fragment's static
     * query and page, and its broadcast receiver is what triggers reloads.
     */
    private static class SearchLoader extends AsyncTaskLoader<Bean> {

        /**
         * Last status 200 Bean, set by fetchSearchResults on the worker thread and cleared by
         * setQuery. While it is set and no change is pending, onStartLoading does not load.
         */
        private Bean result;
        private Bundle params;
        private Context appContext;
        private LoaderReceiver receiver;

        /**
         * onContentChanged runs before the loader is started, so it only marks the content as
         * changed. The first onStartLoading then takes that mark, registers the receiver and
         * starts a load.
         */
        private SearchLoader(Context context, Bundle args) {
            super(context);
            onContentChanged();
            params = args;
            // A new loader always begins at the first page.
            page = 0;
            appContext = context;
        }

        /**
         * Listens for the global ACTION_SEARCH_FRAGMENT broadcasts that the fragment sends for new
         * queries, load-more, retry and refresh, and turns each one into a reload.
         */
        private static class LoaderReceiver extends BroadcastReceiver {

            private SearchLoader loader;

            public LoaderReceiver(SearchLoader loader) {
                this.loader = loader;
                IntentFilter intentFilter = new IntentFilter(IntentFilterKeys.ACTION_SEARCH_FRAGMENT);
                // Registered on the loader's context, which the support Loader keeps as the
                // application context, so the registration can outlive the activity until onReset
                // unregisters it.
                this.loader.getContext().registerReceiver(this, intentFilter);
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // The page is updated before the query, and both before onContentChanged, so
                    // the load that follows sees the new values.
                    boolean pageAdd = intent.getBooleanExtra(BundleKeys.PAGE_ADD, false);
                    loader.updatePageOffset(pageAdd);
                    String query = intent.getStringExtra(BundleKeys.QUERY);
                    // Broadcasts without a QUERY extra keep the current query, which load-more,
                    // retry and refresh rely on.
                    if (!TextUtils.isEmpty(query)) {
                        loader.setQuery(query);
                    }
                }
                // While the loader is started this forces a new load at once. While it is stopped
                // it only marks the content as changed, and the load runs at the next
                // onStartLoading.
                loader.onContentChanged();
            }
        }

        private void setQuery(String query) {
            SearchFragment.query = query;
            // Clearing the cached result lets onStartLoading() start a new load for the new query instead of
            // returning early.
            result = null;
        }

        /**
         * True moves to the next page; false goes back to page 0.
         */
        private void updatePageOffset(boolean isIncrease) {
            if (isIncrease) {
                page++;
            } else {
                page = 0;
            }
        }

        /**
         * Passes the bean unchanged to the base class, which delivers it to onLoadFinished while
         * the loader is started.
         */
        public void deliverBean(Bean bean) {
            super.deliverResult(bean);
        }

        @Override
        public void deliverResult(Bean bean) {
            deliverBean(bean);
        }

        @Override
        public Bean loadInBackground() {
            Bean bean = fetchSearchResults();
            return bean;
        }

        @Override
        protected void onStartLoading() {
            // A cached successful result with no pending change skips registering the receiver and loading.
            // That means no receiver is registered while result is set.
            if (!takeContentChanged() && result != null) {
                return;
            }
            // Created once per loader lifetime and dropped in onReset, so repeated starts do not
            // register a second receiver.
            if (receiver == null) {
                receiver = new LoaderReceiver(this);
            }
            // The load runs even for an empty query; fetchSearchResults then returns null at once,
            // and onLoadFinished shows the search prompt.
            forceLoad();
        }

        @Override
        protected void onStopLoading() {
            // Stopping cancels any load in progress. A content-changed mark set by a broadcast in
            // the meantime brings the load back at the next start.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
            // Unregistering stops broadcasts from reaching a reset loader, and nulling the field
            // lets a later start register again.
            if (receiver != null) {
                getContext().unregisterReceiver(receiver);
                receiver = null;
            }
        }

        /**
         * Fetches one page of 20 posts for the static query and page. An empty query returns null
         * without a request, an empty response becomes a synthetic 404 Bean, and a body that Gson
         * cannot parse also gives null.
         */
        public Bean fetchSearchResults() {
            if (TextUtils.isEmpty(query)) {
                return null;
            }
            String url = THelper.getSearchUrl(query);
            UrlAction urlAction = new UrlAction();
            // Offset and limit are appended to the url from THelper.getSearchUrl; page 1 asks for
            // offset 20 with limit 20.
            String results = urlAction.downloadGetUrl(url + "&offset=" + (page * 20) + "&limit=20");
            if (TextUtils.isEmpty(results)) {
                Bean bean = new Bean();
                bean.meta = new Bean().new Meta();
                bean.meta.status = 404;
                bean.meta.msg = "Not Found";
                return bean;
            }
            Bean bean = null;
            try {
                bean = new Gson().fromJson(results, Bean.class);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
            // Only a status 200 result is cached, so a failed or empty page does not stop the next
            // start from loading again.
            if (bean != null && bean.meta.status == 200) {
                result = bean;
            }
            LogDebug.e("SG", "SearchFragment loadingBackground()");
            return bean;
        }
    }

    /**
     * An inner class rather than a static one, because it updates this fragment's scroll listener,
     * status views and list.
     */
    private class QueryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Empty queries are ignored, so the views and paging stay as they are.
            if (intent.getAction().equals(IntentFilterKeys.ACTION_SEARCH_VIEW_FRAGMENT)) {
                String tempQuery = intent.getStringExtra(BundleKeys.QUERY);
                if (!TextUtils.isEmpty(tempQuery)) {
                    if (scrollListener != null) {
                        scrollListener.reset();
                    }
                    showStatus(ListStatus.LOADING);
                    Intent refreshIntent = new Intent(IntentFilterKeys.ACTION_SEARCH_FRAGMENT);
                    refreshIntent.putExtra(BundleKeys.QUERY, tempQuery);
                    // Forwarded to the loader's receiver as a global broadcast with the query and
                    // without PAGE_ADD, so the loader stores the query, resets page to 0 and
                    // reloads.
                    getActivity().sendBroadcast(refreshIntent);
                }
            } else if (intent.getAction().equals(IntentFilterKeys.ACTION_SEARCH_SCROLL_UP)) {
                if (recyclerView != null) {
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        }
    }

    /**
     * An inner class, so it reads the fragment's posts list, screen width and colours directly and
     * starts activities through the fragment.
     */
    public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;

        public SearchAdapter(Context context) {
            this.context = context;
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            public ImageView headerImage;
            public TextView headerDesc;

            public HeaderViewHolder(View view) {
                super(view);
                headerImage = (ImageView) view.findViewById(R.id.item_header_image);
                headerDesc = (TextView) view.findViewById(R.id.item_header_desc);
            }
        }

        public class NoPostViewHolder extends RecyclerView.ViewHolder {

            public NoPostViewHolder(View view) {
                super(view);
            }
        }

        public class NativeAdViewHolder extends RecyclerView.ViewHolder {

            /**
             * Each bind loads a new ad request into this view.
             */
            private NativeExpressAdView adView;

            public NativeAdViewHolder(View view) {
                super(view);
                adView = (NativeExpressAdView) view.findViewById(R.id.adView);
            }
        }

        public class PhotoViewHolder extends RecyclerView.ViewHolder {

            public ImageView thumbImage;
            public ImageView deleteImage;
            public ImageView onePhotoImage;
            public TextView idText;
            public TextView reblogIdText;
            public GridLayout photoGrid;
            public Button downloadButton;

            public PhotoViewHolder(View view) {
                super(view);
                thumbImage = (ImageView) view.findViewById(R.id.item_img_thumb);
                deleteImage = (ImageView) view.findViewById(R.id.item_img_delete);
                onePhotoImage = (ImageView) view.findViewById(R.id.item_img_one_photo);
                idText = (TextView) view.findViewById(R.id.item_text_id);
                reblogIdText = (TextView) view.findViewById(R.id.item_text_reblog_id);
                photoGrid = (GridLayout) view.findViewById(R.id.item_gridlayout);
                downloadButton = (Button) view.findViewById(R.id.btn_download);
                // Search rows never offer deletion, so the delete icon is hidden once, when the
                // holder is created.
                deleteImage.setVisibility(View.GONE);
            }
        }

        public class VideoViewHolder extends RecyclerView.ViewHolder {

            public ImageView thumbImage;
            public ImageView deleteImage;
            public ImageView onePhotoImage;
            public TextView idText;
            public TextView reblogIdText;
            public Button downloadButton;

            public VideoViewHolder(View view) {
                super(view);
                thumbImage = (ImageView) view.findViewById(R.id.item_img_thumb);
                deleteImage = (ImageView) view.findViewById(R.id.item_img_delete);
                onePhotoImage = (ImageView) view.findViewById(R.id.item_img_one_photo);
                idText = (TextView) view.findViewById(R.id.item_text_id);
                reblogIdText = (TextView) view.findViewById(R.id.item_text_reblog_id);
                downloadButton = (Button) view.findViewById(R.id.btn_download);
                deleteImage.setVisibility(View.GONE);
            }
        }

        public class DefaultViewHolder extends RecyclerView.ViewHolder {

            public DefaultViewHolder(View view) {
                super(view);
            }
        }

        @Override
        public int getItemCount() {
            // Reads the fragment's list directly, so every change to that list must be followed by
            // a notify call, as onLoadFinished does.
            return posts.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The view-type codes returned here are matched again in onCreateViewHolder and
            // onBindViewHolder, so a new row type needs all three changed together.
            Bean.Post post = posts.get(position);
            if (post != null) {
                if (post.type.equals("photo")) {
                    return 33;
                } else if (post.type.equals("video")) {
                    return 70;
                } else if (post.type.equals("header")) {
                    return 88;
                } else if (post.type.equals("nopost")) {
                    return 105;
                } else if (post.type.equals("ad")) {
                    return 8;
                }
            }
            // The base adapter returns 0 here. onCreateViewHolder turns that into a
            // DefaultViewHolder with the photo layout, which onBindViewHolder leaves unbound.
            return super.getItemViewType(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if (viewType == 33) {
                return new PhotoViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.item_photo, viewGroup, false));
            } else if (viewType == 70) {
                return new VideoViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.item_video, viewGroup, false));
            } else if (viewType == 88) {
                return new HeaderViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.item_header, viewGroup, false));
            } else if (viewType == 105) {
                return new NoPostViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.item_no_post, viewGroup, false));
            } else if (viewType == 8) {
                return new NativeAdViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.item_ad_native, viewGroup, false));
            }
            return new DefaultViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.item_photo, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final Bean.Post post = posts.get(position);
            // Each branch checks both the view type and the holder class before casting, so a
            // mismatched holder is left unbound rather than cast wrongly.
            if (getItemViewType(position) == 33 && viewHolder instanceof PhotoViewHolder) {
                PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
                if (!TextUtils.isEmpty(post.post_url)) {
                    final String thumb = THelper.getThumbnailUrl(post.post_url);
                    if (!TextUtils.isEmpty(thumb)) {
                        Glide.with(context).load(thumb).into(holder.thumbImage);
                    }
                }
                if (!TextUtils.isEmpty(post.blog_name)) {
                    holder.idText.setText(post.blog_name);
                }
                if (post != null) {
                    // photoset_layout holds one digit per row, each giving how many photos sit in
                    // that row; a post without it is shown as a single photo.
                    final String layout = post.photoset_layout;
                    if (!TextUtils.isEmpty(layout)) {
                        holder.photoGrid.setVisibility(View.VISIBLE);
                        holder.onePhotoImage.setVisibility(View.GONE);
                        // Character.getNumericValue turns each digit character into its number, so
                        // "12" gives one row of 1 photo and one row of 2.
                        char[] chars = layout.toCharArray();
                        long[] ints = new long[chars.length];
                        for (int i = 0; i < chars.length; i++) {
                            ints[i] = Character.getNumericValue(chars[i]);
                        }
                        int numRows = chars.length;
                        // The column count comes from Utils.lcm of the row counts, and each photo
                        // spans numColumns divided by its row's count. With layout "12" and 2
                        // columns, the first photo spans both columns and the two photos of the
                        // second row span one each.
                        int numColumns = (int) Utils.lcm(ints);
                        // A recycled holder still holds the previous post's cells, so they are
                        // removed before the grid is resized and refilled.
                        holder.photoGrid.removeAllViews();
                        holder.photoGrid.setColumnCount(numColumns);
                        holder.photoGrid.setRowCount(numRows);
                        int index = 0;
                        int span = 0;
                        // maxIndex is the number of photos placed once the current row is full;
                        // when count reaches it, the loop moves to the next row and adds that
                        // row's count. For "12" it starts at 1 and becomes 3 when the second photo
                        // is placed.
                        int maxIndex = (int) ints[index];
                        int count = 0;
                        // The loop places every photo of the post in order, row by row.
                        int photosCount = post.photos.size();
                        int photoSpan = 0;
                        holder.photoGrid.removeAllViews();
                        int gridWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                        int photoWidth = 0;
                        int photoHeight = 0;
                        while (count < photosCount) {
                            if (count >= maxIndex) {
                                index++;
                                maxIndex += (int) ints[index];
                            }
                            photoSpan = (int) (numColumns / ints[index]);
                            Bean.Alt_size alt = Utils.getAltSize(post.photos.get(count));
                            // Width is the photo's share of the screen width: on a screen 1080
                            // pixels wide, a photo spanning 1 of 2 columns gets 540 pixels. Height
                            // keeps the chosen size's aspect ratio, so a 500 by 400 image at 540
                            // pixels wide is 432 pixels high.
                            photoWidth = (int) (gridWidth * ((float) photoSpan / numColumns));
                            photoHeight = (int) (((float) alt.height / alt.width) * photoWidth);
                            final ImageView imageView = new ImageView(context);
                            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                            params.width = photoWidth;
                            params.height = photoHeight;
                            params.rowSpec = GridLayout.spec(index, 1.0F);
                            params.columnSpec = GridLayout.spec(span, photoSpan);
                            // Even and odd photos get different placeholder backgrounds, so
                            // neighbouring cells can be told apart before their images load.
                            imageView.setBackgroundColor(count % 2 == 0 ? grayColor : lightColor);
                            imageView.setLayoutParams(params);
                            Glide.with(context)
                                    .load(Utils.getSafeUrl(alt.url))
                                    .into(imageView);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            imageView.setClickable(true);
                            // Copied into a final local so that each click opens the image screen
                            // at the photo that was tapped.
                            final int photoPosition = count;
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getActivity(), ImageActivity.class);
                                    intent.putExtra(BundleKeys.POST, post);
                                    intent.putExtra(BundleKeys.POSITION, photoPosition);
                                    SearchFragment.this.startActivity(intent);
                                }
                            });
                            holder.photoGrid.addView(imageView);
                            // span is the start column of the next photo; it returns to 0 once a
                            // row's spans fill all columns.
                            span += photoSpan;
                            if (span >= numColumns) {
                                span = 0;
                            }
                            count++;
                        }
                    } else if (post.photos != null) {
                        holder.photoGrid.setVisibility(View.GONE);
                        holder.onePhotoImage.setVisibility(View.VISIBLE);
                        Bean.Alt_size alt = Utils.getAltSize(post.photos.get(0));
                        if (screenWidth > 0) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.onePhotoImage.getLayoutParams();
                            // Height follows the photo's aspect ratio at full screen width: a
                            // screen 1080 pixels wide and a 500 by 400 image give 864 pixels.
                            params.height = (int) ((float) screenWidth * alt.height / alt.width);
                            holder.onePhotoImage.setLayoutParams(params);
                        }
                        Glide.with(context)
                                .load(Utils.getSafeUrl(alt.url))
                                .into(holder.onePhotoImage);
                        holder.onePhotoImage.setClickable(true);
                        holder.onePhotoImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), ImageActivity.class);
                                intent.putExtra(BundleKeys.POST, post);
                                intent.putExtra(BundleKeys.POSITION, 0);
                                SearchFragment.this.startActivity(intent);
                            }
                        });
                    }
                    // The download button saves every photo of the post, each named with the blog
                    // name and its index, for example name_0 and name_1.
                    if (post.photos != null) {
                        final List<Bean.Photo> photos = post.photos;
                        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (photos.size() > 0 && getActivity() instanceof MainActivity) {
                                    MainActivity activity = (MainActivity) getActivity();
                                    for (int i = 0; i < photos.size(); i++) {
                                        Bean.Photo photo = photos.get(i);
                                        // Urls containing ".gif" go through the GIF download; all
                                        // others are saved as JPG.
                                        if (photo.original_size.url.contains(".gif")) {
                                            activity.downloadGif(Utils.getSafeUrl(photo.original_size.url), post.blog_name + "_" + i, ExtensionType.GIF, FireKey.FROM_SEARCH);
                                        } else {
                                            activity.downloadPhoto(Utils.getSafeUrl(photo.original_size.url), post.blog_name + "_" + i, ExtensionType.JPG, FireKey.FROM_SEARCH);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            } else if (getItemViewType(position) == 70 && viewHolder instanceof VideoViewHolder) {
                VideoViewHolder holder = (VideoViewHolder) viewHolder;
                // A recycled row would keep the listeners of the post it showed before.
                holder.downloadButton.setOnClickListener(null);
                holder.onePhotoImage.setOnClickListener(null);
                if (!TextUtils.isEmpty(post.thumbnail_url)) {
                    // The height changes only when the screen width and both thumbnail dimensions
                    // are positive, which also avoids dividing by zero.
                    if (screenWidth > 0 && post.thumbnail_width > 0 && post.thumbnail_height > 0) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.onePhotoImage.getLayoutParams();
                        params.height = (int) ((float) screenWidth * post.thumbnail_height / post.thumbnail_width);
                        holder.onePhotoImage.setLayoutParams(params);
                    }
                    Glide.with(context).load(Utils.getSafeUrl(post.thumbnail_url)).into(holder.onePhotoImage);
                }
                // Each recognised video_type, compared in lower case, gets its own download and
                // play handlers on the host activity, and those are called only when the host is
                // MainActivity.
                if (post.video_type.toLowerCase().equals("youtube")) {
                    String videoId = null;
                    // The id comes from the post's video data first, and otherwise from the "v"
                    // query parameter of permalink_url; with neither, this row gets no handlers.
                    if (post.video != null && post.video.youtube != null && !TextUtils.isEmpty(post.video.youtube.video_id)) {
                        videoId = post.video.youtube.video_id;
                    } else if (!TextUtils.isEmpty(post.permalink_url)) {
                        videoId = Uri.parse(post.permalink_url).getQueryParameter("v");
                    }
                    if (!TextUtils.isEmpty(videoId)) {
                        final String finalVideoId = videoId;
                        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getActivity() instanceof MainActivity) {
                                    ((MainActivity) getActivity()).showCantPlay(finalVideoId, FireKey.FROM_SEARCH);
                                }
                            }
                        });
                        holder.onePhotoImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getActivity() instanceof MainActivity) {
                                    ((MainActivity) getActivity()).openYoutube(finalVideoId, FireKey.FROM_SEARCH);
                                }
                            }
                        });
                    }
                } else if (post.video_type.toLowerCase().equals("tumblr")) {
                    // The video url is passed through Utils.getSafeUrl, and the handlers are set
                    // only when that returns a non-empty url.
                    if (!TextUtils.isEmpty(post.video_url)) {
                        final String safeUrl = Utils.getSafeUrl(post.video_url);
                        if (!TextUtils.isEmpty(safeUrl)) {
                            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (getActivity() instanceof MainActivity) {
                                        ((MainActivity) getActivity()).downloadTumblrVideo(safeUrl, FireKey.FROM_SEARCH);
                                    }
                                }
                            });
                            holder.onePhotoImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (getActivity() instanceof MainActivity) {
                                        ((MainActivity) getActivity()).playTumblrVideo(safeUrl, FireKey.FROM_SEARCH);
                                    }
                                }
                            });
                        }
                    }
                } else if (post.video_type.toLowerCase().equals("vine")) {
                    final String permalink_url = post.permalink_url;
                    if (!TextUtils.isEmpty(permalink_url)) {
                        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getActivity() instanceof MainActivity) {
                                    ((MainActivity) getActivity()).fetchVine(permalink_url, FireKey.FROM_SEARCH);
                                }
                            }
                        });
                        holder.onePhotoImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getActivity() instanceof MainActivity) {
                                    ((MainActivity) getActivity()).playVine(permalink_url, FireKey.FROM_SEARCH);
                                }
                            }
                        });
                    }
                } else if (post.video_type.toLowerCase().equals("vimeo")) {
                    final String permalink_url = post.permalink_url;
                    if (!TextUtils.isEmpty(permalink_url)) {
                        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getActivity() instanceof MainActivity) {
                                    ((MainActivity) getActivity()).fetchVimeo(permalink_url, FireKey.FROM_SEARCH);
                                }
                            }
                        });
                        holder.onePhotoImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getActivity() instanceof MainActivity) {
                                    ((MainActivity) getActivity()).playVimeo(permalink_url, FireKey.FROM_SEARCH);
                                }
                            }
                        });
                    }
                } else if (post.video_type.toLowerCase().equals("instagram")) {
                    final String permalink_url = post.permalink_url;
                    if (!TextUtils.isEmpty(permalink_url)) {
                        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getActivity() instanceof MainActivity) {
                                    ((MainActivity) getActivity()).fetchInstagram(permalink_url, FireKey.FROM_SEARCH);
                                }
                            }
                        });
                        holder.onePhotoImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getActivity() instanceof MainActivity) {
                                    ((MainActivity) getActivity()).playInstagram(permalink_url, FireKey.FROM_SEARCH);
                                }
                            }
                        });
                    }
                } else {
                    // For unrecognised types only the download button does anything, reporting the
                    // type as unsupported; the thumbnail tap stays cleared.
                    final String video_type = post.video_type;
                    holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() instanceof MainActivity) {
                                ((MainActivity) getActivity()).showUnsupported(video_type, FireKey.FROM_SEARCH);
                            }
                        }
                    });
                }
                // The small thumbnail image is built from post_url by THelper.getThumbnailUrl, as
                // in photo rows.
                if (!TextUtils.isEmpty(post.post_url)) {
                    final String postUrl = THelper.getThumbnailUrl(post.post_url);
                    if (!TextUtils.isEmpty(postUrl)) {
                        Glide.with(context).load(postUrl).into(holder.thumbImage);
                    }
                }
                if (!TextUtils.isEmpty(post.blog_name)) {
                    holder.idText.setText(post.blog_name);
                }
            } else if (getItemViewType(position) == 88 && viewHolder instanceof HeaderViewHolder) {
                HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
                // The header body is the HTML built in onLoadFinished from the blog title and
                // description; an empty body hides the text.
                if (TextUtils.isEmpty(post.body)) {
                    holder.headerDesc.setVisibility(View.GONE);
                } else {
                    holder.headerDesc.setText(Html.fromHtml(post.body));
                    holder.headerDesc.setVisibility(View.VISIBLE);
                }
                // thumbnail_url here holds the blog url set in onLoadFinished, and
                // THelper.getThumbnailUrl derives the image url from it.
                if (!TextUtils.isEmpty(post.thumbnail_url)) {
                    String thumb = THelper.getThumbnailUrl(post.thumbnail_url);
                    if (!TextUtils.isEmpty(thumb)) {
                        Glide.with(context).load(thumb).into(holder.headerImage);
                    }
                }
            } else if (getItemViewType(position) == 105 && viewHolder instanceof NoPostViewHolder) {
                // Static layout, nothing to bind
            } else if (post != null && viewHolder instanceof NativeAdViewHolder) {
                NativeAdViewHolder adViewHolder = (NativeAdViewHolder) viewHolder;
                // A new request is built and loaded on every bind of an ad row.
                AdRequest adRequest = new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID").build();
                adViewHolder.adView.loadAd(adRequest);
            }
        }
    }
}
