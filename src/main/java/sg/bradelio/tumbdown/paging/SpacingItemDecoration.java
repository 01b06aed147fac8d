package sg.bradelio.tumbdown.paging;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.h {

    private int bottomSpace = 0;

    public SpacingItemDecoration(int bottomSpace) {
        this.bottomSpace = bottomSpace;
    }

    @Override
    public void a(Rect outRect, View view, RecyclerView parent,
                  RecyclerView.u state) {

        // Only the bottom offset is set, so every item, including the last, gets the same gap.
        outRect.bottom = bottomSpace;
    }
}
