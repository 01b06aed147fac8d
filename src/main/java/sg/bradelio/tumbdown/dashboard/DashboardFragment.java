/*
 * Shows the signed-in user's Tumblr dashboard as a paged list of photo, video and ad rows, fetched
 * twenty posts at a time. A PostLoader runs on a background thread: it builds an OAuth 1.0a signed
 * request for the page held in the static pageIndex, parses the JSON with Gson, and hands the Bean
 * to onLoadFinished. onLoadFinished resets or extends the posts list, and PostAdapter draws rows
 * straight from that list. Reloads are driven by broadcasts: the endless scroll listener, the
 * retry button and swipe refresh send ACTION_MY_FRAGMENT, and ReloadReceiver turns each one into a
 * page change plus a content-changed signal on the loader. A separate local broadcast scrolls the
 * list back to the top.
 */
package sg.bradelio.tumbdown.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.SignatureType;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth10aService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import sg.bradelio.tumbdown.ImageActivity;
import sg.bradelio.tumbdown.MainActivity;
import sg.bradelio.tumbdown.R;
import sg.bradelio.tumbdown.network.Bean;
import sg.bradelio.tumbdown.network.THelper;
import sg.bradelio.tumbdown.paging.EndlessScrollListener;
import sg.bradelio.tumbdown.paging.SpacingItemDecoration;
import sg.bradelio.tumbdown.touch.UrlSelectListener;
import sg.bradelio.tumbdown.utils.BundleKeys;
import sg.bradelio.tumbdown.utils.ExtensionType;
import sg.bradelio.tumbdown.utils.FireKey;
import sg.bradelio.tumbdown.utils.IntentFilterKeys;
import sg.bradelio.tumbdown.utils.ListStatus;
import sg.bradelio.tumbdown.utils.LoaderKeys;
import sg.bradelio.tumbdown.utils.LogDebug;
import sg.bradelio.tumbdown.utils.SGPreference;
import sg.bradelio.tumbdown.utils.TumblrApiHTTPS;
import sg.bradelio.tumbdown.utils.Utils;

/**
 * The fragment is both the owner of the list views and the LoaderManager client for the single
 * loader id LOADER_MY_FRAGMENT, so every Bean result comes back through its callbacks.
 */
public class DashboardFragment extends Fragment implements LoaderManager.LoaderCallbacks<Bean> {

    /**
     * Created in onActivityCreated; onLoadFinished clears and appends to it, and PostAdapter reads
     * it directly, so it must exist before the first load result arrives.
     */
    private PostAdapter adapter;
    private List<Bean.Post> posts;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyText;
    private Button retryButton;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Display width in pixels, set in onCreate; while it is 0 the bind code skips sizing single
     * photos and video thumbnails.
     */
    private int screenWidth;

    /**
     * Placeholder backgrounds that alternate by photo index in photoset grids.
     */
    private int colorEven;
    private int colorOdd;

    /**
     * reset() is called on swipe refresh before a first-page reload, so endless paging starts
     * counting again from the top.
     */
    private EndlessScrollListener scrollListener;

    /**
     * The host activity cast in onAttach and cleared in onDetach; blog-name taps in both photo and
     * video rows are passed to it.
     */
    private UrlSelectListener blogClickListener;

    private ScrollUpReceiver scrollUpReceiver;

    /**
     * Dismissible notice whose closed state is stored with SGPreference.setMessageBox.
     */
    private RelativeLayout messageBox;
    private ImageView closeImage;

    // Dashboard page being loaded, shared with the loader and its receiver
    private static int pageIndex = 0;

    /**
     * Leaves exactly one of list, spinner, empty text or retry button visible, checked case by
     * case. It always stops a running swipe-refresh animation, and every path of onLoadFinished
     * ends here.
     */
    private void showStatus(ListStatus status) {

        switch (status) {

            case LOADING:

                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);

                break;

            case SUCCESS:

                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);

                break;

