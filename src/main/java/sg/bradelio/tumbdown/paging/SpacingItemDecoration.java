/*
 * Adds the same bottom gap under every item.
 */
package sg.bradelio.tumbdown.paging;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int bottomSpace = 0;

    public SpacingItemDecoration(int bottomSpace) {
        this.bottomSpace = bottomSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                  RecyclerView.State state) {

        // Only the bottom is set, so the last item gets the gap too, and the other sides stay at
        // whatever the Rect already holds.
        outRect.bottom = bottomSpace;
    }
}
