/*
 * Plays a video from the URL passed as an intent extra, in a VideoView with standard media
 * controls. A progress bar stays visible until the player is prepared; then it is hidden and
 * playback starts on its own. A banner ad is loaded and a screen-view analytics event is logged at
 * the end of onCreate.
 */
package sg.bradelio.tumbdown;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import sg.bradelio.tumbdown.utils.BundleKeys;
import sg.bradelio.tumbdown.utils.FireKey;

public class VideoActivity extends AppCompatActivity {

    private VideoView videoView;

    private ProgressBar progressBar;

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
        analytics.logEvent(FireKey.VIDEO_ACTIVITY, params);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        // The URL is read from the intent extra; if the extra is missing this is null, and
        // Uri.parse on null throws inside the try below.
        String videoUrl = getIntent().getStringExtra(BundleKeys.VIDEO_URL);

        videoView = (VideoView)findViewById(R.id.video_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        progressBar.setVisibility(View.VISIBLE);

        // Any exception while building the controller or setting the URI is printed and ignored.
        // The rest of onCreate still runs, including the listener, the ads and analytics.
        try {
            MediaController mediaController = new MediaController(this);

            // Anchoring the controller to the video view places its control bar over the video.
            mediaController.setAnchorView(videoView);

            Uri outputVideoUri = Uri.parse(videoUrl);

            videoView.setMediaController(mediaController);
            videoView.setVideoURI(outputVideoUri);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        videoView.requestFocus();
        // Playback starts only once the stream is prepared. Hiding the progress bar at that moment
        // means it covers the buffering time.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        progressBar.setVisibility(View.GONE);
                        videoView.start();
                    }
                });

        setupAds();
        setupAnalytics();
    }

}
