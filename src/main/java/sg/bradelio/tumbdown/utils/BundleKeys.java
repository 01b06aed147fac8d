/*
 * Holds shared key strings for bundle extras, so the code that writes a value and the code that
 * reads it use one spelling.
 */
package sg.bradelio.tumbdown.utils;

public class BundleKeys {

    public static final String FROM_EVENT = "FROM_EVENT";
    public static final String VIEW_ID = "VIEW_ID";

    /**
     * TOKEN and SESSION carry the same text as the matching preference keys in SGPreference, but
     * bundles and preferences are separate stores, so a value in one is not seen in the other.
     */
    public static final String TOKEN = "TOKEN";
    public static final String SESSION = "SESSION";

    public static final String JOIN_EMAIL = "JOIN_EMAIL";
    public static final String JOIN_PW = "JOIN_PW";
    public static final String USER_KEY = "USER_KEY";
    public static final String NAME = "NAME";
    public static final String NICKNAME = "NICKNAME";
    public static final String PAGE_ADD = "PAGE_ADD";

    public static final String URI = "URI";
    public static final String QUERY = "QUERY";
    public static final String DIFF = "DIFF";
    public static final String COUNT = "COUNT";
    public static final String NO_WALK = "NO_WALK";

    public static final String CONTENT = "CONTENT";
    public static final String VIDEO_URL = "VIDEO_URL";
    public static final String DIALOG_TITLE = "DIALOG_TITLE";
    public static final String DIALOG_MESSAGE = "DIALOG_MESSAGE";
    public static final String DIALOG_POSITIVE = "DIALOG_POSITIVE";
    public static final String DIALOG_NEGATIVE = "DIALOG_NEGATIVE";

    public static final String ACTION_MODE = "ACTION_MODE";
    public static final String EVENT_KEY = "EVENT_KEY";
    public static final String SELLER_ITEM = "SELLER_ITEM";
    public static final String PRICE = "PRICE";
    /**
     * Unlike the other keys, this value differs from its constant's name: it is "PHOTOS". Anything
     * that reads or writes this extra must use the constant, not the literal "POST".
     */
    public static final String POST = "PHOTOS";
    public static final String PROFILE = "PROFILE";
    public static final String MY_POINT = "MY_POINT";
    public static final String VINE = "VINE";
    public static final String RESERVATION_KEY = "RESERVATION_KEY";
    public static final String NOTICE_KEY = "NOTICE_KEY";
    public static final String PRODUCT_KEY = "PRODUCT_KEY";
    public static final String POSITION = "POSITION";
    /**
     * Latitude and longitude travel under two separate keys, so a position is split across two
     * extras.
     */
    public static final String MAP_LATITUDE = "MAP_LATITUDE";
    public static final String MAP_LONGITUDE = "MAP_LONGITUDE";
    public static final String ACCIDENT_NUMBER = "ACCIDENT_NUMBER";
}
