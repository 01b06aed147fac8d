/*
 * Turns touches on a RecyclerView into item click and long-click callbacks using a
 * GestureDetector. A single tap is reported from the intercept path, with the adapter position of
 * the child under the finger. A long press is reported from inside the detector's callback, with
 * the child's layout position. Both paths do nothing when no child is under the finger or no
 * listener is set.
 */
package sg.bradelio.tumbdown.touch;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Implementation of the RecyclerView.OnItemTouchListener
 * Defines Listener for clicking on a specific item from the list
 */

public class ItemTouchListener implements RecyclerView.OnItemTouchListener {
    GestureDetector gestureDetector;
    private ItemClickListener listener;

    public ItemTouchListener(Context context, final RecyclerView recyclerView,
                             ItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        // Returning true makes onTouchEvent report true when the finger lifts
                        // after a tap, and that is what triggers onItemClick.
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                        if (child != null && ItemTouchListener.this.listener != null) {
                            // Uses the layout position, while the click path uses the adapter
                            // position; the two can differ while adapter changes are still
                            // pending.
                            ItemTouchListener.this.listener.onItemLongClick(child,
                                    recyclerView.getChildLayoutPosition(child));
                        }
                    }
                });
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // Because of the short-circuit order, the detector only sees events that start over a
        // child while a listener is set.
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, view.getChildAdapterPosition(child));
            // Returning true takes the tap away from the child views, so the click is handled only
            // by this listener.
            return true;
        }

        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
