/*
 * Gives each list screen a distinct loader id from one to six, so loaders in one manager never
 * clash.
 */
package sg.bradelio.tumbdown.utils;

public class LoaderKeys {

    public static final int LOADER_SHARED_LIST_FRAGMENT = 1;
    public static final int LOADER_ARCHIVE_FRAGMENT = 2;
    public static final int LOADER_MY_FRAGMENT = 3;
    public static final int LOADER_SEARCH_FRAGMENT = 4;
    public static final int LOADER_LIKE_FRAGMENT = 5;
    public static final int LOADER_FOLLOWING_FRAGMENT = 6;
}
