package sg.bradelio.tumbdown.network;

/**
 * Defines a list of apis
 */
public class Domain {

    /**
     * Defines the server address to be used for requests
     */
    public static final String DOMAIN = "http://api-server.example/nail/v1/";

    /**
     * Path segments are appended to DOMAIN, which already ends in a slash.
     */
    public static final String DEVICE = "device";

    public static final String NAILS = "nails";

    public static final String CATEGORIES = "categories";

}
