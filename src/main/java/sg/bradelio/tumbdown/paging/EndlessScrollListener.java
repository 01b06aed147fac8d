/*
 * Asks for the next page when a LinearLayoutManager list is scrolled near its end. Each scroll
 * reads the visible and total counts. A load counts as done once the total grows past the previous
 * total. While not loading, being within five items of the end calls onLoadMore with the next page
 * number and marks a load as running. Call reset when the list starts over.
 */
package sg.bradelio.tumbdown.paging;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {


    public static String TAG = "a";
    int firstVisibleItem, visibleItemCount, totalItemCount;
    /**
     * The item count when the last load finished; the loading state ends only once the count grows
     * past this.
     */
    private int previousTotal = 0;

    private boolean loading = true;

    private int visibleThreshold = 5;

    /**
     * Starts at 1, so the first onLoadMore call receives page 2.
     */
    private int currentPage = 1;
    private LinearLayoutManager mLinearLayoutManager;

    public EndlessScrollListener(LinearLayoutManager linearLayoutManager) {
        this.mLinearLayoutManager = linearLayoutManager;
    }

    /**
     * Needed when the list is cleared or refilled. Without it, a new list no longer than
     * previousTotal would never end the loading state.
     */
    public void reset() {
        previousTotal = 0;
        currentPage = 1;
        loading = true;
    }

    public abstract void onLoadMore(int page);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        visibleItemCount = recyclerView.getChildCount();
        totalItemCount = mLinearLayoutManager.getItemCount();
        firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

        // A load that adds no items leaves loading true, so no further page is asked for until
        // reset.
        if (loading) {
            if (totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
            }
        }

        // Example: 20 items, 6 visible, first visible at 10 gives 20 - 6 = 14, which is at most 10
        // + 5, so the next page is requested.
        if (!loading && (totalItemCount - visibleItemCount)
                <= (firstVisibleItem + visibleThreshold)) {
            // End has been reached

            currentPage++;

            onLoadMore(currentPage);

            // Set after the callback, so a second page is not requested on the next scroll before
            // the item count grows.
            loading = true;
        }
    }
}
