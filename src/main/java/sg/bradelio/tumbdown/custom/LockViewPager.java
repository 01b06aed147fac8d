/*
 * A ViewPager that lets swipes through only in an allowed direction. Both the intercept path and
 * the touch path ask isSwipeAllowed first and return false when it refuses, so the pager never
 * sees that event. Both paths share the start X recorded on finger-down.
 */
package sg.bradelio.tumbdown.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LockViewPager extends ViewPager {

    /**
     * Defaults to all, so the pager behaves like a plain ViewPager until setAllowedSwipeDirection
     * is called.
     */
    private SwipeDirection swipeDirection = SwipeDirection.all;

    /**
     * Written only on ACTION_DOWN under left or right, then read by every later MOVE of the same
     * gesture.
     */
    private float startX;

    public LockViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    private boolean isSwipeAllowed(MotionEvent event) {
        if (swipeDirection == SwipeDirection.all) return true;

        if (swipeDirection == SwipeDirection.none)//disable any swipe
            return false;

        // Under all or none the method has already returned, so startX is updated only for the two
        // one-way modes.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            try {
                // Positive means the finger moved right. Example: down at 100, move to 140 gives
                // 40, which is refused under right; moving to 60 gives -40, which is refused under
                // left.
                float diffX = event.getX() - startX;
                //disable left swipe
                if (diffX > 0 && swipeDirection == SwipeDirection.right)
                    return false;
                    //disable right swipe
                else if (diffX < 0
                        && swipeDirection == SwipeDirection.left)
                    return false;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // UP, CANCEL and any move the mode allows fall through to here and reach the pager.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.isSwipeAllowed(event)) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.isSwipeAllowed(event)) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    /**
     * Takes effect on the next touch event; a gesture already under way keeps its recorded startX.
     */
    public void setAllowedSwipeDirection(SwipeDirection direction) {
        this.swipeDirection = direction;
    }
}
