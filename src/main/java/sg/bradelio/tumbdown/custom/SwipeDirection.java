package sg.bradelio.tumbdown.custom;

/**
 * The direction you want to allow swipe.
 * For example if you want to allow only right swipe
 * then you should select right
 */
public enum SwipeDirection {
    /**
     * all and none skip the direction check entirely.
     */
    all, left, right, none;
}
