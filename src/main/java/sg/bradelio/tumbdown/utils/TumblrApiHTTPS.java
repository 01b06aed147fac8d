/*
 * Supplies scribejava with Tumblr's three OAuth 1.0a URLs through a lazily created singleton.
 */
package sg.bradelio.tumbdown.utils;

import com.github.scribejava.core.builder.api.DefaultApi10a;
import com.github.scribejava.core.model.OAuth1RequestToken;

/**
 * Tumblr's OAuth 1.0a endpoints, all over HTTPS.
 */
public class TumblrApiHTTPS extends DefaultApi10a {

    private static final String AUTHORIZE_URL = "https://www.tumblr.com/oauth/authorize?oauth_token=%s";
    private static final String REQUEST_TOKEN_RESOURCE = "https://www.tumblr.com/oauth/request_token";
    private static final String ACCESS_TOKEN_RESOURCE = "https://www.tumblr.com/oauth/access_token";

    protected TumblrApiHTTPS() {
    }

    /**
     * The holder class loads on the first call to instance(), so INSTANCE is created once, on
     * demand, with thread safety from class initialization.
     */
    private static class InstanceHolder {
        private static final TumblrApiHTTPS INSTANCE = new TumblrApiHTTPS();
    }

    public static TumblrApiHTTPS instance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public String getRequestTokenEndpoint() {
        return REQUEST_TOKEN_RESOURCE;
    }

    @Override
    public String getAccessTokenEndpoint() {
        return ACCESS_TOKEN_RESOURCE;
    }

    @Override
    public String getAuthorizationUrl(OAuth1RequestToken requestToken) {
        // The request token fills the %s, giving the authorize page URL for that token.
        return String.format(AUTHORIZE_URL, requestToken.getToken());
    }
}
