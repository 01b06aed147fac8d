/*
 * Defines action strings for intent filters: one matches the platform download-complete broadcast,
 * and the rest are app-specific actions for list screens, login switching and scroll-to-top
 * requests.
 */
package sg.bradelio.tumbdown.utils;

public class IntentFilterKeys {

    /**
     * This value equals the broadcast string that DownloadManager sends when a download finishes,
     * so a receiver filtering on it hears system download events.
     */
    public static final String ACTION_DOWNLOAD = "android.intent.action.DOWNLOAD_COMPLETE";
    public static final String ACTION_MY_FRAGMENT = "ACTION_MY_FRAGMENT";
    public static final String ACTION_LIKE_FRAGMENT = "ACTION_LIKE_FRAGMENT";
    public static final String ACTION_ARCHIVE_FRAGMENT = "ACTION_ARCHIVE_FRAGMENT";
    public static final String ACTION_ARCHIVE_DELETE = "ACTION_ARCHIVE_DELETE";
    public static final String ACTION_ARCHIVE_ACTION_MODE = "ACTION_ARCHIVE_ACTION_MODE";

    public static final String ACTION_SHARED_LIST_FRAGMENT = "ACTION_SHARED_LIST_FRAGMENT";
    public static final String ACTION_SEARCH_FRAGMENT = "ACTION_SEARCH_FRAGMENT";
    public static final String ACTION_FOLLOWING_FRAGMENT = "ACTION_FOLLOWING_FRAGMENT";
    public static final String ACTION_SEARCH_VIEW_FRAGMENT = "ACTION_SEARCH_VIEW_FRAGMENT";
    public static final String ACTION_LOGIN_REPLACE = "ACTION_LOGIN_REPLACE";
    public static final String ACTION_TO_LOGIN_REPLACE = "ACTION_TO_LOGIN_REPLACE";

    /**
     * There is one scroll-up action per list screen, each with a distinct string, so a broadcast
     * reaches only the screen whose filter names it.
     */
    public static final String ACTION_SEARCH_SCROLL_UP = "ACTION_SEARCH_SCROLL_UP";
    public static final String ACTION_SHARED_SCROLL_UP = "ACTION_SHARED_SCROLL_UP";
    public static final String ACTION_MY_SCROLL_UP = "ACTION_MY_SCROLL_UP";
    public static final String ACTION_ARCHIVE_SCROLL_UP = "ACTION_ARCHIVE_SCROLL_UP";
    public static final String ACTION_LIKE_SCROLL_UP = "ACTION_LIKE_SCROLL_UP";

}
