/*
 * Lists the media files in the app's download folder as a three-column grid, opens a tapped file
 * in another app through a FileProvider URI, and lets the user check files and delete them. The
 * scan runs in ArchiveLoader, an AsyncTaskLoader whose RefreshReceiver listens for context-wide
 * broadcasts and marks the content changed. An ACTION_ARCHIVE_FRAGMENT broadcast, sent on
 * swipe-to-refresh or after a delete, therefore triggers a fresh scan. ArchiveReceiver handles
 * local broadcasts that switch action mode, delete checked files or scroll to the top. Results
 * land in the archives list, which ArchiveAdapter reads directly, and showStatus switches among
 * the loading, grid, empty and retry views.
 */
package sg.bradelio.tumbdown.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sg.bradelio.tumbdown.R;
import sg.bradelio.tumbdown.touch.ItemTouchListener;
import sg.bradelio.tumbdown.network.ArchiveBean;
import sg.bradelio.tumbdown.utils.BundleKeys;
import sg.bradelio.tumbdown.utils.IntentFilterKeys;
import sg.bradelio.tumbdown.utils.ListStatus;
import sg.bradelio.tumbdown.utils.LoaderKeys;
import sg.bradelio.tumbdown.utils.LogDebug;

public class ArchiveFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<ArchiveBean>>,
        ItemTouchListener.ItemClickListener {

    /**
     * Implemented by the hosting activity. onItemLongClick reports the long-pressed view and
     * position to it, and a long press checks an item only while a listener is set.
     */
    public interface ActionModeListener {
        public void onActionModeItem(View view, int pos);
    }

    // Page counter shared with the loader; reset on a full refresh
    private static int pageIndex = 0;

    /**
     * Scratch list that each scanDirectory call clears and refills. Being static, it is shared by
     * all instances, and loadArchives copies it into beans right after each scan.
     */
    private static ArrayList<String> mediaPaths = new ArrayList<String>();
    /**
     * Matched as case-sensitive filename suffixes without a dot, so "clip.mp4" and "a.JPG" match
     * while "a.Jpg" does not.
     */
    private static String[] extensions = {"mp4", "gif", "jpg", "png", "jpeg", "JPG", "PNG", "JPEG"};
    /**
     * Resolved once when the class loads, from the external storage root, and also shown to the
     * user in text_address.
     */
    private static final String downloadDir = Environment.getExternalStorageDirectory()+ File.separator+"Download"+File.separator+"TumbDown";

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyText;
    private Button refreshButton;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Resolved once in onCreate. Image and GIF cells alternate between the even and odd colours by
     * position, and video cells use colorVideo.
     */
    private int colorEven;
    private int colorOdd;
    private int colorVideo;

    private ArchiveAdapter adapter;

    /**
     * Created in onActivityCreated and refilled in place by onLoadFinished. The adapter reads this
     * same list, so it must exist before the adapter is attached.
     */
    private List<ArchiveBean> archives;

    private ActionModeListener listener;

    private ArchiveReceiver receiver;

    /**
     * While true, a tap flips an item's check instead of opening it, and every cell shows its
     * action overlay.
     */
    private boolean actionMode = false;

    @Override
    public Loader<List<ArchiveBean>> onCreateLoader(int id, Bundle args) {
        return new ArchiveLoader(getActivity(), args);
    }

    @Override
    public void onLoaderReset(Loader<List<ArchiveBean>> loader) {
        // do nothing
    }

    @Override
    public void onLoadFinished(Loader<List<ArchiveBean>> loader, List<ArchiveBean> data) {

        ListStatus status;

        // Non-null data replaces the list contents wholesale. An empty scan shows the empty text,
        // and a null result shows the retry button.
        if(data != null) {
            archives.clear();
            archives.addAll(data);
            adapter.notifyDataSetChanged();

            if(archives.size() == 0)
                status = ListStatus.EMPTY;
            else
                status = ListStatus.SUCCESS;
        }
        else
            status = ListStatus.FAIL;

        showStatus(status);

    }

    @Override
    public void onItemClick(View view, int position) {

        ArchiveBean bean = adapter.getItem(position);

        // The media type is chosen by ".mp4" appearing anywhere in the path, and anything else is
        // offered as an image. The content URI comes from FileProvider with the app's authority
        // and a read grant, so the viewing app reads the file without a raw file path.
        if(!actionMode) {
            Intent intent = new Intent();

            intent.setAction(Intent.ACTION_VIEW);

            File file = new File(bean.meta);

            Uri videoUri;
            String type;

            if(bean.meta.contains(".mp4")) {
                videoUri = FileProvider.getUriForFile(getActivity(), "sg.bradelio.tumbdown.provider", file);
                type = "video/*";
            }
            else {
                videoUri = FileProvider.getUriForFile(getActivity(), "sg.bradelio.tumbdown.provider", file);
                type = "image/*";
            }
            intent.setDataAndType(videoUri, type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // If no installed app can view the type, startActivity throws
            // ActivityNotFoundException.
            startActivity(intent);
        }
        else {
            // In action mode a tap only flips the check and rebinds, and nothing is opened.
            bean.isChecked = !bean.isChecked;
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onItemLongClick(View view, int position) {

        // Without a listener a long press does nothing. With one, the listener is told first, then
        // the pressed item's check flips, so an unchecked item becomes checked.
        if(listener != null) {
            listener.onActionModeItem(view, position);
            ArchiveBean bean = adapter.getItem(position);
            bean.isChecked = !bean.isChecked;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the activity does not implement ActionModeListener, the ClassCastException is caught
        // and listener stays null, which disables long press.
        try {
            listener = (ActionModeListener) getActivity();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The guard keeps one receiver per fragment instance. It is registered on each onCreate
        // and unregistered in onDestroy.
        if(receiver == null)
            receiver = new ArchiveReceiver();
        // Registered with the local broadcast manager, so only in-process local broadcasts reach
        // ArchiveReceiver. It is unregistered in onDestroy().
        IntentFilter filter = new IntentFilter(IntentFilterKeys.ACTION_ARCHIVE_ACTION_MODE);
        filter.addAction(IntentFilterKeys.ACTION_ARCHIVE_DELETE);
        filter.addAction(IntentFilterKeys.ACTION_ARCHIVE_SCROLL_UP);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);

        colorEven = getResources().getColor(R.color.color_dedede);
        colorOdd = getResources().getColor(R.color.color_fafafa);
        colorVideo = getResources().getColor(R.color.video_black);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_archive, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        emptyText = (TextView) view.findViewById(R.id.text_empty);
        refreshButton = (Button) view.findViewById(R.id.btn_refresh);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        TextView addressText = (TextView) view.findViewById(R.id.text_address);
        addressText.setText("Directory : " + downloadDir);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Each cell is a third of the screen width; for example, 1080 px gives 360 px cells and,
        // in the holder, a 120 px play icon.
        int width = (int) (display.getWidth() / 3.0f);

        archives = new ArrayList<>();

        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
        manager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        adapter = new ArchiveAdapter(getActivity(), width);
        recyclerView.setAdapter(adapter);

        // ItemTouchListener turns taps and long presses on the grid into onItemClick and
        // onItemLongClick.
        recyclerView.addOnItemTouchListener(new ItemTouchListener(getActivity(), recyclerView, this));

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Sent as a context-wide broadcast without PAGE_ADD, so RefreshReceiver resets
                // pageIndex to 0 and the loader rescans. showStatus then stops the spinner when
                // the result arrives.
                Intent intent = new Intent(IntentFilterKeys.ACTION_ARCHIVE_FRAGMENT);
                getActivity().sendBroadcast(intent);

            }
        });

        swipeRefresh.setColorSchemeResources(R.color.colorPrimaryDark, R.color.colorPrimary, R.color.colorPrimaryLight, R.color.colorPrimaryLighter );

        // Progress stays visible until onLoadFinished picks the final state.
        showStatus(ListStatus.LOADING);

        // Loader id 2. Its result arrives in the onLoadFinished(loader, data) callback.
        getLoaderManager().initLoader(LoaderKeys.LOADER_ARCHIVE_FRAGMENT, null, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the detached activity, and long presses do
        // nothing until it is attached again.
        listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate.
        if(receiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    /**
     * Handles the local broadcasts registered in onCreate, matching each action by exact string.
     */
    private class ArchiveReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null && intent.getAction().equals(IntentFilterKeys.ACTION_ARCHIVE_ACTION_MODE)) {
                setActionMode(intent.getBooleanExtra(BundleKeys.ACTION_MODE, false));
            }
            else if(intent != null && intent.getAction().equals(IntentFilterKeys.ACTION_ARCHIVE_DELETE)) {
                // Progress stays visible until the rescan started by deleteSelected's broadcast
                // delivers its result.
                showStatus(ListStatus.LOADING);
                deleteSelected();
            }
            else if(intent != null && intent.getAction().equals(IntentFilterKeys.ACTION_ARCHIVE_SCROLL_UP)) {
                if(recyclerView != null)
                    recyclerView.smoothScrollToPosition(0);
            }

        }

    }

    // Tells the loader that its content changed whenever a refresh or action mode broadcast arrives
    private static class RefreshReceiver extends BroadcastReceiver {

        /**
         * The constructor registers this receiver on the loader's context, and
         * ArchiveLoader.onReset unregisters it.
         */
        private ArchiveLoader loader;

        public RefreshReceiver(ArchiveLoader loader) {
            this.loader = loader;

            IntentFilter filter = new IntentFilter(IntentFilterKeys.ACTION_ARCHIVE_FRAGMENT);
            filter.addAction(IntentFilterKeys.ACTION_ARCHIVE_ACTION_MODE);
            loader.getContext().registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null && intent.getAction().equals(IntentFilterKeys.ACTION_ARCHIVE_FRAGMENT)) {

                // A missing PAGE_ADD counts as false, which sets pageIndex back to 0. With
                // PAGE_ADD true, pageIndex goes up by one, for example from 0 to 1.
                boolean isLoadMore =  intent.getBooleanExtra(BundleKeys.PAGE_ADD, false);
                loader.incrementPage(isLoadMore);

                if(!isLoadMore)
                    pageIndex = 0;

            }

            // Runs for both actions. If the loader is started this forces a new load; if it is
            // stopped, the flag waits for the next onStartLoading.
            loader.onContentChanged();

        }

    }

    /**
     * Scans downloadDir on a background thread and keeps the last result in cachedArchives. Being
     * a static nested class, it holds no implicit reference to the fragment.
     */
    private static class ArchiveLoader extends AsyncTaskLoader<List<ArchiveBean>> {

        private Context context;
        private Bundle args;
        private List<ArchiveBean> cachedArchives;
        private RefreshReceiver refreshReceiver;

        private ArchiveLoader(Context context, Bundle args) {
            super(context);

            // Called before the loader is started, so it only raises the content-changed flag,
            // which the first onStartLoading consumes.
            onContentChanged();

            this.args = args;
            // Every new loader starts paging again from 0.
            pageIndex = 0;
            this.context = context;
        }

        private void incrementPage(boolean isIncrement) {

            if(isIncrement)
                pageIndex++;

        }

        public void deliverArchives(List<ArchiveBean> data) {
            super.deliverResult(data);
        }

        /**
         * Routes through deliverArchives to the base deliverResult, after which the LoaderManager
         * calls onLoadFinished on the main thread.
         */
        @Override
        public void deliverResult(List<ArchiveBean> data) {
            deliverArchives(data);
        }

        @Override
        public List<ArchiveBean> loadInBackground() {
            return loadArchives();
        }

        @Override
        protected void onStartLoading() {

            // Once a result is cached, starting again delivers nothing new. Only a content-changed
            // signal, including one that came while stopped, triggers another load.
            if(!takeContentChanged() && cachedArchives != null) {
                return;
            }

            // The receiver is created on the first start that actually loads, so broadcasts are
            // heard only from then on.
            if(refreshReceiver == null) {
                refreshReceiver = new RefreshReceiver(this);
            }

            forceLoad();
        }

        @Override
        protected void onStopLoading() {
            // Cancels a running background scan when the loader is stopped, while a pending
            // content-changed flag survives.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            // getContext() is the same context the receiver registered on in its constructor, so
            // unregistering matches that registration.
            super.onReset();
            onStopLoading();

            if (refreshReceiver != null) {
                getContext().unregisterReceiver(refreshReceiver);
                refreshReceiver = null;
            }
        }

        /**
         * Builds a new list of unchecked beans, one per matched path, in scan order. A missing
         * folder yields an empty list rather than null.
         */
        public List<ArchiveBean> loadArchives() {

            List<ArchiveBean> data = new ArrayList<>();
            data.clear();

            scanDirectory(downloadDir);

            for (int i = 0; i < mediaPaths.size(); i++) {
                ArchiveBean bean = new ArchiveBean();
                bean.meta = mediaPaths.get(i);

                data.add(bean);
            }

            // Written on the background thread and read by onStartLoading to decide whether a
            // restart needs a new load.
            cachedArchives = data;

            LogDebug.e("SG", "ArchiveFragment loadingBackground()");
            return data;
        }

    }

    /**
     * Writes its results into the shared mediaPaths, replacing the previous scan.
     */
    private static void scanDirectory(String path) {

        mediaPaths.clear();

        File f = new File(path);
        File file[] = f.listFiles();

        // listFiles returns null when the path is missing or is not a directory, which leaves
        // mediaPaths empty. Subfolders are not entered.
        if(f.isDirectory() && file != null && file.length > 0)
            for (int i = 0; i < file.length; i++)
                for(int e = 0; e < extensions.length; e++)
                    if(file[i].getAbsolutePath().endsWith(extensions[e]))
                        mediaPaths.add(file[i].getAbsolutePath());

        // Reverses whatever order listFiles returned, and that order is not sorted by the
        // platform.
        Collections.reverse(mediaPaths);
    }

    /**
     * Rebinding every item shows or hides all overlays at once, and existing checks are kept.
     */
    private void setActionMode(boolean action) {

        actionMode = action;

        if(adapter != null)
            adapter.notifyDataSetChanged();

    }

    /**
     * Removes the file of every checked item, then broadcasts a refresh so the list is rebuilt
     * from what remains on disk. The in-memory list is not changed here.
     */
    private void deleteSelected() {

        for(int i = 0; i < archives.size(); i++) {
            ArchiveBean bean = archives.get(i);
            if(bean.isChecked) {

                File file = new File(bean.meta);
                file.delete();

            }
        }

        Intent intent = new Intent(IntentFilterKeys.ACTION_ARCHIVE_FRAGMENT);
        getActivity().sendBroadcast(intent);

    }

    /**
     * After each status exactly one of the grid, progress bar, empty text and retry button is
     * visible, and the swipe spinner is stopped in every case.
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

        if(swipeRefresh != null && swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(false);

    }

    /**
     * An inner class that reads the fragment's archives, actionMode and colours directly, so
     * changes to those show on the next rebind.
     */
    public class ArchiveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;
        private int itemWidth;

        public ArchiveAdapter(Context context, int width) {
            this.context = context;
            this.itemWidth = width;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return createItem(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            bindItem((ArchiveViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return archives.size();
        }

        /**
         * Every branch sets the background and both overlays because holders are recycled;
         * otherwise a cell could keep a previous item's play icon or GIF label.
         */
        public void bindItem(ArchiveViewHolder holder, int position) {

            ArchiveBean bean = archives.get(position);

            // is video ?
            if(bean.meta.contains(".mp4")) {
                holder.thumbnail.setBackgroundColor(colorVideo);
                Glide.with(context).load(bean.meta).into(holder.thumbnail);
                holder.playIcon.setVisibility(View.VISIBLE);
                holder.gifLabel.setVisibility(View.GONE);
            }
            // is gif ?
            else if(bean.meta.contains(".gif")) {

                holder.playIcon.setVisibility(View.GONE);
                holder.gifLabel.setVisibility(View.VISIBLE);
                // Position parity alternates the background. In a 3-column grid, row 0 reads even,
                // odd, even and row 1 reads odd, even, odd, giving a checkerboard.
                holder.thumbnail.setBackgroundColor(position % 2 == 0 ? colorEven : colorOdd);
                Glide.with(context).load(bean.meta).into(holder.thumbnail);
            }
            // is image ?
            else {
                holder.thumbnail.setBackgroundColor(position % 2 == 0 ? colorEven : colorOdd);
                Glide.with(context).load(Uri.fromFile(new File(bean.meta))).into(holder.thumbnail);
                holder.playIcon.setVisibility(View.GONE);
                holder.gifLabel.setVisibility(View.GONE);
            }

            if(actionMode)
                holder.actionLayer.setVisibility(View.VISIBLE);
            else
                holder.actionLayer.setVisibility(View.GONE);

            holder.checkBox.setChecked(bean.isChecked);

        }

        public ArchiveViewHolder createItem(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(context).inflate(R.layout.item_archive, parent, false);

            return new ArchiveViewHolder(view, itemWidth);
        }

        public ArchiveBean getItem(int position) {
            return archives.get(position);
        }

        public class ArchiveViewHolder extends RecyclerView.ViewHolder {
            private ImageView thumbnail;
            private ImageView playIcon;
            private CheckBox checkBox;
            private RelativeLayout actionLayer;
            private TextView gifLabel;

            /**
             * Sizes are fixed here from the width passed in: the thumbnail and overlay are squares
             * of itemWidth, and the play icon is a square a third of that.
             */
            public ArchiveViewHolder(View itemView, int itemWidth) {
                super(itemView);

                thumbnail = (ImageView) itemView.findViewById(R.id.image_archive);
                playIcon = (ImageView) itemView.findViewById(R.id.image_play);
                actionLayer = (RelativeLayout) itemView.findViewById(R.id.relative_actionmode);
                gifLabel = (TextView) itemView.findViewById(R.id.text_gif);

                int playWidth = (int) (itemWidth / 3.0f);

                // A new LayoutParams carries only the size and replaces the thumbnail's params
                // from the layout file.
                thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemWidth));

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) actionLayer.getLayoutParams();
                layoutParams.width = itemWidth;
                layoutParams.height = itemWidth;

                actionLayer.setLayoutParams(layoutParams);

                RelativeLayout.LayoutParams playLayoutParam = (RelativeLayout.LayoutParams) playIcon.getLayoutParams();
                playLayoutParam.width = playWidth;
                playLayoutParam.height = playWidth;

                playIcon.setLayoutParams(playLayoutParam);

                checkBox = (CheckBox) itemView.findViewById(R.id.check_delete);
            }
        }
    }
}
