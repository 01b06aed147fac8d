/*
 * Shows the followed blogs in a paged list with pull-to-refresh, filled by an AsyncTaskLoader that
 * sends one signed OAuth 1.0a GET per page. The fragment never calls the loader directly. The
 * refresh button, pull-to-refresh and end-of-list scrolling each send a global broadcast, and the
 * loader's receiver turns it into a page change plus a content-changed signal that starts a new
 * load. The static page counter is shared by both sides: the loader advances or resets it, and
 * onLoadFinished reads it to choose between replacing and appending. Results go into the blogs
 * list the adapter reads, and showStatus picks which of four views is visible.
 */
package sg.bradelio.tumbdown.dashboard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.SignatureType;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth10aService;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import sg.bradelio.tumbdown.R;
import sg.bradelio.tumbdown.network.Bean;
import sg.bradelio.tumbdown.network.THelper;
import sg.bradelio.tumbdown.paging.EndlessScrollListener;
import sg.bradelio.tumbdown.paging.SpacingItemDecoration;
import sg.bradelio.tumbdown.touch.ItemTouchListener;
import sg.bradelio.tumbdown.utils.BundleKeys;
import sg.bradelio.tumbdown.utils.IntentFilterKeys;
import sg.bradelio.tumbdown.utils.ListStatus;
import sg.bradelio.tumbdown.utils.LoaderKeys;
import sg.bradelio.tumbdown.utils.LogDebug;
import sg.bradelio.tumbdown.utils.SGPreference;
import sg.bradelio.tumbdown.utils.TumblrApiHTTPS;
import sg.bradelio.tumbdown.utils.Utils;

/**
 * The blogs the signed-in user follows. Tapping one hands its name to the search tab and closes
 * FollowingActivity.
 */
