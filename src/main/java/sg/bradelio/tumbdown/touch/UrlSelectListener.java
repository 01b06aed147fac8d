package sg.bradelio.tumbdown.touch;

/**
 * Defines a Listener to be used for returning for selection of Url
 */
public interface UrlSelectListener {
    /**
     * url is passed exactly as selected.
     */
    void onSelected(String url);
}
