/*
 * Signs the user in to Tumblr with OAuth 1.0a inside a WebView. AuthUrlTask builds the OAuth
 * service in the background, fetches a request token and loads the authorization page. When the
 * page redirects to the localhost callback, handleCallback takes the verifier and AccessTokenTask
 * exchanges it for an access token pair, stores the pair in SGPreference and finishes. The service
 * and request token are kept in fields so the second task can reuse them, which means AuthUrlTask
 * must finish before AccessTokenTask runs. onDestroy wipes WebView data and all cookies.
 */
package sg.bradelio.tumbdown;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.exceptions.OAuthException;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.model.SignatureType;
import com.github.scribejava.core.oauth.OAuth10aService;

import java.io.IOException;

import sg.bradelio.tumbdown.utils.LogDebug;
import sg.bradelio.tumbdown.utils.SGPreference;
import sg.bradelio.tumbdown.utils.TumblrApiHTTPS;
import sg.bradelio.tumbdown.utils.Utils;

/**
 * Login activity for Tumblr
 */
public class LoginActivity extends AppCompatActivity {

    private WebView webView;

    private ProgressBar progressBar;

    private OAuth10aService oauthService;

    private OAuth1RequestToken requestToken;

    private String accessToken;

    private String accessTokenSecret;

    /**
     * A callback with no oauth_verifier parameter closes the activity with no result set.
     */
    private void handleCallback(String url) {
        Uri uri = Uri.parse(url);
        String verifier = uri.getQueryParameter("oauth_verifier");

        if (TextUtils.isEmpty(verifier)) {
            finish();
            return;
        }

        new AccessTokenTask().execute(verifier);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.login);
            ab.setHomeAsUpIndicator(R.drawable.ic_menu_back);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.webview_progress);

        webView.getSettings().setJavaScriptEnabled(true);
        // Form data is not saved, so text typed into the login page is not kept by the WebView.
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogDebug.e("My Webview", url);
                // Any URL containing localhost counts as the OAuth callback, matching the callback
                // set in fetchAuthUrl. Such a URL is intercepted rather than loaded, and the
                // WebView is hidden while the token exchange runs.
                if (url.contains("localhost")) {
                    handleCallback(url);
                    webView.setVisibility(View.GONE);
                    return true;
                }
                return false;
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }

        });

        // The network calls run on a background thread, and the page is loaded in onPostExecute on
        // the main thread.
        new AuthUrlTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing history, cache, form data, find matches and SSL choices, and then removing
        // every cookie, leaves no session behind for the next login.
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.clearFormData();
            webView.clearMatches();
            webView.clearSslPreferences();
        }

        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class AuthUrlTask extends AsyncTask<Void, Void, String> {

        /**
         * Builds the service with the app's consumer key and secret, the localhost callback and
         * header signatures. On an I/O or OAuth error the trace is printed and null is returned,
         * which loadAuthPage treats as failure.
         */
        protected String fetchAuthUrl(Void... params) {
            oauthService = new ServiceBuilder().apiKey(Utils.getConsumerKey())
                    .apiSecret(Utils.getConsumerSecretKey())
                    .callback("http://localhost:8080/")
                    .signatureType(SignatureType.Header)
                    .build(TumblrApiHTTPS.instance());
            String authUrl = null;
            try {
                // requestToken is kept in a field because fetchAccessToken needs this same token
                // to exchange the verifier.
                requestToken = oauthService.getRequestToken();
                authUrl = oauthService.getAuthorizationUrl(requestToken);
                LogDebug.e("SGEE", "authUrl : " + authUrl);
            } catch (IOException | OAuthException e) {
                e.printStackTrace();
            }
            return authUrl;
        }

        protected void loadAuthPage(String url) {
            // Without an authorization page the activity closes without a result, as when the
            // user does not authorize.
            if (TextUtils.isEmpty(url)) {
                finish();
                return;
            }
            webView.loadUrl(url);
        }

        @Override
        protected String doInBackground(Void... voids) {
            return fetchAuthUrl(voids);
        }

        @Override
        protected void onPostExecute(String result) {
            loadAuthPage(result);
        }

    }

    class AccessTokenTask extends AsyncTask<String, Void, String[]> {

        /**
         * params[0] is the verifier passed from handleCallback. On success the token and secret
         * are set in the activity's fields and saved as client key and client secret key. On an
         * error, null is returned.
         */
        protected String[] fetchAccessToken(String... params) {
            try {
                OAuth1AccessToken accessToken = oauthService.getAccessToken(requestToken, params[0]);
                LoginActivity.this.accessToken = accessToken.getToken();
                LoginActivity.this.accessTokenSecret = accessToken.getTokenSecret();

                SGPreference preference = new SGPreference(LoginActivity.this);
                preference.setClientKey(LoginActivity.this.accessToken);
                preference.setClientSecretKey(LoginActivity.this.accessTokenSecret);
                return new String[]{LoginActivity.this.accessToken, LoginActivity.this.accessTokenSecret};
            } catch (IOException | OAuthException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void finishLogin(String[] result) {
            // Only a stored token pair ends with RESULT_OK; a failed exchange leaves RESULT_CANCELED.
            if (result != null)
                LoginActivity.this.setResult(Activity.RESULT_OK);
            LoginActivity.this.finish();
        }

        @Override
        protected String[] doInBackground(String... params) {
            return fetchAccessToken(params);
        }

        @Override
        protected void onPostExecute(String[] result) {
            finishLogin(result);
        }

    }

}
