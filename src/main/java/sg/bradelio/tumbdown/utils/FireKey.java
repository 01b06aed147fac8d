/*
 * Collects fixed string constants for download events, the screens they come from and the kinds of
 * content involved.
 */
package sg.bradelio.tumbdown.utils;

public class FireKey {
    // TUMBLR - ACTIVITY
    public static final String DOWNLOAD = "Download";
    public static final String DOWN_VIMEO = "Vimeo";
    public static final String DOWN_TUMBLR = "Tumblr";
    public static final String DOWN_INSTA = "Instagram";
    public static final String DOWN_YOUTUBE = "Youtube";
    public static final String DOWN_VINE = "Vine";
    public static final String IMAGE_ACTIVITY = "ImageActivity";
    public static final String VIDEO_ACTIVITY = "VideoActivity";
    public static final String GIF_ACTIVITY = "GifActivity";
    /**
     * FROM, DATA and DATA_TYPE have lowercase values that differ from their names ("origin",
     * "value", "content_type"), so their values must be used as given and cannot be derived from
     * the constant names.
     */
    public static final String FROM = "origin";
    // TUMBLR - FROM
    public static final String FROM_SEARCH = "Search";
    public static final String FROM_MYLIST = "MyList";
    public static final String FROM_MYLIKES = "MyLikes";
    public static final String FROM_SHARED = "Shared";
    /**
     * FOLLOWING lacks the FROM_ prefix but sits in the origin group and uses the same capitalised
     * value style.
     */
    public static final String FOLLOWING = "Following";
    // TUMBLR - DATA
    public static final String PLAY = "Play";
    public static final String PHOTO = "Photo";
    public static final String DATA = "value";
    public static final String DATA_TYPE = "content_type";
    public static final String VIDEO = "Video";
    public static final String GIF = "GIF";

}
