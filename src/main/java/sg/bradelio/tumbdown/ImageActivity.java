/*
 * Shows a post's photos in a swipeable pager, and downloads a photo when one of its ImageFragment
 * pages asks for it. The post and the starting page come from the intent; each page is built from
 * a photo's first alternate size and its original size. A download request enqueues a
 * DownloadManager job into the public Downloads folder, logs an analytics event and shows an
 * interstitial ad if one is ready. While the activity is started, a receiver waits for finished
 * downloads, has the media scanner index the saved file and broadcasts an archive action.
 */
package sg.bradelio.tumbdown;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import sg.bradelio.tumbdown.dashboard.ImageFragment;
import sg.bradelio.tumbdown.network.Bean;
import sg.bradelio.tumbdown.network.THelper;
import sg.bradelio.tumbdown.utils.BundleKeys;
import sg.bradelio.tumbdown.utils.ExtensionType;
import sg.bradelio.tumbdown.utils.FireKey;
import sg.bradelio.tumbdown.utils.IntentFilterKeys;
import sg.bradelio.tumbdown.utils.LogDebug;

public class ImageActivity extends AppCompatActivity implements ImageFragment.DownloadListener {

    private ViewPager pager;

    private ImagePagerAdapter pagerAdapter;

    private ArrayList<Bean.Photo> photos;

    private TextView indicator;

    private AdView adView;

    private FirebaseAnalytics analytics;

    private InterstitialAd interstitialAd;

    /**
     * Any exception while building or logging the event is caught and printed, so analytics cannot
     * interrupt the download flow that calls this.
     */
    private void trackDownload(String type, String origin) {
        try {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, FireKey.PHOTO);
            params.putString(FirebaseAnalytics.Param.VALUE, type);
            params.putString(FireKey.FROM, origin);
            analytics.logEvent(FireKey.DOWNLOAD, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without storage permission this only asks for it and returns. Nothing is enqueued, so the
     * user must start the download again after granting.
     */
    private void downloadImage(final String imgUrl, String description, final ExtensionType extensionType) {
        if (!THelper.checkStoragePermissions(this)) {
            THelper.verifyStoragePermissions(this);
            return;
        }

        // The DownloadManager is fetched lazily and cached in a field shared with
        // DownloadCompleteReceiver, which fills the field the same way if it is still null.
        if (downloadManager == null) {
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        }

        final Uri uri = Uri.parse(imgUrl);

        downloadRequest = new DownloadManager.Request(uri);
        downloadRequest.setTitle(getString(R.string.app_name));
        downloadRequest.setDescription(description);

        // The .jpg default also covers any extension type the switch does not list.
        String extension = ".jpg";
        switch (extensionType) {
            case MP4:
                extension = ".mp4";
                break;
            case JPG:
                extension = ".jpg";
                break;
            case GIF:
                extension = ".gif";
                break;
        }

        final String downPath = THelper.getDownPath();
        Calendar calendar = Calendar.getInstance();
        // The pattern gives fourteen digits, from the year down to the second. Two downloads
        // started within the same second therefore get the same file name.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        final String currentTimeString = sdf.format(calendar.getTime());

        String fileName = "TumbDown_" + currentTimeString + extension;

        // The file is saved under Downloads/TumbDown/ in public external storage. The system
        // notification stays visible after the download completes.
        downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "TumbDown/" + fileName);
        downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Creates the public directory named by THelper.getDownPath() before the request is
        // queued.
        Environment.getExternalStoragePublicDirectory(downPath).mkdirs();
        downloadManager.enqueue(downloadRequest);

        // Each enqueued download either shows an interstitial that is ready or starts loading one.
        showAdOrLoad();
    }

    private void setupPager() {
        pager = (ViewPager) findViewById(R.id.view_pager);

        // photos is read by both the adapter and the page indicator, so it must be filled before
        // the adapter is set.
        photos = new ArrayList<>();
        photos.clear();

        Bean.Post post = (Bean.Post) getIntent().getSerializableExtra(BundleKeys.POST);
        // The post arrives as a serializable extra, and the pager shows exactly its photo list.
        photos.addAll(post.photos);

        final int position = getIntent().getIntExtra(BundleKeys.POSITION, 0);
        pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), this);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(position);
        // Keeps up to two pages on each side of the current one alive.
        pager.setOffscreenPageLimit(2);