            case EMPTY:

                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);

                break;

            case FAIL:

                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);

                break;
        }

        if ( null != swipeRefresh && swipeRefresh.isRefreshing() ) {

            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Reads the default display's pixel width and the two grid placeholder colours; getColor(int)
     * is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    private void initScreenMetrics() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;

        colorEven = getResources().getColor(R.color.color_dedede);
        colorOdd = getResources().getColor(R.color.color_fafafa);

    }

    /**
     * The only loader id used is LOADER_MY_FRAGMENT, and args is null because onCreate passes null
     * to initLoader.
     */
    @Override
    public Loader<Bean> onCreateLoader(int id, Bundle args) {

        return new PostLoader(getActivity(), args);
    }

    /**
     * Only looks up views and shows the spinner; listeners and the adapter are attached later in
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_my, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        emptyText = (TextView) rootView.findViewById(R.id.text_empty);
        retryButton = (Button) rootView.findViewById(R.id.btn_refresh);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

        closeImage = (ImageView) rootView.findViewById(R.id.image_close);
        messageBox = (RelativeLayout) rootView.findViewById(R.id.relative_messagebox);

        showStatus(ListStatus.LOADING);

        return rootView;
    }

    /**
     * If the activity is not a UrlSelectListener the cast throws, the trace is printed and
     * blogClickListener stays null.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        try {

            blogClickListener = (UrlSelectListener)getActivity();

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Starts the loader before any view exists; its results arrive later through onLoadFinished.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // initLoader reuses a loader already registered under this id instead of creating a new
        // one.
        getLoaderManager().initLoader(LoaderKeys.LOADER_MY_FRAGMENT, null, this);

        // Registered with the LocalBroadcastManager and unregistered from it in onDestroy.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        scrollUpReceiver = new ScrollUpReceiver();
        lbm.registerReceiver(scrollUpReceiver, new IntentFilter(IntentFilterKeys.ACTION_MY_SCROLL_UP));

        initScreenMetrics();
    }

    @Override
    public void onLoaderReset(Loader<Bean> bean) {

    }

    /**
     * Merges one page of results into posts and updates the visible state.
     */
    @Override
    public void onLoadFinished(Loader<Bean> loader, Bean bean) {

        // A null Bean means a network or parse failure. On the first page it, like a non-200
        // status, shows the retry button. On later pages the rows already loaded stay visible
        // under SUCCESS.
        if (null == bean || null == bean.meta || 200 != bean.meta.status) {

            showStatus(0 == pageIndex ? ListStatus.FAIL : ListStatus.SUCCESS);

            return;
        }

        List<Bean.Post> newPosts = bean.response.posts;

        // The first page replaces everything, so refresh and retry rebuild the list from empty.
        if (0 == pageIndex) {

            posts.clear();

            // Only an empty, non-null posts list on page 0 shows the empty text; a null list falls
            // through to SUCCESS with no rows.
            if (null != newPosts && 0 == newPosts.size()) {

                showStatus(ListStatus.EMPTY);

                return;
            }
        }

        // Only types THelper.isPossibleType accepts are kept, so a page of 20 posts can add fewer
        // rows.
        if (null != newPosts && newPosts.size() > 0) {

            for (int i = 0; i < newPosts.size(); i++) {

                Bean.Post post = newPosts.get(i);

                if (THelper.isPossibleType(post.type)) {

                    posts.add(post);
                }
            }
        }

        // A full refresh rather than ranged inserts, because page 0 may have just cleared the
        // list.
        adapter.notifyDataSetChanged();

        showStatus(ListStatus.SUCCESS);
    }

    @Override
    public void onDetach() {

        super.onDetach();

        blogClickListener = null;
    }

    /**
     * Wires the list, paging, refresh and notice box; it runs after onCreateView, so every view
     * field is already set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        posts = new ArrayList<>();

        LinearLayoutManager layoutManager = new LinearLayoutManager( getActivity() );
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new PostAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new SpacingItemDecoration(
                getResources().getDimensionPixelSize(R.dimen.dp10) ));

        // Load-more goes through a global broadcast because only ReloadReceiver holds the loader.
        // PAGE_ADD true makes the receiver advance pageIndex before the reload.
        scrollListener = new EndlessScrollListener(layoutManager) {

            @Override
            public void onLoadMore(int page) {

                Intent localIntent = new Intent(IntentFilterKeys.ACTION_MY_FRAGMENT);
                localIntent.putExtra(BundleKeys.PAGE_ADD, true);
                getActivity().sendBroadcast(localIntent);
            }
        };

        recyclerView.addOnScrollListener( scrollListener );

        // Without PAGE_ADD the receiver resets to page 0, so retry fetches the first page again.
        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showStatus(ListStatus.LOADING);

                Intent intent = new Intent(IntentFilterKeys.ACTION_MY_FRAGMENT);
                getActivity().sendBroadcast(intent);
            }
        });

        // Asks for page 0 after resetting paging; the refresh spinner is stopped by showStatus
        // when the result arrives.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                if ( null != scrollListener ) {

                    scrollListener.reset();
                }

                Intent intent = new Intent(IntentFilterKeys.ACTION_MY_FRAGMENT);
                getActivity().sendBroadcast(intent);
            }
        });

        swipeRefresh.setColorSchemeResources(
                R.color.colorPrimaryDark,
                R.color.colorPrimary,
                R.color.colorPrimaryLight,
                R.color.colorPrimaryLighter);

        // Storing true keeps the box hidden on later creations of the fragment.
        closeImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SGPreference pref = new SGPreference(getActivity());
                pref.setMessageBox(true);
                messageBox.setVisibility(View.GONE);
            }
        });

        // A true preference value means the user already closed the box.
        SGPreference pref = new SGPreference(getActivity());
        messageBox.setVisibility(pref.getMessageBox() ? View.GONE : View.VISIBLE);
    }

    /**
     * Unregisters the scroll-up receiver registered in onCreate.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        if ( null != scrollUpReceiver ) {

            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
            lbm.unregisterReceiver( scrollUpReceiver );
        }
    }

    /**
     * Holds no copy of the data: it indexes the fragment's posts, so it has to be notified after
     * each change to that list.
     */
    public class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;

        public PostAdapter(Context context) {

            this.context = context;
        }

        @Override
        public int getItemCount() {

            return posts.size();
        }

        /**
         * Maps post type photo to view type 1, video to 6 and ad to 8. Any other type, or a null
         * entry, gets the base adapter's type, which is 0, and so a DefaultViewHolder. A null type
         * string would throw at equals.
         */
        @Override
        public int getItemViewType(int position) {

            Bean.Post post = posts.get(position);

            if ( null != post ) {

                if ( post.type.equals("photo") ) {

                    return 1;

                } else if ( post.type.equals("video") ) {

                    return 6;

                } else if ( post.type.equals("ad") ) {

                    return 8;
                }
            }

            return super.getItemViewType(position);
        }

        /**
         * Unknown types reuse the photo layout, but onBindViewHolder binds nothing into it.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == 1) {

                return new PhotoViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.item_photo, parent, false));

            } else if (viewType == 6) {

                return new VideoViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.item_video, parent, false));

            } else if (viewType == 8) {

                return new AdViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.item_ad_native, parent, false));
            }

            return new DefaultViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.item_photo, parent, false));
        }

        /**
         * Fills a recycled holder according to its class. Photo rows get either a grid for
         * photosets or one full-width image plus a download action. Video rows get play and
         * download actions chosen by video_type. Ad rows request a new ad.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            final Bean.Post post = posts.get(position);

            if (null != post && holder instanceof PhotoViewHolder) {

                final PhotoViewHolder photoHolder = (PhotoViewHolder) holder;

                if (null != post.post_url && !TextUtils.isEmpty(post.post_url)) {

                    // The URL comes from THelper.getThumbnailUrl applied to post_url; when it
                    // returns empty, no image load is started.
                    String url = THelper.getThumbnailUrl(post.post_url);

                    if ( !TextUtils.isEmpty(url) ) {

                        Glide.with(context).load(url).into(photoHolder.thumbnailImage);
                    }
                }

                if ( null != post.blog_name && !TextUtils.isEmpty(post.blog_name) ) {

                    photoHolder.blogNameText.setText(post.blog_name);

                    final String blogName = post.blog_name;

                    photoHolder.blogNameText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            blogClickListener.onSelected( blogName );
                        }
                    });
                }

                if (null != post) {

                    // A non-empty photoset_layout means several photos arranged in rows; otherwise
                    // only the first photo is shown.
                    String photoSetLayout = post.photoset_layout;

                    if (null != photoSetLayout
                            && !TextUtils.isEmpty(photoSetLayout)) {

                        photoHolder.photoGrid.setVisibility(View.VISIBLE);
                        photoHolder.onePhotoImage.setVisibility(View.GONE);

                        // Each digit of the layout is the number of photos in that row
                        char [] cNumbers = photoSetLayout.toCharArray();

                        // Digit characters become their numeric values, so the layout "132" gives
                        // {1, 3, 2}.
                        long [] lNumbers = new long[cNumbers.length];

                        for (int k = 0; k < cNumbers.length; k++) {

                            lNumbers[k] = Character.getNumericValue(cNumbers[k]);
                        }

                        final int rowCount = cNumbers.length;
                        // Each row splits the grid evenly, so the tiles of a row fill it exactly
                        // only when this value is a multiple of every row's count. For "132" that
                        // holds with 6 columns and 3 rows.
                        final int columnCount = (int) Utils.lcm(lNumbers);

                        // Holders are recycled, so tiles added for a previous post are removed
                        // before the grid is rebuilt.
                        photoHolder.photoGrid.removeAllViews();
                        photoHolder.photoGrid.setColumnCount(columnCount);
                        photoHolder.photoGrid.setRowCount(rowCount);

                        // The loop runs over the photos, not the layout, and reads lNumbers at the
                        // current row for each photo. The layout digits must therefore add up to
                        // at least the photo count.
                        int iPhotoCount = post.photos.size();

                        // Running end index of the current row: photos with k below colTotal
                        // belong to row iLayoutCount.
                        int colTotal = (int) lNumbers[0];

                        photoHolder.photoGrid.removeAllViews();

                        // Each tile's width is a share of this display width, read through the
                        // deprecated Display.getWidth.
                        int containerWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();

                        // Trace for layout "132", six photos and 6 columns. Photo 0 spans 6 at
                        // column 0. Photos 1 to 3 move to row 1 with span 2 at columns 0, 2 and 4.
                        // Photos 4 and 5 move to row 2 with span 3 at columns 0 and 3. The column
                        // wraps to 0 after each row.
                        for (int k = 0, iLayoutCount = 0, iColPos = 0; k < iPhotoCount; k++) {

                            if (k >= colTotal) {

                                iLayoutCount++;
                                colTotal += (int) lNumbers[iLayoutCount];
                            }

                            // Every photo in a row gets the same span: with 6 columns, a row of 2
                            // gives span 3.
                            int iSpanSize = columnCount / (int) lNumbers[iLayoutCount];

                            Bean.Alt_size altPhoto = Utils.getAltSize(post.photos.get(k));

                            final ImageView imageView = createPhotoView(
                                    iLayoutCount, iColPos, iSpanSize, altPhoto,
                                    containerWidth, columnCount, k);

                            imageView.setClickable(true);

                            // Captured per iteration so each tile opens ImageActivity at its own
                            // photo index.
                            final int iPos = k;

                            imageView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    Intent intent = new Intent(getActivity(), ImageActivity.class);
                                    intent.putExtra(BundleKeys.POST, post);
                                    intent.putExtra(BundleKeys.POSITION, iPos);
                                    startActivity( intent );
                                }
                            });

                            photoHolder.photoGrid.addView(imageView);

                            // Moves to the next start column and wraps to 0 once a row reaches
                            // columnCount.
                            iColPos += iSpanSize;

                            if (iColPos >= columnCount) {

                                iColPos = 0;
                            }
                        }

                    } else if (null != post.photos) {

                        photoHolder.photoGrid.setVisibility(View.GONE);
                        photoHolder.onePhotoImage.setVisibility(View.VISIBLE);

                        // Only the first photo is shown, at the alternate size chosen by
                        // Utils.getAltSize.
                        Bean.Alt_size altPhoto = Utils.getAltSize(post.photos.get(0));

                        if ( screenWidth > 0 ) {

                            LinearLayout.LayoutParams paramsLinear = (LinearLayout.LayoutParams)
                                    photoHolder.onePhotoImage.getLayoutParams();

                            // Keeps the aspect ratio at full screen width: a 500x400 photo on a
                            // 1080-pixel screen gets a height of 1080*400/500 = 864.
                            paramsLinear.height = (int) ((float)screenWidth * altPhoto.height / altPhoto.width);

                            photoHolder.onePhotoImage.setLayoutParams(paramsLinear);
                        }

                        Glide.with(context).load(Utils.getSafeUrl(altPhoto.url)).into(photoHolder.onePhotoImage);

                        photoHolder.onePhotoImage.setClickable(true);

                        photoHolder.onePhotoImage.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Intent intent = new Intent(getActivity(), ImageActivity.class);
                                intent.putExtra(BundleKeys.POST, post);
                                intent.putExtra(BundleKeys.POSITION, 0);
                                startActivity( intent );
                            }
                        });
                    }

                    if ( null != post.photos ) {

                        final List<Bean.Photo> photos = post.photos;

                        // Downloads every photo of the post when tapped, reading the list captured
                        // at bind time.
                        photoHolder.downloadButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // Only acts when hosted by MainActivity, which performs the
                                // downloads.
                                if ( photos.size() > 0
                                        && getActivity() instanceof MainActivity) {

                                    MainActivity activity = (MainActivity) getActivity();

                                    for (int i = 0; i < photos.size(); i++) {

                                        Bean.Photo photo = photos.get(i);

                                        // Chooses GIF or JPG handling from the original-size URL.
                                        // Files are named blog name, underscore, photo index, so
                                        // the third photo of a blog gets suffix _2.
                                        if ( photo.original_size.url.contains(".gif") ) {

                                            activity.downloadGif(Utils.getSafeUrl(photo.original_size.url),
                                                    post.blog_name + "_" + i,
                                                    ExtensionType.GIF, FireKey.FROM_MYLIST);

                                        } else {

                                            activity.downloadPhoto(Utils.getSafeUrl(photo.original_size.url),
                                                    post.blog_name + "_" + i,
                                                    ExtensionType.JPG, FireKey.FROM_MYLIST);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }

            } else if (null != post && holder instanceof VideoViewHolder) {

                final VideoViewHolder videoHolder = (VideoViewHolder) holder;

                // A recycled row would keep the listeners of the post it showed before.
                videoHolder.downloadButton.setOnClickListener(null);
                // Cleared before binding, so a post whose type or URLs do not qualify below ends
                // up with no click actions.
                videoHolder.photoImage.setOnClickListener(null);

                if ( null != post.thumbnail_url && !TextUtils.isEmpty(post.thumbnail_url) ) {

                    // Sizes only when all three values are positive, which keeps a zero
                    // thumbnail_width out of the division.
                    if ( screenWidth > 0 && post.thumbnail_width > 0 && post.thumbnail_height > 0 ) {

                        RelativeLayout.LayoutParams paramsRelative = (RelativeLayout.LayoutParams)
                                videoHolder.photoImage.getLayoutParams();

                        paramsRelative.height = (int) ((float)screenWidth * post.thumbnail_height / post.thumbnail_width);

                        videoHolder.photoImage.setLayoutParams(paramsRelative);
                    }

                    Glide.with(context).load(Utils.getSafeUrl(post.thumbnail_url)).into(videoHolder.photoImage);
                }

                // video_type is compared in lower case, so any capitalisation of a type selects
                // the same branch.
                if ( post.video_type.toLowerCase().equals("youtube") ) {

                    // Takes the id from the post's video data first, else the v query parameter of
                    // permalink_url. With neither, both click actions stay cleared.
                    String videoId = null;

                    if ( null != post.video && null != post.video.youtube
                            && null != post.video.youtube.video_id
                            && !TextUtils.isEmpty(post.video.youtube.video_id)) {

                        videoId = post.video.youtube.video_id;

                    } else if ( null != post.permalink_url
                            && !TextUtils.isEmpty(post.permalink_url)) {

                        videoId = Uri.parse( post.permalink_url ).getQueryParameter("v");
                    }

                    if ( null != videoId && !TextUtils.isEmpty(videoId) ) {

                        final String id = videoId;

                        // For this type, download shows MainActivity.showCantPlay with the id, and
                        // tapping the thumbnail opens it with openYoutube.
                        videoHolder.downloadButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                if ( getActivity() instanceof MainActivity ) {

                                    ((MainActivity) getActivity()).showCantPlay(id, FireKey.FROM_MYLIST);
                                }
                            }
                        });

                        videoHolder.photoImage.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                if ( getActivity() instanceof MainActivity ) {

                                    ((MainActivity) getActivity()).openYoutube(id, FireKey.FROM_MYLIST);
                                }
                            }
                        });
                    }

                } else if ( post.video_type.toLowerCase().equals("tumblr") ) {

                    if ( null != post.video_url
                            && !TextUtils.isEmpty(post.video_url) ) {

                        // The URL returned by Utils.getSafeUrl is checked again for emptiness
                        // before any action is wired.
                        final String videoUrl = Utils.getSafeUrl(post.video_url);

                        if ( !TextUtils.isEmpty(videoUrl) ) {

                            videoHolder.downloadButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    if ( getActivity() instanceof MainActivity ) {

                                        ((MainActivity) getActivity()).downloadTumblrVideo(videoUrl, FireKey.FROM_MYLIST);
                                    }
                                }
                            });

                            videoHolder.photoImage.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    if ( getActivity() instanceof MainActivity ) {

                                        ((MainActivity) getActivity()).playTumblrVideo(videoUrl, FireKey.FROM_MYLIST);
                                    }
                                }
                            });
                        }
                    }

                } else if ( post.video_type.toLowerCase().equals("vine") ) {

                    // Both play and download are handed to MainActivity with the post's permalink;
                    // an empty permalink leaves the row without actions.
                    final String permalinkUrl = post.permalink_url;

                    if ( !TextUtils.isEmpty(permalinkUrl) ) {

                        videoHolder.downloadButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                if ( getActivity() instanceof MainActivity ) {

                                    ((MainActivity) getActivity()).fetchVine(permalinkUrl, FireKey.FROM_MYLIST);
                                }
                            }
                        });

                        videoHolder.photoImage.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                if ( getActivity() instanceof MainActivity ) {

                                    ((MainActivity) getActivity()).playVine(permalinkUrl, FireKey.FROM_MYLIST);
                                }
                            }
                        });
                    }

                } else if ( post.video_type.toLowerCase().equals("vimeo") ) {

                    // Same pattern as the vine branch, calling MainActivity's vimeo fetch and play
                    // methods with the permalink.
                    final String permalinkUrl = post.permalink_url;

                    if ( !TextUtils.isEmpty(permalinkUrl) ) {

                        videoHolder.downloadButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                if ( getActivity() instanceof MainActivity ) {

                                    ((MainActivity) getActivity()).fetchVimeo(permalinkUrl, FireKey.FROM_MYLIST);
                                }
                            }
                        });

                        videoHolder.photoImage.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                if ( getActivity() instanceof MainActivity ) {

                                    ((MainActivity) getActivity()).playVimeo(permalinkUrl, FireKey.FROM_MYLIST);
                                }
                            }
                        });
                    }

                } else if ( post.video_type.toLowerCase().equals("instagram") ) {

                    // Same pattern again, calling MainActivity's instagram fetch and play methods
                    // with the permalink.
                    final String permalinkUrl = post.permalink_url;

                    if ( !TextUtils.isEmpty(permalinkUrl) ) {

                        videoHolder.downloadButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                if ( getActivity() instanceof MainActivity ) {

                                    ((MainActivity) getActivity()).fetchInstagram(permalinkUrl, FireKey.FROM_MYLIST);
                                }
                            }
                        });

                        videoHolder.photoImage.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                if ( getActivity() instanceof MainActivity ) {

                                    ((MainActivity) getActivity()).playInstagram(permalinkUrl, FireKey.FROM_MYLIST);
                                }
                            }
                        });
                    }

                } else {

                    // Unrecognised types get only a download action, which reports the type as
                    // unsupported; the thumbnail stays unclickable.
                    final String videoType = post.video_type;

                    videoHolder.downloadButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            if ( getActivity() instanceof MainActivity ) {

                                ((MainActivity) getActivity()).showUnsupported(videoType, FireKey.FROM_MYLIST);
                            }
                        }
                    });
                }

                if (null != post.post_url && !TextUtils.isEmpty(post.post_url)) {

                    String url = THelper.getThumbnailUrl(post.post_url);

                    if ( !TextUtils.isEmpty(url) ) {

                        Glide.with(context).load(url).into(videoHolder.thumbnailImage);
                    }
                }

                // Same blog-name label and click handling as photo rows.
                if ( null != post.blog_name && !TextUtils.isEmpty(post.blog_name) ) {

                    videoHolder.blogNameText.setText(post.blog_name);

                    final String blogName = post.blog_name;

                    videoHolder.blogNameText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            blogClickListener.onSelected( blogName );
                        }
                    });
                }

            } else if ( null != post && holder instanceof AdViewHolder ) {

                // A fresh AdRequest is built and loaded on every bind, including when a recycled
                // ad row is bound again.
                AdViewHolder adHolder = (AdViewHolder) holder;

                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("lge-nexus_5-02e3abcf08d8c7a5")
                        .build();

                adHolder.adView.loadAd(adRequest);
            }
        }

        /**
         * Builds one grid tile. Its width is the tile's share iSpanSize/columnCount of
         * containerWidth, and its height keeps the alt size's aspect ratio. For example, 1080 px
         * with span 2 of 6 gives 360 px, and a 500x400 image then gets 288 px.
         */
        private ImageView createPhotoView(int iRowPos, int iColPos, int iSpanSize,
                                          Bean.Alt_size altPhoto, int containerWidth, int columnCount,
                                          int iPhotoPos) {

            int width = (int) ((float) containerWidth * ((float) iSpanSize / (float) columnCount));
            int height = (int) ((float) altPhoto.height / (float) altPhoto.width * width);

            ImageView imageView = new ImageView(context);

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();

            params.width = width;
            params.height = height;
            // Row weight 1 with a column span of iSpanSize starting at iColPos places the tile in
            // its row.
            params.rowSpec = GridLayout.spec(iRowPos, 1f);
            params.columnSpec = GridLayout.spec(iColPos, iSpanSize);

            // Even and odd photo indexes get different placeholder colours, so neighbouring tiles
            // stay distinct while images load.
            imageView.setBackgroundColor(iPhotoPos % 2 == 0 ? colorEven : colorOdd);
            imageView.setLayoutParams(params);

            Glide.with(context).load(Utils.getSafeUrl(altPhoto.url)).into(imageView);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            return imageView;
        }

        /**
         * Holder for unsupported post types; onBindViewHolder leaves it untouched.
         */
        public class DefaultViewHolder extends RecyclerView.ViewHolder {

            public DefaultViewHolder(View itemView) {

                super(itemView);
            }
        }

        /**
         * Caches the photo row's views; the delete icon is hidden for every dashboard row.
         */
        public class PhotoViewHolder extends RecyclerView.ViewHolder {

            public ImageView thumbnailImage;
            public ImageView deleteImage;
            public ImageView onePhotoImage;

            public TextView blogNameText;
            public TextView reblogIdText;

            public GridLayout photoGrid;

            public Button downloadButton;

            public PhotoViewHolder(View itemView) {

                super(itemView);

                thumbnailImage = (ImageView)itemView.findViewById(R.id.item_img_thumb);
                deleteImage = (ImageView)itemView.findViewById(R.id.item_img_delete);
                onePhotoImage = (ImageView)itemView.findViewById(R.id.item_img_one_photo);

                blogNameText = (TextView)itemView.findViewById(R.id.item_text_id);
                reblogIdText = (TextView)itemView.findViewById(R.id.item_text_reblog_id);

                photoGrid = (GridLayout)itemView.findViewById(R.id.item_gridlayout);

                downloadButton = (Button)itemView.findViewById(R.id.btn_download);

                deleteImage.setVisibility(View.GONE);
            }
        }

        /**
         * Same lookups as the photo holder without the grid; photoImage shows the video thumbnail
         * and takes play taps.
         */
        public class VideoViewHolder extends RecyclerView.ViewHolder {

            public ImageView thumbnailImage;
            public ImageView deleteImage;
            public ImageView photoImage;

            public TextView blogNameText;
            public TextView reblogIdText;

            public Button downloadButton;

            public VideoViewHolder(View itemView) {

                super(itemView);

                thumbnailImage = (ImageView)itemView.findViewById(R.id.item_img_thumb);
                deleteImage = (ImageView)itemView.findViewById(R.id.item_img_delete);
                photoImage = (ImageView)itemView.findViewById(R.id.item_img_one_photo);

                blogNameText = (TextView)itemView.findViewById(R.id.item_text_id);
                reblogIdText = (TextView)itemView.findViewById(R.id.item_text_reblog_id);

                downloadButton = (Button)itemView.findViewById(R.id.btn_download);

                deleteImage.setVisibility(View.GONE);
            }
        }

        /**
         * Holds the native ad view that onBindViewHolder loads.
         */
        public class AdViewHolder extends RecyclerView.ViewHolder {

            private NativeExpressAdView adView;

            public AdViewHolder(View itemView) {

                super(itemView);

                adView = (NativeExpressAdView) itemView.findViewById(R.id.adView);
            }
        }
    }

    /**
     * Static, so it holds no reference to the fragment; it shares only the static pageIndex with
     * it and returns results through LoaderManager. It keeps the last successful Bean and owns the
     * ReloadReceiver that triggers new loads.
     */
    private static class PostLoader extends AsyncTaskLoader<Bean> {

        private Bean cachedBean;
        private Bundle args;

        private ReloadReceiver reloadReceiver;
        private Context context;

        private PostLoader(Context context, Bundle args) {

            super(context);

            // Sets the content-changed flag, which the first onStartLoading consumes; that start
            // fetches anyway, because no Bean is cached yet.
            onContentChanged();

            this.args = args;
            // A newly created loader always starts from the first page.
            pageIndex = 0;
            this.context = context;
        }

        /**
         * Scrolling down advances one page, anything else returns to page 0; the next loadPosts
         * turns this into offset pageIndex*20.
         */
        private void updatePageIndex(boolean isScrollDown) {

            if ( isScrollDown ) {

                pageIndex++;

            } else {

                pageIndex = 0;
            }
        }

        public void deliverBean(Bean bean) {

            super.deliverResult( bean );
        }

        /**
         * Routed through deliverBean, which calls the base implementation.
         */
        @Override
        public void deliverResult(Bean bean) {

            deliverBean( bean );
        }

        @Override
        public Bean loadInBackground() {

            return loadPosts();
        }

        /**
         * Skips the fetch when a successful Bean is cached and no change was signalled. Otherwise
         * it registers the reload receiver if needed and starts a background load. Registration
         * happens here and is undone in onReset.
         */
        @Override
        protected void onStartLoading() {

            if ( !takeContentChanged() && null != cachedBean ) {

                return;
            }

            if ( null == reloadReceiver ) {

                reloadReceiver = new ReloadReceiver(this);
            }

            forceLoad();
        }

        /**
         * Cancels an in-flight background load when the loader stops.
         */
        @Override
        protected void onStopLoading() {

            cancelLoad();
        }

        /**
         * Unregisters through getContext(), the context ReloadReceiver registered with, and nulls
         * the field so a later start registers afresh.
         */
        @Override
        protected void onReset() {

            super.onReset();

            onStopLoading();

            if ( null != reloadReceiver ) {

                getContext().unregisterReceiver( reloadReceiver );
                reloadReceiver = null;
            }
        }

        /**
         * Fetches one dashboard page synchronously on the loader thread and returns the parsed
         * Bean. It returns null when nothing came back, and caches the Bean only on success.
         */
        public Bean loadPosts() {

            SGPreference pref = new SGPreference(context);

            // The user's access token pair comes from preferences; the consumer key pair comes
            // from Utils.
            String accessToken = pref.getClientKey();
            String accessTokenSecret = pref.getClientSecretKey();

            String apiKey = Utils.getConsumerKey();
            String apiSecret = Utils.getConsumerSecretKey();

            // The signature is sent in the Authorization header, using the Tumblr API endpoints
            // from TumblrApiHTTPS.
            OAuth10aService oAuthService = new ServiceBuilder()
                    .apiKey(apiKey)
                    .apiSecret(apiSecret)
                    .signatureType(SignatureType.Header)
                    .build(TumblrApiHTTPS.instance());

            // Timestamp in whole seconds; the nonce is 130 random bits written in base 32, so
            // repeated requests differ.
            String timestamp = Long.valueOf(System.currentTimeMillis()/1000).toString();
            String nonce = new BigInteger(130, new SecureRandom()).toString(32);

            // Twenty posts per page: pageIndex 2 asks for offset 40.
            final String url = "https://api.tumblr.com/v2/user/dashboard?limit=20&offset="
                    + (pageIndex * 20);

            OAuthRequest request = new OAuthRequest(Verb.GET, url, oAuthService.getConfig());
            request.addOAuthParameter("oauth_consumer_key", apiKey);
            request.addOAuthParameter("oauth_nonce", nonce);
            request.addOAuthParameter("oauth_signature_method", "HMAC-SHA1");
            request.addOAuthParameter("oauth_timestamp", timestamp);
            request.addOAuthParameter("oauth_version", "1.0");

            OAuth1AccessToken token = new OAuth1AccessToken(accessToken, accessTokenSecret);

            // Signing comes after every parameter is added, so the signature covers them.
            oAuthService.signRequest(token, request);

            Bean resultBean = null;
            String jsonString = null;

            // Any exception while sending leaves jsonString null. The method then returns null,
            // and onLoadFinished treats that as a failed page.
            try {

                Response response = request.send();
                jsonString = response.getBody();

                Log.e("SG jsonString", jsonString);

            } catch (Exception e) {

                e.printStackTrace();
            }

            if ( TextUtils.isEmpty(jsonString) ) {

                return null;
            }

            // Malformed JSON leaves resultBean null. A parsed Bean with a non-200 status is still
            // returned, and onLoadFinished rejects it.
            Gson gson = new Gson();
            try {
                resultBean = gson.fromJson(jsonString, Bean.class);
            } catch (JsonParseException e) {

                e.printStackTrace();
            }

            // Only successful responses are cached, which lets onStartLoading skip refetching.
            if ( null != resultBean && null != resultBean.meta && 200 == resultBean.meta.status ) {

                cachedBean = resultBean;
            }

            LogDebug.e("SG", "MyFragment loadingBackground()");

            return resultBean;
        }
    }

    /**
     * Listens on the loader's context for ACTION_MY_FRAGMENT, the global broadcast the fragment
     * sends for load-more, retry and refresh.
     */
    private static class ReloadReceiver extends BroadcastReceiver {

        private PostLoader loader;

        public ReloadReceiver(PostLoader loader) {

            this.loader = loader;

            IntentFilter filter = new IntentFilter(IntentFilterKeys.ACTION_MY_FRAGMENT);
            this.loader.getContext().registerReceiver(this, filter);
        }

        /**
         * PAGE_ADD true means the next page; a missing or false extra means page 0, which both
         * updatePageIndex and the check below set. onContentChanged then reloads at once if the
         * loader is started, or marks it for its next start.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if ( null != intent ) {

                boolean isScrollDown = intent.getBooleanExtra(BundleKeys.PAGE_ADD, false);

                loader.updatePageIndex( isScrollDown );

                if ( !isScrollDown ) {

                    pageIndex = 0;
                }
            }

            loader.onContentChanged();
        }
    }

    /**
     * Non-static, so it can reach recyclerView; it is registered locally in onCreate for
     * ACTION_MY_SCROLL_UP.
     */
    private class ScrollUpReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ( intent.getAction().equals(IntentFilterKeys.ACTION_MY_SCROLL_UP) ) {

                // recyclerView is only set in onCreateView, so a broadcast arriving before that is
                // ignored.
                if ( null != recyclerView ) {

                    recyclerView.smoothScrollToPosition(0);
                }
            }
        }
    }
}
