package sg.bradelio.tumbdown.network;

/**
 * One part of a text post: a linked blog id with its thumbnail, and the quoted text.
 */
public class TextBean {
    /**
     * Nothing here checks or fills the fields; each stays null until set.
     */
    public String id;
    public String thumbUrl;
    public String text;
}
