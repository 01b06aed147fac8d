/*
 * Main screen activity: it hosts a tabbed pager of fragments, turns shared text and search intents
 * into broadcasts or background lookups, and resolves media links either into DownloadManager
 * downloads or into player activities. Fragments call the public download, fetch and play methods.
 * Each AsyncTask inner class fetches a page or JSON off the UI thread, then on the UI thread
 * either enqueues a download through enqueueDownload or starts a player activity. All tasks share
 * one lazily created progressDialog. Finished downloads come back through
 * DownloadCompleteReceiver, which is registered in onStart and unregistered in onStop; it starts a
 * media scan and broadcasts an archive refresh. Archive multi-select uses a contextual action mode
 * that locks tab switching while it is open.
 */
package sg.bradelio.tumbdown;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.SearchRecentSuggestions;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import sg.bradelio.tumbdown.adapter.MainPagerAdapter;
import sg.bradelio.tumbdown.custom.LockViewPager;
import sg.bradelio.tumbdown.custom.SwipeDirection;
import sg.bradelio.tumbdown.dashboard.ArchiveFragment;
import sg.bradelio.tumbdown.database.DatabaseHelper;
import sg.bradelio.tumbdown.network.Bean;
import sg.bradelio.tumbdown.network.THelper;
import sg.bradelio.tumbdown.network.UrlAction;
import sg.bradelio.tumbdown.network.VimeoBean;
import sg.bradelio.tumbdown.network.VineBean;
import sg.bradelio.tumbdown.search.SearchHistoryProvider;
import sg.bradelio.tumbdown.touch.UrlSelectListener;
import sg.bradelio.tumbdown.utils.BundleKeys;
import sg.bradelio.tumbdown.utils.ExtensionType;
import sg.bradelio.tumbdown.utils.FireKey;
import sg.bradelio.tumbdown.utils.IntentFilterKeys;
import sg.bradelio.tumbdown.utils.LogDebug;
import sg.bradelio.tumbdown.utils.SGPreference;

/**
 * Serves as the ActionMode.Callback for the archive contextual bar, receives long-press requests
 * from ArchiveFragment, and receives search selections through UrlSelectListener.
 */
