/*
 * Shows the user's liked Tumblr posts as a vertically scrolling list of photo, video and ad rows,
 * fetched twenty at a time. onCreate starts a LikeLoader. The loader signs an OAuth 1.0a GET to
 * the likes endpoint on a background thread, parses the reply with Gson and hands the Bean to
 * onLoadFinished, which fills posts and switches the visible status view. Paging and refreshing
 * run through ACTION_LIKE_FRAGMENT broadcasts: the endless scroll listener sends one with PAGE_ADD
 * to advance, and swipe-to-refresh and the refresh button send one without it to restart. The
 * static page counter is shared by the loader, for the request offset, and by onLoadFinished, to
 * choose between replacing and appending.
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

public class LikeFragment extends Fragment implements LoaderManager.LoaderCallbacks<Bean> {
    /**
     * Static, so the fragment and the static LikeLoader share it. The loader multiplies it by 20
     * for the request offset, and onLoadFinished treats 0 as a fresh first page. The loader
     * constructor and a broadcast without PAGE_ADD set it to 0; a broadcast with PAGE_ADD adds
     * one.
     */
    private static int page = 0;

    /**
     * Backing list for LikeAdapter, created in onActivityCreated. onLoadFinished clears it for
     * page 0 and appends for later pages, keeping only posts whose type THelper.isPossibleType
     * accepts.
     */
    private List<Bean.Post> posts;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyText;
    private Button refreshButton;
    private SwipeRefreshLayout swipeRefresh;

    private ImageView closeImage;
    private RelativeLayout messageBox;

    private LikeAdapter adapter;
    private EndlessScrollListener scrollListener;

    /**
     * Display width in pixels, set by initScreenMetrics. Single photos and video thumbnails are
     * sized to it only when it is above zero.
     */
    private int screenWidth;
    /**
     * Placeholder backgrounds alternated between photoset tiles by index parity, so neighbouring
     * tiles stay distinct while Glide is still loading.
     */
    private int darkColor;
    private int lightColor;

    private ScrollUpReceiver scrollUpReceiver;

    /**
     * Host activity cast in onAttach and used for blog-name taps. It stays null if the cast fails
     * and is cleared in onDetach.
     */
    private UrlSelectListener callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement UrlSelectListener throws ClassCastException here; it
            // is caught and printed, and callback stays null.
            callback = (UrlSelectListener) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_like, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        emptyText = (TextView) rootView.findViewById(R.id.text_empty);
        refreshButton = (Button) rootView.findViewById(R.id.btn_refresh);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

        closeImage = (ImageView) rootView.findViewById(R.id.image_close);
        messageBox = (RelativeLayout) rootView.findViewById(R.id.relative_messagebox);
        // Starts in the loading state, so only the progress bar shows until the first result
        // reaches onLoadFinished.
        showStatus(ListStatus.LOADING);
        return rootView;
    }

    /**
     * Each status makes exactly one of the list, progress bar, empty text and refresh button
     * visible and hides the other three; the message box is left as it is.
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

        // Every status change ends a running swipe-to-refresh animation, so the spinner stops
        // whether the load succeeded, failed or came back empty.
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Holds the row views for photo posts; the delete icon is hidden in every row this fragment
     * builds.
     */
    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbImage;
        public ImageView deleteImage;

        public ImageView photoImage;

        public TextView idText;
        public TextView reblogIdText;

        public GridLayout gridLayout;

        public Button downloadButton;

        public PhotoViewHolder(View v) {
            super(v);
            thumbImage = (ImageView) v.findViewById(R.id.item_img_thumb);
            deleteImage = (ImageView) v.findViewById(R.id.item_img_delete);
            photoImage = (ImageView) v.findViewById(R.id.item_img_one_photo);
            idText = (TextView) v.findViewById(R.id.item_text_id);
            reblogIdText = (TextView) v.findViewById(R.id.item_text_reblog_id);
            gridLayout = (GridLayout) v.findViewById(R.id.item_gridlayout);
            downloadButton = (Button) v.findViewById(R.id.btn_download);

            deleteImage.setVisibility(View.GONE);
        }
    }

    /**
     * Row for posts of type "ad"; onBindViewHolder loads a new ad request into adView on each
     * bind.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder {
        private NativeExpressAdView adView;
        public AdViewHolder(View v) {
            super(v);
            adView = (NativeExpressAdView) v.findViewById(R.id.adView);
        }
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbImage;
        public ImageView deleteImage;

        public ImageView photoImage;

        public TextView idText;
        public TextView reblogIdText;

        public Button downloadButton;

        public VideoViewHolder(View v) {
            super(v);
            thumbImage = (ImageView) v.findViewById(R.id.item_img_thumb);
            deleteImage = (ImageView) v.findViewById(R.id.item_img_delete);
            photoImage = (ImageView) v.findViewById(R.id.item_img_one_photo);
            idText = (TextView) v.findViewById(R.id.item_text_id);
            reblogIdText = (TextView) v.findViewById(R.id.item_text_reblog_id);
            downloadButton = (Button) v.findViewById(R.id.btn_download);

            deleteImage.setVisibility(View.GONE);
        }
    }

    /**
     * Fallback holder for view type 0 from getItemViewType. It inflates the photo layout, but
     * onBindViewHolder binds nothing into it.
     */
    public class DefaultViewHolder extends RecyclerView.ViewHolder {
        public DefaultViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Adapter over the outer posts list. The view type picks the holder, and onBindViewHolder
     * wires each row's taps to MainActivity, ImageActivity or the callback.
     */
    public class LikeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;

        public LikeAdapter(Context context) {
            this.context = context;
        }

        /**
         * Width is the row's share of the display, span over colCount, and height keeps the
         * photo's aspect ratio. Example: display 1080 with span 1 of colCount 2 gives width 540,
         * and a 500 by 400 alt size then gives height 432. row goes to rowSpec with weight 1, and
         * column plus span go to columnSpec.
         */
        private ImageView createPhotoView(int row, int column, int span, Bean.Alt_size altSize,
                                          int screenWidth, int colCount, int index) {
            float columnWidth = (float) span / colCount;
            int width = (int) (screenWidth * columnWidth);
            int height = (int) (((float) altSize.height / altSize.width) * width);

            ImageView photoView = new ImageView(context);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();

            params.width = width;
            params.height = height;
            params.rowSpec = GridLayout.spec(row, 1f);
            params.columnSpec = GridLayout.spec(column, span);

            photoView.setBackgroundColor(index%2 == 0 ? darkColor : lightColor);
            photoView.setLayoutParams(params);

            // The URL passes through Utils.getSafeUrl, and CENTER_CROP fills the fixed cell size
            // computed above.
            Glide.with(context).load(Utils.getSafeUrl(altSize.url)).into(photoView);
            photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            return photoView;
        }

        // view types: 1 = photo, 6 = video, 8 = ad
        @Override
        public int getItemViewType(int position) {
            Bean.Post post = posts.get(position);

            if (post != null) {
                if (post.type.equals("photo"))
                    return 1;
                else if (post.type.equals("video")) {
                    return 6;
                } else if (post.type.equals("ad")) {
                    return 8;
                }
            }

            // Reached for a null post or for a type other than photo, video or ad.
            // RecyclerView.Adapter returns 0 here, which onCreateViewHolder maps to
            // DefaultViewHolder.
            return super.getItemViewType(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // These numbers must match getItemViewType: 1 photo, 6 video, 8 ad.
            if (viewType == 1) {
                return new PhotoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_photo, viewGroup, false));
            } else if (viewType == 6) {
                return new VideoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_video, viewGroup, false));
            } else if (viewType == 8) {
                return new AdViewHolder(LayoutInflater.from(context).inflate(R.layout.item_ad_native, viewGroup, false));
            } else {
                return new DefaultViewHolder(LayoutInflater.from(context).inflate(R.layout.item_photo, viewGroup, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            // Only photo, video and ad holders are bound; a null post leaves the recycled row
            // showing whatever it held before.
            final Bean.Post post = posts.get(i);
            if (post != null && holder instanceof PhotoViewHolder) {
                PhotoViewHolder photoHolder = (PhotoViewHolder) holder;

                // The avatar URL is derived from post_url by THelper, and nothing is loaded when
                // either string is empty.
                if (!TextUtils.isEmpty(post.post_url)) {
                    String thumbUrl = THelper.getThumbnailUrl(post.post_url);
                    if (!TextUtils.isEmpty(thumbUrl))
                        Glide.with(context).load(thumbUrl).into(photoHolder.thumbImage);
                }

                if (!TextUtils.isEmpty(post.blog_name)) {
                    photoHolder.idText.setText(post.blog_name);

                    // Copied to a final local so the listener captures this post's blog name, not
                    // what the recycled holder shows later.
                    final String blogId = post.blog_name;
                    photoHolder.idText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.onSelected(blogId);
                        }
                    });
                }

                if (post != null) {
                    // A non-empty photoset_layout selects the grid for several photos; otherwise
                    // the first photo goes into the single photoImage.
                    String layout = post.photoset_layout;

                    if (!TextUtils.isEmpty(layout)) {
                        photoHolder.gridLayout.setVisibility(View.VISIBLE);
                        photoHolder.photoImage.setVisibility(View.GONE);

                        // each digit of the layout is the number of photos in that row
                        char[] layoutArray = layout.toCharArray();
                        // Character.getNumericValue turns each digit into its row count; these
                        // counts feed both the column count and the row walk below.
                        long[] longLayoutArray = new long[layoutArray.length];
                        for (int j = 0; j < layoutArray.length; j++) {
                            long layoutCharVal = Character.getNumericValue(layoutArray[j]);
                            longLayoutArray[j] = layoutCharVal;
                        }
                        final int rowCount = layoutArray.length;
                        // colCount comes from Utils.lcm over the row counts, so each row's count
                        // can split the columns into whole-number spans.
                        final int colCount = (int) Utils.lcm(longLayoutArray);

                        // The grid is emptied before refilling because a recycled holder still
                        // holds the previous post's images.
                        photoHolder.gridLayout.removeAllViews();
                        photoHolder.gridLayout.setColumnCount(colCount);
                        photoHolder.gridLayout.setRowCount(rowCount);

                        int photoSize = post.photos.size();
                        int rowNum = longLayoutArray.length;
                        int photoIndex = 0;
                        // deltaPhotoSize is the running total of photos in rows up to photoIndex;
                        // once k reaches it, the walk moves to the next row.
                        int deltaPhotoSize = (int) longLayoutArray[photoIndex];

                        photoHolder.gridLayout.removeAllViews();

                        // Width is read from the default display at each bind rather than taken
                        // from screenWidth.
                        int displayWidth = LikeFragment.this.getActivity().getWindowManager().getDefaultDisplay().getWidth();
                        int colIndex = 0;

                        // Trace for layout "12" with three photos and colCount 2: k=0 stays in row
                        // 0 with span 2, and colIndex goes from 0 to 2 and wraps to 0. k=1 reaches
                        // deltaPhotoSize 1 and moves to row 1, total 3, with span 1 at column 0.
                        // k=2 takes column 1, then colIndex wraps again.
                        for (int k = 0; k < photoSize; k++) {
                            if (k >= deltaPhotoSize) {
                                photoIndex++;
                                deltaPhotoSize += longLayoutArray[photoIndex];
                            }

                            // Captured per photo so ImageActivity opens at the tapped photo's
                            // position in post.photos.
                            final int index = k;

                            int span = (colCount / (int) longLayoutArray[photoIndex]);
                            ImageView img = createPhotoView(photoIndex, colIndex, span,
                                    Utils.getAltSize(post.photos.get(k)),
                                    displayWidth, colCount, k);


                            img.setClickable(true);
                            img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(LikeFragment.this.getActivity(), ImageActivity.class);
                                    intent.putExtra(BundleKeys.POST, post);
                                    intent.putExtra(BundleKeys.POSITION, index);
                                    LikeFragment.this.startActivity(intent);
                                }
                            });

                            photoHolder.gridLayout.addView(img);

                            // colIndex wraps to 0 once the row's columns are filled, so the next
                            // row starts at the first column.
                            colIndex += span;
                            if (colIndex >= colCount)
                                colIndex = 0;
                        }
                    } else if (post.photos != null) {
                        // Single-photo path: the grid is hidden and the first photo is shown at
                        // full width.
                        photoHolder.gridLayout.setVisibility(View.GONE);
                        photoHolder.photoImage.setVisibility(View.VISIBLE);

                        Bean.Alt_size altSize = Utils.getAltSize(post.photos.get(0));

                        if (screenWidth > 0) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)photoHolder.photoImage.getLayoutParams();
                            // Example: screenWidth 1080 and an alt size of 1280 by 720 give 777600
                            // / 1280 = 607.5, truncated to 607. The cast relies on photoImage
                            // sitting in a LinearLayout.
                            int  height= (int) ((float) screenWidth*altSize.height/altSize.width);
                            params.height = height;
                            photoHolder.photoImage.setLayoutParams(params);
                        }

                        Glide.with(context).load(Utils.getSafeUrl(altSize.url)).into(photoHolder.photoImage);
                        photoHolder.photoImage.setClickable(true);
                        photoHolder.photoImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(LikeFragment.this.getActivity(), ImageActivity.class);
                                intent.putExtra(BundleKeys.POST, post);
                                // A single photo always opens ImageActivity at position 0.
                                intent.putExtra(BundleKeys.POSITION, 0);
                                LikeFragment.this.startActivity(intent);
                            }
                        });
                    }

                    if (post.photos != null) {
                        final List<Bean.Photo> savePhotos = post.photos;
                        photoHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Downloads need MainActivity as host; with another host or an
                                // empty photo list the tap does nothing.
                                if (savePhotos.size() > 0 && LikeFragment.this.getActivity() instanceof MainActivity) {
                                    MainActivity activity = (MainActivity) LikeFragment.this.getActivity();

                                    for (int index = 0; index < savePhotos.size(); index++) {
                                        Bean.Photo photo = savePhotos.get(index);
                                        // A ".gif" substring in the original-size URL selects the
                                        // GIF download; every other photo is saved as JPG. Files
                                        // are named from blog_name, an underscore and the index,
                                        // so the third photo of blog "cats" becomes "cats_2".
                                        if (photo.original_size.url.contains(".gif")) {
                                            activity.downloadGif(Utils.getSafeUrl(photo.original_size.url),
                                                    post.blog_name + "_" + index,
                                                    ExtensionType.GIF, FireKey.FROM_MYLIKES);
                                        } else
                                            activity.downloadPhoto(Utils.getSafeUrl(photo.original_size.url),
                                                    post.blog_name + "_" + index,
                                                    ExtensionType.JPG, FireKey.FROM_MYLIKES);
                                    }
                                }
                            }
                        });
                    }
                }
            } else if (post != null && holder instanceof VideoViewHolder) {
                VideoViewHolder videoHolder = (VideoViewHolder) holder;
                // A recycled row would keep the listeners of the post it showed before.
                videoHolder.downloadButton.setOnClickListener(null);
                videoHolder.photoImage.setOnClickListener(null);

                if (!TextUtils.isEmpty(post.thumbnail_url)) {
                    // Height is set only when the display width and both thumbnail dimensions are
                    // positive; otherwise the layout's own height is kept. The cast relies on a
                    // RelativeLayout parent.
                    if (screenWidth > 0 && post.thumbnail_width > 0 && post.thumbnail_height > 0) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)videoHolder.photoImage.getLayoutParams();
                        int  height= (int) ((float) screenWidth*post.thumbnail_height/post.thumbnail_width);
                        params.height = height;
                        videoHolder.photoImage.setLayoutParams(params);
                    }

                    Glide.with(context).load(Utils.getSafeUrl(post.thumbnail_url)).into(videoHolder.photoImage);
                }

                // video_type is compared lower-cased against five hosts. Any other value gets only
                // a download button that reports it as unsupported.
                if (post.video_type.toLowerCase().equals("youtube")) {
                    String videoId = null;
                    // The id from post.video.youtube is preferred. Otherwise the "v" query
                    // parameter of permalink_url is used, so a permalink ending in v=abc gives
                    // "abc".
                    if (post.video != null &&
                            post.video.youtube != null &&
                            !TextUtils.isEmpty(post.video.youtube.video_id)) {
                        videoId = post.video.youtube.video_id;
                    } else if (!TextUtils.isEmpty(post.permalink_url)){
                        Uri uri = Uri.parse(post.permalink_url);
                        videoId = uri.getQueryParameter("v");
                    }

                    // Without an id neither button gets a listener, and the nulls set above leave
                    // the row doing nothing on tap.
                    if (!TextUtils.isEmpty(videoId)) {
                        final String targetId = videoId;

                        // For YouTube, download shows MainActivity's cannot-play message, while
                        // tapping the thumbnail opens the video.
                        videoHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (LikeFragment.this.getActivity() instanceof MainActivity) {
                                    ((MainActivity) LikeFragment.this.getActivity()).showCantPlay(targetId, FireKey.FROM_MYLIKES);
                                }
                            }
                        });

                        videoHolder.photoImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (LikeFragment.this.getActivity() instanceof MainActivity) {
                                    ((MainActivity) LikeFragment.this.getActivity()).openYoutube(targetId, FireKey.FROM_MYLIKES);
                                }
                            }
                        });
                    }
                } else if (post.video_type.toLowerCase().equals("tumblr")) {
                    if (!TextUtils.isEmpty(post.video_url)) {
                        String originUrl = post.video_url;
                        // The video URL passes through Utils.getSafeUrl first; an empty result
                        // leaves both listeners cleared.
                        final String targetUrl = Utils.getSafeUrl(originUrl);
                        if (!TextUtils.isEmpty(targetUrl)) {
                            videoHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (LikeFragment.this.getActivity() instanceof MainActivity) {
                                        ((MainActivity) LikeFragment.this.getActivity()).downloadTumblrVideo(targetUrl, FireKey.FROM_MYLIKES);
                                    }
                                }
                            });

                            videoHolder.photoImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (LikeFragment.this.getActivity() instanceof MainActivity) {
                                        ((MainActivity) LikeFragment.this.getActivity()).playTumblrVideo(targetUrl, FireKey.FROM_MYLIKES);
                                    }
                                }
                            });
                        }
                    }
                } else if (post.video_type.toLowerCase().equals("vine")) {
                    // Vine, Vimeo and Instagram each hand permalink_url to MainActivity: a fetch
                    // method for the download button and a play method for the thumbnail. An empty
                    // permalink leaves both listeners cleared.
                    final String targetUrl = post.permalink_url;
                    if (!TextUtils.isEmpty(targetUrl)) {
                        videoHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (LikeFragment.this.getActivity() instanceof MainActivity) {
                                    ((MainActivity) LikeFragment.this.getActivity()).fetchVine(targetUrl, FireKey.FROM_MYLIKES);
                                }
                            }
                        });

                        videoHolder.photoImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (LikeFragment.this.getActivity() instanceof MainActivity) {
                                    ((MainActivity) LikeFragment.this.getActivity()).playVine(targetUrl, FireKey.FROM_MYLIKES);
                                }
                            }
                        });
                    }
                } else if (post.video_type.toLowerCase().equals("vimeo")) {
                    final String targetUrl = post.permalink_url;
                    if (!TextUtils.isEmpty(targetUrl)) {
                        videoHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (LikeFragment.this.getActivity() instanceof MainActivity) {
                                    ((MainActivity) LikeFragment.this.getActivity()).fetchVimeo(targetUrl, FireKey.FROM_MYLIKES);
                                }
                            }
                        });

                        videoHolder.photoImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (LikeFragment.this.getActivity() instanceof MainActivity) {
                                    ((MainActivity) LikeFragment.this.getActivity()).playVimeo(targetUrl, FireKey.FROM_MYLIKES);
                                }
                            }
                        });
                    }
                } else if (post.video_type.toLowerCase().equals("instagram")) {
                    final String targetUrl = post.permalink_url;
                    if (!TextUtils.isEmpty(targetUrl)) {
                        videoHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (LikeFragment.this.getActivity() instanceof MainActivity) {
                                    ((MainActivity) LikeFragment.this.getActivity()).fetchInstagram(targetUrl, FireKey.FROM_MYLIKES);
                                }
                            }
                        });

                        videoHolder.photoImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (LikeFragment.this.getActivity() instanceof MainActivity) {
                                    ((MainActivity) LikeFragment.this.getActivity()).playInstagram(targetUrl, FireKey.FROM_MYLIKES);
                                }
                            }
                        });
                    }
                } else {
                    // targetUrl holds the video_type string, which showUnsupported receives; in
                    // this branch the thumbnail keeps the null listener set above.
                    final String targetUrl = post.video_type;
                    videoHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (LikeFragment.this.getActivity() instanceof MainActivity) {
                                ((MainActivity) LikeFragment.this.getActivity()).showUnsupported(targetUrl, FireKey.FROM_MYLIKES);
                            }
                        }
                    });
                }

                // Same avatar and blog-name binding as the photo branch, done after the video
                // listeners are set.
                if (!TextUtils.isEmpty(post.post_url)) {
                    String thumbUrl = THelper.getThumbnailUrl(post.post_url);
                    if (!TextUtils.isEmpty(thumbUrl))
                        Glide.with(context).load(thumbUrl).into(videoHolder.thumbImage);
                }

                if (!TextUtils.isEmpty(post.blog_name)) {
                    videoHolder.idText.setText(post.blog_name);
                    final String blogId = post.blog_name;
                    videoHolder.idText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.onSelected(blogId);
                        }
                    });
                }
            } else if (post != null && holder instanceof AdViewHolder) {
                AdViewHolder adHolder = (AdViewHolder) holder;
                // A new AdRequest is built and loaded on every bind, including when a recycled ad
                // row is bound again.
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("TEST_DEVICE_ID").build();
                adHolder.adView.loadAd(adRequest);
            }
        }

        @Override
        public int getItemCount() {
            // Counts every kept post, including ads, since each post maps to exactly one row.
            return posts.size();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached activity.
        callback = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // posts and adapter are created here; onLoadFinished and getItemCount depend on both.
        posts = new ArrayList<>();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new LikeAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        // SpacingItemDecoration gets the dp10 dimension converted to pixels.
        recyclerView.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.dp10)));
        // onLoadMore sends ACTION_LIKE_FRAGMENT with PAGE_ADD true. The page count itself is kept
        // by the loader's RefreshReceiver, which increments the shared page and reloads.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                Intent intent = new Intent(IntentFilterKeys.ACTION_LIKE_FRAGMENT);
                intent.putExtra(BundleKeys.PAGE_ADD, true);
                // Context.sendBroadcast is needed here: RefreshReceiver is registered through
                // Context.registerReceiver, which a LocalBroadcastManager send would not reach.
                getActivity().sendBroadcast(intent);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No PAGE_ADD extra, so the receiver resets page to 0 and the result replaces the
                // list or shows the empty or fail state.
                showStatus(ListStatus.LOADING);
                Intent intent = new Intent(IntentFilterKeys.ACTION_LIKE_FRAGMENT);
                getActivity().sendBroadcast(intent);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The scroll listener is reset before the first-page reload that this broadcast
                // without PAGE_ADD triggers.
                if (scrollListener != null)
                    scrollListener.reset();

                Intent intent = new Intent(IntentFilterKeys.ACTION_LIKE_FRAGMENT);
                getActivity().sendBroadcast(intent);
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.colorPrimaryDark, R.color.colorPrimary,
                R.color.colorPrimaryLight, R.color.colorPrimaryLighter);

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping close stores the preference, so the box stays hidden on later visits.
                SGPreference preference = new SGPreference(getActivity());
                preference.setLikeMessageBox(true);
                messageBox.setVisibility(View.GONE);
            }
        });

        SGPreference preference = new SGPreference(getActivity());
        // The box shows only until the close icon has been tapped once.
        messageBox.setVisibility(preference.getLikeMessageBox() ? View.GONE : View.VISIBLE);
    }

    @Override
    public Loader<Bean> onCreateLoader(int id, Bundle bundle) {
        // bundle is the null passed by initLoader in onCreate.
        return new LikeLoader(getActivity(), bundle);
    }

    @Override
    public void onLoadFinished(Loader<Bean> loader, Bean data) {
        ListStatus status;
        // A non-null Bean with meta status 200 counts as success. A null from a network or parse
        // error, or any other status, goes to the else branch.
        if (data != null && data.meta.status == 200) {
            List<Bean.Post> postList = data.response.liked_posts;
            // page 0 means a fresh load: old posts are dropped, and an empty liked_posts list
            // shows the empty state. A null liked_posts on page 0 instead leaves an empty list
            // shown as SUCCESS.
            if (page == 0) {
                posts.clear();
                if (postList != null && postList.size() == 0) {
                    showStatus(ListStatus.EMPTY);
                    return;
                }
            }

            if (postList != null && postList.size() > 0) {
                for (int i = 0; i < postList.size(); i++) {
                    Bean.Post post = postList.get(i);
                    // Posts whose type THelper.isPossibleType rejects are dropped, so a page can
                    // add fewer than 20 rows.
                    if (THelper.isPossibleType(post.type))
                        posts.add(post);
                }
            }

            adapter.notifyDataSetChanged();
            status = ListStatus.SUCCESS;
        } else {
            // A failed first page shows the refresh button; a failed later page keeps the loaded
            // list visible as SUCCESS.
            if (page == 0){
                status = ListStatus.FAIL;
            }
            else{
                status = ListStatus.SUCCESS;
            }
        }

        showStatus(status);
    }

    @Override
    public void onLoaderReset(Loader<Bean> loader) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this fragment as the callbacks for LOADER_LIKE_FRAGMENT. An existing loader
        // with that id is reused; otherwise onCreateLoader builds a LikeLoader.
        getLoaderManager().initLoader(LoaderKeys.LOADER_LIKE_FRAGMENT, null, this);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        scrollUpReceiver = new ScrollUpReceiver();
        // Local broadcasts of ACTION_LIKE_SCROLL_UP scroll the list to the top; the receiver lives
        // from here until onDestroy.
        manager.registerReceiver(scrollUpReceiver, new IntentFilter(IntentFilterKeys.ACTION_LIKE_SCROLL_UP));

        // Screen width and tile colours are read once here, before any row is bound.
        initScreenMetrics();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The scroll-up receiver registered in onCreate(Bundle) is removed here.
        if (scrollUpReceiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(scrollUpReceiver);
    }

    private void initScreenMetrics () {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        darkColor = getResources().getColor(R.color.color_dedede);
        lightColor = getResources().getColor(R.color.color_fafafa);
    }

    /**
     * Static, so it holds no reference to the fragment. It reaches the page counter as a static
     * field and returns results only through LoaderCallbacks.
     */
    private static class LikeLoader extends AsyncTaskLoader<Bean> {

        /**
         * One SecureRandom shared by all nonces of all loaders.
         */
        private static final SecureRandom NONCE_RANDOM = new SecureRandom();

        private Context context;
        private Bundle args;
        private RefreshReceiver refreshReceiver;

        /**
         * Last status-200 result; only whether it is null matters, in onStartLoading.
         */
        private Bean cachedBean;

        private LikeLoader(Context context, Bundle args) {
            super(context);
            // Called before the loader is started, so it only marks content as changed; the first
            // onStartLoading then takes that flag and loads.
            onContentChanged();
            this.args = args;
            // Every new loader starts from the first page.
            page = 0;
            this.context = context;
        }

        private static String createNonce() {
            // 130 random bits written in base 32, up to 26 characters, so each signed request
            // carries its own nonce.
            return new BigInteger(130, NONCE_RANDOM).toString(32);
        }

        /**
         * true advances one page and false returns to page 0. Example: two load-more broadcasts
         * after the first load give page 2 and offset 40.
         */
        private void updatePageCount (boolean next) {
            if (next) {
                page++;
            } else {
                page = 0;
            }
        }

        @Override
        public void deliverResult(Bean data) {
            // Only delegates to AsyncTaskLoader.
            super.deliverResult(data);
        }

        @Override
        public Bean loadInBackground() {
            return loadLikes();
        }

        @Override
        protected void onStartLoading() {
            // After one successful load, onStartLoading calls forceLoad() only for a change that came while
            // stopped. New data then arrives only through the refresh receiver.
            if (!takeContentChanged() && cachedBean != null) {
                return;
            }

            // The receiver is created only once, so repeated onStartLoading calls do not register it a second
            // time.
            if (refreshReceiver == null) {
                refreshReceiver = new RefreshReceiver(this);
            }

            // forceLoad runs loadInBackground on a background thread and delivers its Bean to
            // onLoadFinished.
            forceLoad();
        }

        @Override
        protected void onStopLoading() {
            // Stopping cancels any load in progress; the next onStartLoading decides whether to
            // load again.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
            // Unregisters from the same getContext() that RefreshReceiver registered with, then
            // clears the field so a later start creates a new receiver.
            if (refreshReceiver != null) {
                getContext().unregisterReceiver(refreshReceiver);
                refreshReceiver = null;
            }
        }

        public Bean loadLikes() {
            SGPreference preference = new SGPreference(context);

            // The user's token pair comes from preferences, the app's consumer pair from Utils;
            // all four are needed to sign the request.
            String accessToken = preference.getClientKey();
            String accessTokenSecret = preference.getClientSecretKey();

            String apiKey = Utils.getConsumerKey();
            String secretKey = Utils.getConsumerSecretKey();

            // OAuth parameters go in the Authorization header, and the endpoints come from
            // TumblrApiHTTPS.instance().
            OAuth10aService service = new ServiceBuilder()
                    .apiKey(apiKey)
                    .apiSecret(secretKey)
                    .signatureType(SignatureType.Header)
                    .build(TumblrApiHTTPS.instance());

            // Seconds since the epoch, as OAuth 1.0a timestamps require.
            String timestamp = Long.valueOf(System.currentTimeMillis() / 1000).toString();

            final Verb verb = Verb.GET;

            // Twenty likes per page with offset page times 20: page 0 gives offset 0 and page 3
            // gives offset 60.
            String url = "https://api.tumblr.com/v2/user/likes?limit=20&offset=" + page * 20;

            OAuthRequest request = new OAuthRequest(verb, url, service.getConfig());
            request.addOAuthParameter("oauth_consumer_key", apiKey);
            request.addOAuthParameter("oauth_nonce", createNonce());
            request.addOAuthParameter("oauth_signature_method", "HMAC-SHA1");
            request.addOAuthParameter("oauth_timestamp", timestamp);
            request.addOAuthParameter("oauth_version", "1.0");

            // Signs with the user's token pair together with the oauth parameters added above.
            service.signRequest(new OAuth1AccessToken(accessToken, accessTokenSecret), request);

            String responseBody = null;
            // Any exception while sending, such as a network failure, is printed and leaves
            // responseBody null. The method then returns null, and onLoadFinished shows failure or
            // keeps the list.
            try {
                Response response = request.send();
                responseBody = response.getBody();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(responseBody))
                return null;
            Bean bean = null;
            // Malformed JSON is printed and yields a null Bean, handled like a network failure.
            try {
                bean = new Gson().fromJson(responseBody, Bean.class);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
            // Only a status-200 result is cached. The cache is what makes onStartLoading skip reloading.
            if (bean != null && bean.meta.status == 200){
                cachedBean = bean;
            }

            // Logs the raw response body on every load that got one.
            LogDebug.e("SG", responseBody);

            return bean;
        }

        /**
         * Registers itself in its constructor, so creating it is what subscribes the loader to
         * ACTION_LIKE_FRAGMENT broadcasts.
         */
        private static class RefreshReceiver extends  BroadcastReceiver {
            private LikeLoader loader;

            public RefreshReceiver(LikeLoader loader) {
                this.loader = loader;
                IntentFilter intentFilter = new IntentFilter(IntentFilterKeys.ACTION_LIKE_FRAGMENT);
                this.loader.getContext().registerReceiver(this, intentFilter);
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    boolean next = intent.getBooleanExtra(BundleKeys.PAGE_ADD, false);
                    // next comes from PAGE_ADD and defaults to false, so a broadcast without the
                    // extra restarts from page 0.
                    loader.updatePageCount(next);

                    if (!next) {
                        page = 0;
                    }
                }
                // onContentChanged forces a reload at once while the loader is started, and
                // otherwise marks the change for the next onStartLoading. A null intent still
                // triggers it, with page unchanged.
                loader.onContentChanged();
            }
        }
    }

    /**
     * Non-static so it can reach this fragment's recyclerView.
     */
    private class ScrollUpReceiver extends  BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on ACTION_LIKE_SCROLL_UP, and only once the view exists.
            if (intent.getAction().equals(IntentFilterKeys.ACTION_LIKE_SCROLL_UP)) {
                if (recyclerView != null){
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        }
    }
}