public class FollowingFragment extends Fragment implements LoaderManager.LoaderCallbacks<Bean>,
        ItemTouchListener.ItemClickListener {
    /**
     * Shared paging cursor for the fragment and its loader, as in LikeFragment. Zero means the
     * first page.
     */
    private static int page = 0;

    /**
     * Backing list for the adapter. It is created in onActivityCreated, cleared when page 0
     * arrives and appended to for later pages.
     */
    private List<Bean.Blog> blogs;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyText;
    private Button refreshButton;
    private SwipeRefreshLayout swipeRefresh;

    private FollowingAdapter adapter;
    private EndlessScrollListener scrollListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_following, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        emptyText = (TextView) rootView.findViewById(R.id.text_empty);
        refreshButton = (Button) rootView.findViewById(R.id.btn_refresh);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

        showStatus(ListStatus.LOADING);
        return rootView;
    }

    /**
     * For each status exactly one of the list, progress bar, empty text and refresh button is
     * visible.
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

        // The pull-to-refresh spinner stops after any status change.
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Holds the avatar, blog name and title views of one item_inner_text row.
     */
    public class BlogViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbImage;
        public TextView idText;
        public TextView titleText;

        public BlogViewHolder(View v) {
            super(v);
            thumbImage = (ImageView) v.findViewById(R.id.item_img_thumb);
            idText = (TextView) v.findViewById(R.id.item_text_id);
            titleText = (TextView) v.findViewById(R.id.item_text_body);
        }
    }

    /**
     * As an inner class it reads the fragment's blogs list directly, so the item count and rows
     * always follow that list's current contents.
     */
    public class FollowingAdapter extends RecyclerView.Adapter<BlogViewHolder> {
        private Context context;

        public FollowingAdapter(Context context) {
            this.context = context;
        }

        @Override
        public BlogViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new BlogViewHolder(LayoutInflater.from(context).inflate(R.layout.item_inner_text, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(BlogViewHolder holder, int i) {
            // Position i indexes blogs, so any change to that list must be followed by
            // notifyDataSetChanged.
            Bean.Blog blog = blogs.get(i);

            // The avatar comes from the blog's host, like the thumbnails of the other lists.
            if (!TextUtils.isEmpty(blog.url)) {
                String thumbUrl = THelper.getThumbnailUrl(blog.url);
                // When no thumbnail URL can be derived, no image load is started for this row.
                if (!TextUtils.isEmpty(thumbUrl))
                    Glide.with(context).load(thumbUrl).into(holder.thumbImage);
            }

            holder.idText.setText(blog.name);
            holder.titleText.setText(blog.title);
        }

        @Override
        public int getItemCount() {
            return blogs.size();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        blogs = new ArrayList<>();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FollowingAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.dp10)));
        recyclerView.addOnItemTouchListener(new ItemTouchListener(getActivity(), recyclerView, this));
        // The listener watches this layout manager to tell when the end of the list is near. Its
        // page argument is unused, because the loader keeps its own static counter.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                Intent intent = new Intent(IntentFilterKeys.ACTION_FOLLOWING_FRAGMENT);
                // PAGE_ADD true makes the receiver increment page, for example from 1 to 2, so the
                // next request asks for offset 40.
                intent.putExtra(BundleKeys.PAGE_ADD, true);
                getActivity().sendBroadcast(intent);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner shows at once. With no PAGE_ADD extra, the receiver resets page to 0
                // and the first page is loaded again.
                showStatus(ListStatus.LOADING);
                Intent intent = new Intent(IntentFilterKeys.ACTION_FOLLOWING_FRAGMENT);
                getActivity().sendBroadcast(intent);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without PAGE_ADD the loader goes back to page 0.
                if (scrollListener != null)
                    scrollListener.reset();

                Intent intent = new Intent(IntentFilterKeys.ACTION_FOLLOWING_FRAGMENT);
                getActivity().sendBroadcast(intent);
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.colorPrimaryDark, R.color.colorPrimary,
                R.color.colorPrimaryLight, R.color.colorPrimaryLighter);
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position comes from ItemTouchListener and indexes the same blogs list the adapter
        // binds.
        Bean.Blog blog = blogs.get(position);

        // SearchFragment's receiver picks the name up as a new query; RESULT_OK tells it the
        // search is starting over.
        Intent intent = new Intent(IntentFilterKeys.ACTION_SEARCH_VIEW_FRAGMENT);
        intent.putExtra(BundleKeys.QUERY, blog.name);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        // setResult comes before finish so that the calling activity receives RESULT_OK.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    @Override
    public void onItemLongClick(View view, int position) {
    }

    /**
     * Only one loader id is used here, so id and bundle are ignored.
     */
    @Override
    public Loader<Bean> onCreateLoader(int id, Bundle bundle) {
        return new FollowingLoader(getActivity());
    }

    /**
     * Reads the shared page counter to decide whether this result replaces the list or extends it.
     */
    @Override
    public void onLoadFinished(Loader<Bean> loader, Bean data) {
        ListStatus status;
        // A null bean means the request or the JSON parsing failed. Any meta.status other than 200
        // also counts as a failure.
        if (data != null && data.meta.status == 200) {
            List<Bean.Blog> blogList = data.response.blogs;
            if (page == 0) {
                blogs.clear();
                // An empty first page shows the empty text and returns without touching the
                // adapter.
                if (blogList != null && blogList.size() == 0) {
                    showStatus(ListStatus.EMPTY);
                    return;
                }
            }

            if (blogList != null) {
                blogs.addAll(blogList);
            }

            // Rebinds every row, because rows were either replaced or appended.
            adapter.notifyDataSetChanged();
            status = ListStatus.SUCCESS;
        } else {
            // A failed first page shows the refresh button. A failed later page keeps the blogs
            // already shown visible.
            if (page == 0) {
                status = ListStatus.FAIL;
            } else {
                status = ListStatus.SUCCESS;
            }
        }

        showStatus(status);
    }

    /**
     * Nothing to release here: the blogs list belongs to the fragment, not to the loader.
     */
    @Override
    public void onLoaderReset(Loader<Bean> loader) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loader uses id 6 with no arguments.
        getLoaderManager().initLoader(LoaderKeys.LOADER_FOLLOWING_FRAGMENT, null, this);
    }

    /**
     * Being static, the loader holds no reference to the fragment. It shares state with the
     * fragment only through the static page field.
     */
    private static class FollowingLoader extends AsyncTaskLoader<Bean> {

        /**
         * A single generator shared by all loaders and used only for OAuth nonces.
         */
        private static final SecureRandom NONCE_RANDOM = new SecureRandom();

        private Context context;
        private RefreshReceiver refreshReceiver;

        /**
         * The last answer whose meta.status was 200. While it is set and no content change is
         * pending, onStartLoading skips loading.
         */
        private Bean cachedBean;

        private FollowingLoader(Context context) {
            super(context);
            // Marks the content as changed so that the first onStartLoading forces a load.
            onContentChanged();
            // A new loader always starts from the first page, whatever an earlier instance left in
            // the static counter.
            page = 0;
            this.context = context;
        }

        private static String createNonce() {
            // A random non-negative number of up to 130 bits written in base 32, so each request
            // gets a fresh nonce.
            return new BigInteger(130, NONCE_RANDOM).toString(32);
        }

        /**
         * true advances page by one. false resets it to 0, which is what the refresh button and
         * pull-to-refresh cause.
         */
        private void updatePageCount(boolean next) {
            if (next) {
                page++;
            } else {
                page = 0;
            }
        }

        /**
         * This runs on the loader's background thread, which is why the blocking network call is
         * allowed here.
         */
        @Override
        public Bean loadInBackground() {
            return loadFollowing();
        }

        @Override
        protected void onStartLoading() {
            // After one successful load, new data arrives only through the refresh receiver.
            if (!takeContentChanged() && cachedBean != null) {
                return;
            }

            // The receiver registers itself in its constructor. The null check keeps this to one
            // registration per loader until onReset.
            if (refreshReceiver == null) {
                refreshReceiver = new RefreshReceiver(this);
            }

            // forceLoad runs loadInBackground, and its result comes back through onLoadFinished.
            forceLoad();
        }

        @Override
        protected void onStopLoading() {
            // Cancels a running background load and leaves the static page counter unchanged.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
            if (refreshReceiver != null) {
                // Unregisters with the same getContext() that RefreshReceiver used to register, so
                // broadcasts stop moving the page counter once the loader is reset.
                getContext().unregisterReceiver(refreshReceiver);
                refreshReceiver = null;
            }
        }

        public Bean loadFollowing() {
            SGPreference preference = new SGPreference(context);

            // The stored client keys act as the user's OAuth access token and secret.
            // Utils.isLoggedIn tests the same pair.
            String accessToken = preference.getClientKey();
            String accessTokenSecret = preference.getClientSecretKey();

            String APIKey = Utils.getConsumerKey();
            String secretKey = Utils.getConsumerSecretKey();

            // The Header signature type puts the OAuth parameters in the Authorization header
            // instead of the query string.
            OAuth10aService service = new ServiceBuilder()
                    .apiKey(APIKey)
                    .apiSecret(secretKey)
                    .signatureType(SignatureType.Header)
                    .build(TumblrApiHTTPS.instance());

            // OAuth timestamps are whole seconds, which is why the milliseconds are divided by
            // 1000.
            String timesTamp = Long.valueOf(System.currentTimeMillis() / 1000).toString();

            // The offset is counted in blogs, so it must stay in step with limit=20.
            String url = "https://api.tumblr.com/v2/user/following?limit=20&offset=" + page * 20;

            OAuthRequest request = new OAuthRequest(Verb.GET, url, service.getConfig());
            request.addOAuthParameter("oauth_consumer_key", APIKey);
            request.addOAuthParameter("oauth_nonce", createNonce());
            request.addOAuthParameter("oauth_signature_method", "HMAC-SHA1");
            request.addOAuthParameter("oauth_timestamp", timesTamp);
            request.addOAuthParameter("oauth_version", "1.0");

            // Signs with the consumer secret and the access token secret over the request carrying
            // the parameters added above.
            service.signRequest(new OAuth1AccessToken(accessToken, accessTokenSecret), request);

            String responseBody = null;
            // Any exception from send leaves responseBody null. The method then returns null, and
            // onLoadFinished treats the page as failed.
            try {
                Response response = request.send();
                responseBody = response.getBody();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(responseBody))
                return null;
            Bean bean = null;
            try {
                // Malformed JSON is only logged, which leaves bean null.
                bean = new Gson().fromJson(responseBody, Bean.class);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
            // Only a 200 answer is cached. An error answer is still returned so that
            // onLoadFinished can show the failure.
            if (bean != null && bean.meta.status == 200) {
                cachedBean = bean;
            }

            LogDebug.e("SG", responseBody);

            return bean;
        }

        /**
         * Turns the fragment's broadcasts into loader actions. It holds the loader, not the
         * fragment.
         */
        private static class RefreshReceiver extends BroadcastReceiver {
            private FollowingLoader loader;

            public RefreshReceiver(FollowingLoader loader) {
                this.loader = loader;
                IntentFilter intentFilter = new IntentFilter(IntentFilterKeys.ACTION_FOLLOWING_FRAGMENT);
                this.loader.getContext().registerReceiver(this, intentFilter);
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // A missing PAGE_ADD extra reads as false, so a plain broadcast resets page to
                    // 0.
                    loader.updatePageCount(intent.getBooleanExtra(BundleKeys.PAGE_ADD, false));
                }
                // Flags new content. A started loader reloads at once, and a stopped one reloads
                // when it next starts.
                loader.onContentChanged();
            }
        }
    }
}
