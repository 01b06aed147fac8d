/*
 * Shows one item passed in the launching intent as a VineBean. Its HTML fragment is wrapped in a
 * margin-free page and rendered in a JavaScript-enabled WebView, and an ad banner and an analytics
 * event are then set up. The WebView is destroyed in onDestroy so its resources are released with
 * the activity.
 */
package sg.bradelio.tumbdown;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import sg.bradelio.tumbdown.network.VineBean;
import sg.bradelio.tumbdown.utils.BundleKeys;

public class VineActivity extends AppCompatActivity {

    private WebView webView;

    private AdView adView;

    private FirebaseAnalytics mFirebaseAnalytics;

    private void setupAdView(){

        adView = (AdView) findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);

        // Requests coming from the listed test device receive test ads, and other devices get
        // ordinary requests.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("lge-nexus_5-02e3abcf08d8c7a5")
                .build();
        adView.loadAd(adRequest);

    }

    private void setupAnalytics(){

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();
        // Logs an event named after this screen with no parameters, once per onCreate, so each
        // recreation of the activity is logged again.
        mFirebaseAnalytics.logEvent("VineActivity", bundle);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vine);

        // The launching intent must carry a VineBean under BundleKeys.VINE, because bean.html and
        // bean.provider_url are read below without a null check.
        VineBean bean = (VineBean) getIntent().getSerializableExtra(BundleKeys.VINE);

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // Zero margin and padding on the body let the embedded HTML fill the WebView edge to edge.
        String html =  "<!DOCTYPE HTML>" +
                " <html>" +
                " <head>" +
                "</head>" +
                " <body style=\"margin:0 0 0 0; padding:0 0 0 0;\">" +
                bean.html +
                "</body>" +
                " </html> ";

        // Using provider_url as the base URL makes relative links and scripts inside the fragment
        // resolve against that address.
        webView.loadDataWithBaseURL(bean.provider_url, html, "text/html", "UTF-8", null);

        setupAdView();
        setupAnalytics();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // webView stays null only if onCreate stopped before findViewById ran.
        if(webView != null) {
            webView.destroy();
        }
    }
}
