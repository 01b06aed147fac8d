/*
 * Shows one image from the launching intent's data URI. Glide loads the image into the view, and a
 * PhotoViewAttacher adds pinch-zoom and panning to that same view. After that a banner ad is
 * loaded and a screen-view analytics event is logged.
 */
package sg.bradelio.tumbdown;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import sg.bradelio.tumbdown.utils.FireKey;

import uk.co.senab.photoview.PhotoViewAttacher;

public class GifActivity extends AppCompatActivity {

    private ImageView imageView;

    private PhotoViewAttacher attacher;

    private AdView adView;

    private FirebaseAnalytics analytics;

    private void setupAds() {
        adView = (AdView) findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("TEST_DEVICE_ID")
                .build();
        adView.loadAd(adRequest);
    }

    private void setupAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        analytics.logEvent(FireKey.GIF_ACTIVITY, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif);

        imageView = (ImageView) findViewById(R.id.image_viewer);

        // The URI is taken from the intent's data as is and handed to Glide without a null check.
        Uri uri = getIntent().getData();
        Glide.with(this).load(uri).into(imageView);
        // The attacher wraps the same view that Glide fills, so zoom gestures act on the loaded
        // image.
        attacher = new PhotoViewAttacher(imageView);

        setupAds();

        setupAnalytics();
    }

}