public class MainActivity extends AppCompatActivity
        implements ActionMode.Callback, ArchiveFragment.ActionModeListener, UrlSelectListener {


    /**
     * Runs however the mode ends, whether from delete or from the close button. Clearing
     * actionMode lets onActionModeItem start a fresh mode later, unlocking swipe restores tab
     * navigation, and the false broadcast tells listeners that selection is over.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        setSwipeEnabled(true);
        sendActionModeBroadcast(false);
    }

    /**
     * A request that arrives while a mode is already open is ignored, so only one contextual bar
     * exists at a time. Swiping is locked before the mode starts so the user cannot leave the
     * archive page mid-selection, and the true broadcast lets listeners enter selection state.
     */
    @Override
    public void onActionModeItem(View view, int adapterPosition) {
        if (actionMode != null) {
            return;
        }
        setSwipeEnabled(false);
        // Start the CAB using the ActionMode.Callback defined above
        actionMode = startSupportActionMode(MainActivity.this);
        sendActionModeBroadcast(true);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework the menu was not changed, because it is inflated once in
        // onCreateActionMode.
        return false;
    }

    /**
     * Delete is not done here: a local ACTION_ARCHIVE_DELETE broadcast leaves the deletion to
     * whichever receiver listens for it. mode.finish() then triggers onDestroyActionMode. Any
     * other item returns false, meaning it was not handled.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_delete:
                Intent intentDelete = new Intent(IntentFilterKeys.ACTION_ARCHIVE_DELETE);
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intentDelete);
                mode.finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning true after inflating menu_archive is what lets the mode actually start.
        mode.getMenuInflater().inflate(R.menu.menu_archive, menu);
        return true;
    }

    /**
     * Resolves a shared post: it fetches the API address passed as the first parameter and parses
     * it into a Bean. It keeps the post only when the first post's type passes
     * THelper.isPossibleType, storing the raw JSON in the SHARED table before returning.
     */
    private class TumblrBeanTask extends AsyncTask<String, Void, Bean> {

        @Override
        protected void onPreExecute() {
            // The dialog is shared by every task, so it is created on first use and reused, and a
            // cancelable flag set earlier by another task still applies to it here.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(MainActivity.this);
            }
            progressDialog.setMessage("Checking...");
            progressDialog.show();
        }

        @Override
        protected Bean doInBackground(String... urls) {
            // Only the first parameter is used; any further URLs passed to execute are ignored.
            String url = urls[0];

            UrlAction urlAction = new UrlAction();
            String json = urlAction.downloadGetUrl(url);
            LogDebug.w(TAG, json);
            Gson gson = new Gson();
            Bean bean = null;
            try {
                // Gson returns null for null input, and a parse error is caught, so in both cases
                // bean stays null and the result becomes the "Only Video or Photo" dialog.
                bean = gson.fromJson(json, Bean.class);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }

            // The empty check must come before get(0). Only the first post's type decides whether
            // the whole response is accepted.
            if (bean != null && bean.response.posts != null && !bean.response.posts.isEmpty()) {
                String type = bean.response.posts.get(0).type;

                if (THelper.isPossibleType(type)) {
                    // The insert runs on the background thread and finishes before onPostExecute
                    // sends its broadcast, so the shared list can read the new row when it
                    // refreshes.
                    saveSharedUrl(json);
                    return bean;
                }
            }
            // Null covers three cases: a failed parse, no posts, and an unsupported first post
            // type. All three produce the same dialog.
            return null;
        }

        @Override
        protected void onPostExecute(Bean bean) {
            // Dismissal is guarded because the shared dialog may already have been dismissed by
            // another task.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Both outcomes switch to page 3, which the reselect mapping treats as the shared
            // list. A non-null bean whose status is not 200, for example 404, only dismisses the
            // dialog and stays on the current page.
            if (bean == null) {
                viewPager.setCurrentItem(3, true);
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage("Only Video or Photo can be shared.")
                        .setPositiveButton("OK", null)
                        .create()
                        .show();
            } else if (bean.meta.status == 200) {
                // This is a global broadcast, not a local one, so its receiver has to be
                // registered through Context.registerReceiver; a LocalBroadcastManager
                // registration would not receive it.
                sendBroadcast(new Intent(IntentFilterKeys.ACTION_SHARED_LIST_FRAGMENT));
                viewPager.setCurrentItem(3, true);
            }
        }
    }

    /**
     * Loads the page at the given URL, extracts a video address from it with
     * THelper.getInstaVideoUrl, and downloads that address as an MP4. It differs from InstaUrlTask
     * only in what happens to the result.
     */
    private class InstaDirectTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(MainActivity.this);
            }
            progressDialog.setMessage("Checking...");
            // Non-cancelable, so the user cannot dismiss the dialog while the lookup is still
            // running.
            progressDialog.setCancelable(false);

            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String urlString = params[0];
            UrlAction urlAction = new UrlAction();
            return THelper.getInstaVideoUrl(urlAction.downloadGetUrl(urlString));
        }

        @Override
        protected void onPostExecute(String videoUrl) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // isEmpty catches both a null result and an empty string from the extraction.
            if (TextUtils.isEmpty(videoUrl)) {
                Toast.makeText(MainActivity.this, R.string.fail_ins_url, Toast.LENGTH_SHORT).show();
            } else {
                // The fixed name "Video" ends up in the saved file name, for example
                // "TumbDown_Video_<timestamp>.mp4".
                enqueueDownload(videoUrl, "Video", ExtensionType.MP4);
            }
        }
    }

    /**
     * Same flow as InstaDirectTask, but the video address is extracted with
     * THelper.getVineVideoUrl and the failure message is fail_vn_url.
     */
    private class VineUrlTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(MainActivity.this);
            }
            progressDialog.setMessage("Checking...");
            progressDialog.setCancelable(false);

            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String urlString = params[0];
            UrlAction urlAction = new UrlAction();
            return THelper.getVineVideoUrl(urlAction.downloadGetUrl(urlString));
        }

        @Override
        protected void onPostExecute(String videoUrl) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (TextUtils.isEmpty(videoUrl)) {
                Toast.makeText(MainActivity.this, R.string.fail_vn_url, Toast.LENGTH_SHORT).show();
            } else {
                enqueueDownload(videoUrl, "Video", ExtensionType.MP4);
            }
        }
    }

    /**
     * Its parameter is a player config URL built by fetchVimeo. The response is parsed as a
     * VimeoBean and the first progressive file's url is downloaded as an MP4.
     */
    private class VimeoUrlTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(MainActivity.this);
            }
            progressDialog.setMessage("Checking...");
            progressDialog.setCancelable(false);

            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String vimeoConfig = params[0];
            UrlAction urlAction = new UrlAction();
            String result = urlAction.downloadVimeoGetUrl(vimeoConfig);
            Gson gson = new Gson();

            VimeoBean bean = null;
            try {
                bean = gson.fromJson(result, VimeoBean.class);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }

            // The progressive list is checked for null and emptiness before get(0). The first
            // entry is taken as is, with no choice by quality.
            if (bean != null && bean.request != null && bean.request.files.progressive != null &&
                    bean.request.files.progressive.size() > 0) {
                return bean.request.files.progressive.get(0).url;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String videoUrl) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (TextUtils.isEmpty(videoUrl)) {
                Toast.makeText(MainActivity.this, R.string.fail_vm_url, Toast.LENGTH_SHORT).show();
            } else {
                enqueueDownload(videoUrl, "Video", ExtensionType.MP4);
            }
        }
    }

    /**
     * Same lookup as InstaDirectTask, but a found address is opened in VideoActivity through the
     * VIDEO_URL extra instead of being downloaded.
     */
    private class InstaUrlTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(MainActivity.this);
            }
            progressDialog.setMessage("Checking...");
            progressDialog.setCancelable(false);

            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String urlString = params[0];
            UrlAction urlAction = new UrlAction();
            return THelper.getInstaVideoUrl(urlAction.downloadGetUrl(urlString));
        }

        @Override
        protected void onPostExecute(String videoUrl) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (TextUtils.isEmpty(videoUrl)) {
                Toast.makeText(MainActivity.this, R.string.fail_ins_url, Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(MainActivity.this, VideoActivity.class);
                intent.putExtra(BundleKeys.VIDEO_URL, videoUrl);
                startActivity(intent);
            }
        }
    }


    /**
     * Same config lookup as VimeoUrlTask, but the first progressive url is played in VideoActivity
     * instead of being downloaded.
     */
    private class VimeoTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(MainActivity.this);
            }
            progressDialog.setMessage("Checking...");
            progressDialog.setCancelable(false);

            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String vimeoConfig = params[0];
            UrlAction urlAction = new UrlAction();
            String result = urlAction.downloadVimeoGetUrl(vimeoConfig);
            Gson gson = new Gson();

            VimeoBean bean = null;
            try {
                bean = gson.fromJson(result, VimeoBean.class);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }

            if (bean != null && bean.request != null && bean.request.files.progressive != null &&
                    bean.request.files.progressive.size() > 0) {
                return bean.request.files.progressive.get(0).url;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String videoUrl) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (TextUtils.isEmpty(videoUrl)) {
                Toast.makeText(MainActivity.this, R.string.fail_vm_url, Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(MainActivity.this, VideoActivity.class);
                intent.putExtra(BundleKeys.VIDEO_URL, videoUrl);
                startActivity(intent);
            }
        }
    }

    /**
     * Asks the oEmbed endpoint about a link and hands the whole parsed VineBean to VineActivity.
     * putExtra accepts it only because VineBean is Serializable or Parcelable.
     */
    private class VineTask extends AsyncTask<String, Void, VineBean> {

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(MainActivity.this);
            }
            progressDialog.setMessage("Checking...");
            progressDialog.setCancelable(false);

            progressDialog.show();
        }

        @Override
        protected VineBean doInBackground(String... params) {
            //http://vine.co/oembed.json?url=vineUrl
            String vineUrl = params[0];
            UrlAction urlAction = new UrlAction();
            String result = urlAction
                    .downloadGetUrl("http://vine.co/oembed.json?url=" + vineUrl);
            Gson gson = new Gson();

            VineBean bean = null;
            try {
                bean = gson.fromJson(result, VineBean.class);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }

            // The html field is only logged; a bean is returned even when html is null.
            if (bean != null) {
                LogDebug.e(TAG, "ifram : " + bean.html);
            }
            return bean;
        }

        @Override
        protected void onPostExecute(VineBean vineBean) {

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Failure here means only that the fetch or the parse produced null; a bean with empty
            // fields still opens VineActivity.
            if (vineBean == null) {
                Toast.makeText(MainActivity.this, R.string.fail_vn_url, Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(MainActivity.this, VineActivity.class);
                intent.putExtra(BundleKeys.VINE, vineBean);
                startActivity(intent);
            }
        }
    }


    private static final String TAG = "SG";
    private Toolbar toolbar;
    private TabLayout tabLayout;
    /**
     * LockViewPager supplies setAllowedSwipeDirection, which setSwipeEnabled uses to lock paging
     * during action mode.
     */
    private LockViewPager viewPager;

    private MainPagerAdapter pagerAdapter;
    private ActionBar actionBar;
    /**
     * Shared by all the AsyncTask classes; whichever task runs first creates it.
     */
    private ProgressDialog progressDialog;

    /**
     * Only the most recent shared-link task is kept here, and only so that onDestroy can cancel
     * it; the other tasks are started without a reference.
     */
    private TumblrBeanTask beanTask;

    /**
     * Fetched lazily, either by enqueueDownload or by the receiver, whichever runs first.
     */
    private DownloadManager downloadManager;
    /**
     * Replaced on every enqueue; it holds only the most recent request.
     */
    private DownloadManager.Request downloadRequest;

    /**
     * Created once and re-registered on each onStart.
     */
    private DownloadCompleteReceiver downloadReceiver;

    private InterstitialAd interstitialAd;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * ActionMode
     */
    private ActionMode actionMode;

    /**
     * Must run after setContentView because it looks up views from the layout. It makes the
     * toolbar the action bar, attaches the pager adapter, gives each tab the adapter's custom
     * view, and maps tab reselection to scroll-up broadcasts.
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (LockViewPager) findViewById(R.id.view_pager);

        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        actionBar.setLogo(R.drawable.logo);
        actionBar.setTitle("");

        /**
         * ViewPager
         */
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        // Keeps every page within six positions of the current one attached, which covers
        // positions 0 to 5 in the mapping below, so pages are not rebuilt when switching.
        viewPager.setOffscreenPageLimit(6);

        /**
         * TabLayout
         */
        tabLayout.setupWithViewPager(viewPager);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            View view = pagerAdapter.createTabView(i);
            // getTabAt(i) is non-null for every index below getTabCount, which the loop bound
            // guarantees.
            tabLayout.getTabAt(i).setCustomView(view);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab e) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab e) {

            }

            // Reselecting the current tab sends a local scroll-up broadcast for that page. For
            // example, tapping tab 2 while it is showing sends ACTION_LIKE_SCROLL_UP. Position 0
            // and any position above 5 send nothing.
            @Override
            public void onTabReselected(TabLayout.Tab e) {
                int currentItem = e.getPosition();
                String actionString = "";

                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MainActivity.this);
                Intent intent = new Intent();

                switch (currentItem) {
                    case 0:
                        return;
                    case 1:
                        actionString = IntentFilterKeys.ACTION_MY_SCROLL_UP;
                        break;
                    case 2:
                        actionString = IntentFilterKeys.ACTION_LIKE_SCROLL_UP;
                        break;
                    case 3:
                        actionString = IntentFilterKeys.ACTION_SHARED_SCROLL_UP;
                        break;
                    case 4:
                        actionString = IntentFilterKeys.ACTION_SEARCH_SCROLL_UP;
                        break;
                    case 5:
                        actionString = IntentFilterKeys.ACTION_ARCHIVE_SCROLL_UP;
                        break;
                    default:
                        return;
                }
                intent.setAction(actionString);
                localBroadcastManager.sendBroadcast(intent);
            }
        });
    }

    /**
     * Only the launch intent from getIntent is examined here; later intents delivered through
     * onNewIntent go to handleSearchIntent instead.
     */
    private void handleShareIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // The type null check has to come before startsWith.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSharedText(intent);
            } else if (type.startsWith("image/")) {
                handleSharedImage(intent);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSharedImages(intent);
            }
        }
    }

    /**
     * Only shared plain text leads to any work; a null extra is ignored.
     */
    void handleSharedText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        LogDebug.e(TAG, "sharedText: " + sharedText);
        if (sharedText != null) {
            fetchSharedUrl(sharedText);
        }
    }

    /**
     * A shared image is only logged; nothing else is done with it.
     */
    void handleSharedImage(Intent intent) {
        Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            LogDebug.e(TAG, "imageUri is not Empty");
        }
    }

    /**
     * Multiple shared images are only logged; nothing else is done with them.
     */
    void handleSharedImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            LogDebug.e(TAG, "imageUris is not Empty");
        }
    }

    /**
     * Turns shared text into an API address with THelper.getSharedApiAddress. An empty or null
     * result means no usable link was found, which shows url_parse_error instead of starting a
     * lookup.
     */
    private void fetchSharedUrl(String sharedText) {
        String tumblrApi = THelper.getSharedApiAddress(sharedText);
        LogDebug.e(TAG, tumblrApi);

        if (!TextUtils.isEmpty(tumblrApi)) {
            // A new task is needed for each call because an AsyncTask can execute only once.
            // Replacing beanTask means onDestroy cancels only the latest one.
            beanTask = new TumblrBeanTask();
            beanTask.execute(tumblrApi);
        } else {
            Toast.makeText(MainActivity.this, R.string.url_parse_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inserts the raw JSON as a new row in the SHARED table. It is called from a background thread
     * in doInBackground.
     */
    private void saveSharedUrl(String json) {
        DatabaseHelper databaseHelper = new DatabaseHelper(MainActivity.this);
        SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("json", json);

        // insert returns -1 on failure; that value is only logged and is not reported to the user.
        long newRowId = sqLiteDatabase.insert("SHARED", null, contentValues);
        LogDebug.e(TAG, "newRowId : " + newRowId);
        // A new helper is opened on every call, so both the database and the helper are closed
        // before returning.
        sqLiteDatabase.close();
        databaseHelper.close();
    }

    /**
     * With false, pager swiping is locked and each tab view gets a touch listener that returns
     * true, consuming taps so they cannot switch tabs. With true, swiping is restored and the
     * listeners are removed. It relies on the TabLayout's first child being the LinearLayout strip
     * that holds the tab views.
     */
    private void setSwipeEnabled(boolean b) {
        if (b) {
            viewPager.setAllowedSwipeDirection(SwipeDirection.all);
            LinearLayout tabStrip = ((LinearLayout) tabLayout.getChildAt(0));
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setOnTouchListener(null);
            }
        } else {
            viewPager.setAllowedSwipeDirection(SwipeDirection.none);
            LinearLayout tabStrip = ((LinearLayout) tabLayout.getChildAt(0));
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Tells archive listeners whether selection mode is on, through a local
     * ACTION_ARCHIVE_ACTION_MODE broadcast that carries the state in the ACTION_MODE boolean
     * extra.
     */
    private void sendActionModeBroadcast(boolean isActive) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MainActivity.this);
        Intent intent = new Intent(IntentFilterKeys.ACTION_ARCHIVE_ACTION_MODE);
        intent.putExtra(BundleKeys.ACTION_MODE, isActive);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // initViews must come before handleShareIntent, because a shared-link task started there
        // uses viewPager in onPostExecute.
        initViews();
        handleShareIntent();
        // initAds needs the adView from the layout, so it runs after setContentView.
        initAds();

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Called once per onCreate, so the rating counter effectively counts activity creations.
        promptRateApp();
        requestStoragePermission();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (downloadReceiver == null) {
            downloadReceiver = new DownloadCompleteReceiver();
        }
        // Registered through the regular Context API, so it receives the system's
        // DOWNLOAD_COMPLETE broadcast, but only between onStart and onStop.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
    }

    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);

            String[] PERMISSIONS_STORAGE = {
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
            // Request code 222 is the value matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS_STORAGE, 222);
        }
    }

    /**
     * A grant is only logged and a denial does nothing. enqueueDownload checks the permission
     * again at download time through THelper.checkStoragePermissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 222: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogDebug.e(TAG, "Permission Granted");
                }
            }
        }

    }

    /**
     * Ignores null or empty queries. Otherwise it broadcasts the query locally to the search page,
     * switches to page 4, and stores the query as a recent suggestion. The authority
     * "sg.bradelio.history" must match the one SearchHistoryProvider is registered under.
     */
    @Override
    public void onSelected(String searchQuery) {
        if (!TextUtils.isEmpty(searchQuery)) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MainActivity.this);
            Intent intent = new Intent(IntentFilterKeys.ACTION_SEARCH_VIEW_FRAGMENT);
            intent.putExtra(BundleKeys.QUERY, searchQuery);
            localBroadcastManager.sendBroadcast(intent);
            viewPager.setCurrentItem(4, true);
            SearchRecentSuggestions suggestions =
                    new SearchRecentSuggestions(MainActivity.this, "sg.bradelio.history", SearchHistoryProvider.DATABASE_MODE_QUERIES);
            suggestions.saveRecentQuery(searchQuery, null);
        }
    }

    /**
     * Only search intents are handled here; a share intent arriving this way is not routed to
     * handleShareIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleSearchIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (beanTask != null) {
            // cancel(true) interrupts the running fetch, and a cancelled AsyncTask skips
            // onPostExecute, so the dialog code never runs against a destroyed activity.
            beanTask.cancel(true);
        }
    }

    /**
     * Does the same broadcast and suggestion saving as onSelected, but does not switch to page 4;
     * an empty query only shows a hint toast.
     */
    private void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

            if (TextUtils.isEmpty(query)) {
                Toast.makeText(MainActivity.this, "Type ID in search bar.", Toast.LENGTH_SHORT).show();
            } else {
                LogDebug.e(TAG, "query : " + query);

                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MainActivity.this);
                Intent intentBc = new Intent(IntentFilterKeys.ACTION_SEARCH_VIEW_FRAGMENT);
                intentBc.putExtra(BundleKeys.QUERY, query);
                localBroadcastManager.sendBroadcast(intentBc);

                /*
                 * Save query
                * */
                SearchRecentSuggestions suggestions =
                        new SearchRecentSuggestions(MainActivity.this, "sg.bradelio.history", SearchHistoryProvider.DATABASE_MODE_QUERIES);
                suggestions.saveRecentQuery(query, null);
            }
        }
    }

    /**
     * The analytics event is logged even when enqueueDownload finds no storage permission and
     * queues nothing.
     */
    public void downloadPhoto(String url, String fileName, ExtensionType type, String contentType) {
        enqueueDownload(url, fileName, type);
        logPhotoDownload(FireKey.PHOTO, contentType);
    }

    public void downloadGif(String url, String fileName, ExtensionType type, String contentType) {
        enqueueDownload(url, fileName, type);
        logPhotoDownload(FireKey.GIF, contentType);
    }

    /**
     * The file name is always "Video"; the timestamp added in enqueueDownload keeps repeated
     * downloads apart.
     */
    public void downloadTumblrVideo(String url, String contentType) {
        enqueueDownload(url, "Video", ExtensionType.MP4);
        logVideoDownload(FireKey.DOWN_TUMBLR, contentType);
    }

    /**
     * The download event is logged as soon as the lookup starts, before it is known whether a
     * video address will be found.
     */
    public void fetchVine(String vineUrl, String contentType) {
        new VineUrlTask().execute(vineUrl);
        logVideoDownload(FireKey.DOWN_VINE, contentType);
    }

    public void fetchVimeo(String videoUrl, String contentType) {
        // Build the player config URL from the video id in the path
        String slash = "/";
        String empty = "";
        StringBuilder builder = new StringBuilder();

        Uri vimeoUri = Uri.parse(videoUrl);

        String vimeoPath = vimeoUri.getPath().replace(slash, empty);
        builder.append("http://player.vimeo.com/video/");
        builder.append(vimeoPath);
        builder.append("/config");

        String vimeoConfig = builder.toString();
        LogDebug.e(TAG, "configUrl : " + vimeoConfig);

        new VimeoUrlTask().execute(vimeoConfig);
        logVideoDownload(FireKey.DOWN_VIMEO, contentType);
    }

    /**
     * Looks up and downloads in the background; the event is logged before the result is known.
     */
    public void fetchInstagram(String instagramUrl, String contentType) {
        new InstaDirectTask().execute(instagramUrl);
        logVideoDownload(FireKey.DOWN_INSTA, contentType);
    }

    /**
     * Plays the given URL directly in VideoActivity, with no lookup.
     */
    public void playTumblrVideo(String videoUrl, String contentType) {
        Intent intent = new Intent(MainActivity.this, VideoActivity.class);
        intent.putExtra(BundleKeys.VIDEO_URL, videoUrl);
        startActivity(intent);
        logVideoPlay(FireKey.DOWN_TUMBLR, contentType);
    }

    /**
     * Plays through VineActivity after the oEmbed lookup in VineTask.
     */
    public void playVine(String vineUrl, String contentType) {
        new VineTask().execute(vineUrl);
        logVideoPlay(FireKey.DOWN_VINE, contentType);
    }

    /**
     * Builds the config URL the same way fetchVimeo does, but the result is played rather than
     * downloaded.
     */
    public void playVimeo(String videoUrl, String contentType) {
        String slash = "/";
        String empty = "";
        StringBuilder builder = new StringBuilder();

        Uri vimeoUri = Uri.parse(videoUrl);

        String vimeoPath = vimeoUri.getPath().replace(slash, empty);
        builder.append("http://player.vimeo.com/video/");
        builder.append(vimeoPath);
        builder.append("/config");

        String vimeoConfig = builder.toString();
        LogDebug.e(TAG, "configUrl : " + vimeoConfig);

        new VimeoTask().execute(vimeoConfig);
        logVideoPlay(FireKey.DOWN_VIMEO, contentType);
    }

    /**
     * The page lookup in InstaUrlTask supplies the address that VideoActivity plays.
     */
    public void playInstagram(String instagramUrl, String contentType) {
        new InstaUrlTask().execute(instagramUrl);
        logVideoPlay(FireKey.DOWN_INSTA, contentType);
    }

    /**
     * Hands a watch URL built from the id to whatever app handles ACTION_VIEW for it; no analytics
     * event is logged.
     */
    public void openYoutube(String youtubeId, String contentType) {
        String youtubeUrl = "http://youtube.com/watch?v=" + youtubeId;
        Intent watchVideo = new Intent(Intent.ACTION_VIEW);
        watchVideo.setData(Uri.parse(youtubeUrl));
        startActivity(watchVideo);
    }

    public void showCantPlay(String sourceUrl, String contentType) {
        Toast.makeText(MainActivity.this, R.string.cant_play, Toast.LENGTH_SHORT).show();
    }

    /**
     * For example, siteForm "X" shows "Can't download X video. will be supported soon." and logs
     * "X" as the site in a download event.
     */
    public void showUnsupported(String siteForm, String contentType) {
        String unsupported = "Can't download " + siteForm + " video. will be supported soon.";
        Toast.makeText(MainActivity.this, unsupported, Toast.LENGTH_SHORT).show();
        logVideoDownload(siteForm, contentType);
    }

    /**
     * Central download path used by the photo, GIF and video methods and by the lookup tasks.
     * Without storage permission it only asks for it through THelper.verifyStoragePermissions and
     * drops this request, so the user has to start the download again.
     */
    private void enqueueDownload(String downloadUrl, String fileName, ExtensionType extType) {
        if (THelper.checkStoragePermissions(MainActivity.this)) {

            if (downloadManager == null) {
                downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            }

            Uri downloadUri = Uri.parse(downloadUrl);
            downloadRequest = new DownloadManager.Request(downloadUri);
            downloadRequest.setTitle(getString(R.string.app_name));
            downloadRequest.setDescription(fileName);

            // ".jpg" stays in place if extType matches none of the cases.
            String ext = ".jpg";


            switch (extType) {
                case JPG:
                    ext = ".jpg";
                    break;
                case MP4:
                    ext = ".mp4";
                    break;
                case GIF:
                    ext = ".gif";
                    break;
            }


            // downPath is used only to create a directory at the mkdirs call; the file's actual
            // destination is set separately below.
            String downPath = THelper.getDownPath();
            String name = "TumbDown_" + fileName;

            Calendar c = Calendar.getInstance();
            // The file name is "TumbDown_" + fileName + "_" + timestamp + ext. For example,
            // fileName "Video" with MP4 gives "TumbDown_Video_<yyyyMMddHHmmss>.mp4", so two
            // downloads with the same fileName differ only by the timestamp.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            String formattedDate = df.format(c.getTime());

            name = name + "_" + formattedDate + ext;


            // The file is saved under the public Downloads directory in a TumbDown subfolder, for
            // example Downloads/TumbDown/TumbDown_Video_<timestamp>.mp4.
            downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "TumbDown/" + name);
            // The system notification stays visible during the download and after it completes.
            downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            Environment.getExternalStoragePublicDirectory(downPath).mkdirs();
            // The returned id is not stored; DownloadCompleteReceiver reads the id from the
            // broadcast extra instead.
            downloadManager.enqueue(downloadRequest);

            // Each queued download either shows an interstitial that has already loaded or starts
            // loading one for next time.
            showInterstitialOrReload();
        } else {
            THelper.verifyStoragePermissions(MainActivity.this);
        }
    }

    /**
     * Replaces the default back behaviour: only the yes button finishes the activity, and the
     * non-cancelable dialog cannot be dismissed with back or an outside touch.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        LayoutInflater inflater = (LayoutInflater) MainActivity.this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.alert_finish, null);

        builder.setView(layout);
        builder.setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setNegativeButton(R.string.no, null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    private class DownloadCompleteReceiver extends BroadcastReceiver {

        public DownloadCompleteReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Falls back to 0 if the extra is missing; a query for id 0 then normally matches no
            // row, so moveToFirst returns false.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadManager.Query query = new DownloadManager.Query();

            query.setFilterById(downloadId);

            // Needed because the receiver can fire for an earlier download before this activity
            // instance has called enqueueDownload.
            if (downloadManager == null) {
                downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            }
            Cursor c = downloadManager.query(query);

            // Only a row whose status is STATUS_SUCCESSFUL is processed; failed downloads are
            // ignored.
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                    String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    LogDebug.e(TAG, "localDir : " + uriString);

                    // The file is scanned both through the scan broadcast and through
                    // MediaScanHelper, using the same local path.
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(uriString));
                    sendBroadcast(scanIntent);

                    String downloadedUri = downloadManager.getUriForDownloadedFile(downloadId).toString();

                    LogDebug.e(TAG, "uriString : " + downloadedUri);
                    new MediaScanHelper(MainActivity.this).scanPath(Uri.parse(uriString).getPath());
                    // A global broadcast, so the archive list can reload and show the new file.
                    Intent archiveIntent = new Intent(IntentFilterKeys.ACTION_ARCHIVE_FRAGMENT);
                    sendBroadcast(archiveIntent);
                }
            }
            // The cursor is closed whether or not a row was found.
            c.close();
        }
    }

    /**
     * One-shot scanner for a single path: scanPath stores the path and connects, the scan starts
     * in onMediaScannerConnected, and onScanCompleted disconnects. A new instance is created for
     * each completed download.
     */
    public class MediaScanHelper implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection scannerConnection;
        private String pendingPath = null;

        public MediaScanHelper(Context context) {
            scannerConnection = new MediaScannerConnection(context, this);
        }

        public void scanPath(String path) {
            pendingPath = path;

            // Scan does not begin until after call back to onMediaScannerConnected
            scannerConnection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            if (pendingPath != null) {
                scannerConnection.scanFile(pendingPath, null);
            }
            // Clearing the path keeps a later reconnection from scanning the same file again.
            pendingPath = null;
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Disconnect when finished scanning
            scannerConnection.disconnect();
        }

    }

    /**
     * interstitialAd must already have been created by initAds, since this calls it without a null
     * check.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("lge-nexus_5-02e3abcf08d8c7a5")
                .build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * If the ad is still loading or failed to load, this starts a new load so a later download can
     * show it.
     */
    private void showInterstitialOrReload() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            loadInterstitialAd();
        }
    }

    /**
     * Sets up the interstitial, whose listener reloads after each close so the next show has a
     * fresh ad, and loads the banner from the layout's adView. It must run after setContentView.
     */
    private void initAds() {
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        interstitialAd = new InterstitialAd(MainActivity.this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int i) {
                LogDebug.e(TAG, "mPublisherInterstitialAd fail to load : " + i);
            }

            // Reloading here means the ad shown by showInterstitialOrReload is replaced by a new
            // one once it is closed.
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }

            @Override
            public void onAdLoaded() {
                LogDebug.e(TAG, "mPublisherInterstitialAd ad loaded");
            }
        });

        loadInterstitialAd();

        /*
         * Banner ad
         * */


        PublisherAdView adView = (PublisherAdView) findViewById(R.id.adView);
        PublisherAdRequest request = new PublisherAdRequest.Builder()
                .addTestDevice("07A9557584E50949491110F7FE1B3476").build();
        adView.loadAd(request);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdFailedToLoad(int i) {
                LogDebug.e(TAG, "Failed to load, Error Code : " + i);
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdClosed() {

            }
        });
    }

    /**
     * While the stored count is below 5, each call adds one. At exactly 5 the dialog appears, and
     * either button raises the count to 6, so the dialog is not shown again. For example, starting
     * from 0, five creations bring the count to 5 and the sixth shows the dialog. If the activity
     * goes away before a button is pressed, the count stays at 5 and the dialog returns next time.
     */
    private void promptRateApp() {
        SGPreference pref = new SGPreference(MainActivity.this);
        int count = pref.getRateCount();
        if (count == 5) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(R.string.can_rate)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openPlayStore();
                            SGPreference pref = new SGPreference(MainActivity.this);
                            int newCount = pref.getRateCount();
                            newCount += 1;
                            pref.setRateCount(newCount);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SGPreference pref = new SGPreference(MainActivity.this);
                            int newCount = pref.getRateCount();
                            newCount += 1;
                            pref.setRateCount(newCount);
                        }
                    }).setCancelable(false).create().show();

        } else if (count < 5) {
            // The prefix-style compound assignment passes the incremented value, for example 3
            // becomes 4.
            pref.setRateCount(count += 1);
        }
    }

    /**
     * Tries the market: scheme first and falls back to the web store URL when no installed app
     * handles it.
     */
    private void openPlayStore() {
        final String appPackageName = MainActivity.this.getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Logs a PLAY event with the video data type, the site key and the source; any exception is
     * caught so an analytics failure cannot interrupt playback.
     */
    private void logVideoPlay(String site, String contentType) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FireKey.DATA_TYPE, FireKey.VIDEO);
            bundle.putString(FireKey.DATA, site);
            bundle.putString(FireKey.FROM, contentType);
            firebaseAnalytics.logEvent(FireKey.PLAY, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same bundle layout as logVideoPlay, but the event is DOWNLOAD; this is also used by
     * showUnsupported with the site name passed in.
     */
    private void logVideoDownload(String site, String contentType) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FireKey.DATA_TYPE, FireKey.VIDEO);
            bundle.putString(FireKey.DATA, site);
            bundle.putString(FireKey.FROM, contentType);
            firebaseAnalytics.logEvent(FireKey.DOWNLOAD, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs a DOWNLOAD event under the photo data type, using the PHOTO or GIF key as the data
     * value.
     */
    private void logPhotoDownload(String type, String contentType) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FireKey.DATA_TYPE, FireKey.PHOTO);
            bundle.putString(FireKey.DATA, type);
            bundle.putString(FireKey.FROM, contentType);
            firebaseAnalytics.logEvent(FireKey.DOWNLOAD, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