        indicator = (TextView) this.findViewById(R.id.text_indi);
        // The position is zero-based but the indicator is one-based. For example, position 0 of 3
        // photos reads 1/3, and swiping to index 2 shows 3/3.
        indicator.setText((1 + position) + "/" + photos.size());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) { }

            @Override
            public void onPageSelected(int i) {
                indicator.setText((1 + i) + "/" + photos.size());
            }

            @Override
            public void onPageScrollStateChanged(int i) { }
        });
    }

    private void setupAds() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Reloading in onAdClosed means a shown interstitial is replaced by a fresh one for the
        // next download.
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                LogDebug.e("SG", "ad loaded");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                LogDebug.e("SG", "fail to load : " + i);
            }

            @Override
            public void onAdClosed() {
                loadAd();
            }
        });

        // The first interstitial load starts here, before any download, so one may already be
        // ready by the first enqueue.
        loadAd();

        adView = (AdView) findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("TEST_DEVICE_ID")
                .build();
        adView.loadAd(adRequest);
    }

    private void setupAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        analytics.logEvent(FireKey.IMAGE_ACTIVITY, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        setupPager();

        setupAds();

        setupAnalytics();
    }

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("TEST_DEVICE_ID")
                .build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * The null check covers a call made before setupAds has created the ad. An ad that is not
     * loaded yet triggers another load request instead of being shown.
     */
    private void showAdOrLoad() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            loadAd();
        }
    }

    /**
     * Reacts to every system download-complete broadcast. It looks up the id in the
     * DownloadManager and acts only if a row exists and its status is successful.
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // If the extra is missing, the id is 0.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            if (downloadManager == null) {
                downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            }
            Cursor c = downloadManager.query(query);
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (c.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                    String localDir = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    LogDebug.e("SG", "localDir : " + localDir);

                    // The file is announced twice: once through the scan-file broadcast and once
                    // through a MediaScanner connection on the same path.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse(localDir)));

                    // The content URI is only logged.
                    String uriString = downloadManager.getUriForDownloadedFile(downloadId).toString();

                    LogDebug.e("SG", "uriString : " + uriString);

                    MediaScanner ms = new MediaScanner(ImageActivity.this);

                    ms.scanFile(Uri.parse(localDir).getPath());

                    // Broadcasts the app's archive action so a listener can refresh its list of
                    // downloaded files.
                    sendBroadcast(new Intent(IntentFilterKeys.ACTION_ARCHIVE_FRAGMENT));
                }
            }
            // The cursor is closed whether or not a row matched.
            c.close();
        }
    }

    /**
     * Connects to the media scanner, scans the one pending path once the connection is up, and
     * disconnects when that scan completes. The path is cleared after use, so a reconnect without
     * a new scanFile call scans nothing.
     */
    public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection scanner;
        private String pendingPath = null;

        public MediaScanner(Context context){
            this.scanner = new MediaScannerConnection(context, this);
        }

        public void scanFile(String path){
            this.pendingPath = path;
            this.scanner.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            if(this.pendingPath != null){
                this.scanner.scanFile(this.pendingPath, null);
            }
            this.pendingPath = null;
        }

        @Override
        public void onScanCompleted(String s, Uri uri) {
            this.scanner.disconnect();
        }
    }

    /**
     * The receiver is registered in onStart and unregistered in onStop, so downloads that finish
     * while the activity is stopped are not handled here. One receiver instance is reused across
     * restarts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (downloadReceiver == null) {
            downloadReceiver = new DownloadCompleteReceiver();
        }
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
    }

    private DownloadManager downloadManager;
    private DownloadManager.Request downloadRequest;
    private DownloadCompleteReceiver downloadReceiver;

    /**
     * The analytics event is logged even when downloadImage returned early for lack of permission.
     */
    public void downloadPhoto(final String imgUrl, final String description, final ExtensionType extensionType, final String type) {
        downloadImage(imgUrl, description, extensionType);
        trackDownload(FireKey.PHOTO, type);
    }

    public void downloadGif2(final String imgUrl, final String description, final ExtensionType extensionType, final String type) {
        downloadImage(imgUrl, description, extensionType);
        trackDownload(FireKey.GIF, type);
    }

    /**
     * These are the DownloadListener callbacks from ImageFragment. JPG and GIF go through the same
     * download path and differ only in the content value logged.
     */
    @Override
    public void downloadJpg(String imgUrl, String description, ExtensionType extensionType, String type) {
        downloadPhoto(imgUrl, description, extensionType, type);
    }

    @Override
    public void downloadGif(String imgUrl, String description, ExtensionType extensionType, String type) {
        downloadGif2(imgUrl, description, extensionType, type);
    }

    public class ImagePagerAdapter extends FragmentPagerAdapter {

        private FragmentManager fm;

        private Context context;

        public ImagePagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
            this.fm = fm;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page receives the first alternate-size URL and the original-size URL, so every
            // photo needs at least one alt_sizes entry.
            Bean.Photo photo = photos.get(position);
            return ImageFragment.newInstance(
                    photo.alt_sizes.get(0).url,
                    photo.original_size.url);
        }

        @Override
        public int getCount() {
            return photos.size();
        }

    }

}
