/*
 * Hosts the following screen. onCreate inflates the layout, sets up the toolbar with an up arrow,
 * loads a banner ad and logs a following-screen analytics event. On a fresh start it also adds
 * FollowingFragment into the fragment container. onOptionsItemSelected routes the up arrow to the
 * back action.
 */
package sg.bradelio.tumbdown;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import sg.bradelio.tumbdown.dashboard.FollowingFragment;
import sg.bradelio.tumbdown.utils.FireKey;

public class FollowingActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private AdView adView;

    private FirebaseAnalytics analytics;

    /**
     * Must run after setContentView, because it looks up the toolbar in the inflated layout.
     * getSupportActionBar then returns the bar set on the line before, which is why ab is used
     * without a null check.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.following);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Shows the banner view and starts one ad request for it, built with a test device entry.
     */
    private void setupAds() {
        adView = (AdView) findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("TEST_DEVICE_ID")
                .build();
        adView.loadAd(adRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_following);

        setupToolbar();

        setupAds();

        // The event is logged on every onCreate, recreations included, with an empty parameter
        // bundle.
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        analytics.logEvent(FireKey.FOLLOWING, params);

        // The fragment is added on the first onCreate only, since a recreated activity gets the
        // old one back, and committed with the transition set just below.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, new FollowingFragment());
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home item is answered with onBackPressed, which closes this screen the way back
        // does. The call still falls through to the superclass, and that result is what gets
        // returned.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
