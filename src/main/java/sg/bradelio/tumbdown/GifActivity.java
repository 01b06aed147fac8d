package sg.bradelio.tumbdown;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.c_2;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import d.a.a.a.d_2;

public class GifActivity extends c_2 {

    private ImageView imageView;

    private d_2 attacher;

    private AdView adView;

    private FirebaseAnalytics analytics;

    private void setupAds() {
        adView = (AdView) findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);
        com.google.android.gms.ads.c_2 adRequest = new com.google.android.gms.ads.c_2.a_2()
                .b("TEST_DEVICE_ID")
                .a();
        adView.a(adRequest);
    }

    private void setupAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        analytics.logEvent("GifActivity", params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif);

        imageView = (ImageView) findViewById(R.id.image_viewer);

        // The image source is the intent's data URI.
        Uri uri = getIntent().getData();
        com.a.a.c_2.a(this).a(uri).a(imageView);
        // The attacher wraps the same ImageView the image is loaded into; keeping it in a field
        // keeps it referenced for the activity's life.
        attacher = new d_2(imageView);

        // Ads and analytics start after the image request has been issued.
        setupAds();

        setupAnalytics();
    }

}
