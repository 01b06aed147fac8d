/*
 * Tests signing in and out against the stub server. Sign-in is driven by hand: once a button or
 * dialog starts LoginActivity for a result, logIn builds that activity, fetches its authorization
 * page without following redirects, passes the redirect's callback to the WebView's client, and
 * returns the result code to MainActivity. The tests then check which child fragment each tab
 * shows and what SGPreference holds. LoginFragment should appear when signed out, and
 * DashboardFragment or LikeFragment when signed in. Each test uses one activity, built in setUp
 * and torn down in tearDown.
 */
package sg.bradelio.tumbdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import sg.bradelio.tumbdown.custom.LockViewPager;
import sg.bradelio.tumbdown.dashboard.AccountFragment;
import sg.bradelio.tumbdown.dashboard.DashboardFragment;
import sg.bradelio.tumbdown.dashboard.LikeFragment;
import sg.bradelio.tumbdown.dashboard.LoginFragment;
import sg.bradelio.tumbdown.dashboard.MyRootFragment;
import sg.bradelio.tumbdown.stub.StubServer;
import sg.bradelio.tumbdown.utils.SGPreference;
import sg.bradelio.tumbdown.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.startStub();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        // Runs the rest of the lifecycle so each test's activity is finished before the next test
        // builds its own.
        controller.pause().stop().destroy();
    }

    @Test
    public void signInShowsDashboardAndLikesThenSignOutShowsLogin() throws Exception {
        assertEquals(LoginFragment.class, shown(AccountFragment.class).getClass());
        assertEquals(LoginFragment.class, shown(MyRootFragment.class).getClass());
        ((LockViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        shown(AccountFragment.class).getView().findViewById(R.id.btn_login).performClick();
        // A null verifier keeps the one the server put in the callback, so sign-in succeeds.
        assertEquals(Activity.RESULT_OK, logIn(null));
        assertTrue(Utils.isLoggedIn(main));
        assertEquals(DashboardFragment.class, shown(AccountFragment.class).getClass());
        assertEquals(LikeFragment.class, shown(MyRootFragment.class).getClass());
        RecyclerView posts = shown(AccountFragment.class).getView().findViewById(R.id.recycler_view);
        // Posts appearing in the dashboard list shows the sign-in is usable for requests, not just
        // stored.
        TestSupport.waitUntil(() -> posts.getAdapter().getItemCount() > 0);

        shadowOf(main).clickMenuItem(R.id.menu_logout);
        answerYes(R.string.wanna_logout);
        SGPreference pref = new SGPreference(main);
        // Joining both keys checks them in one assertion, since only two empty strings join to an
        // empty string.
        assertEquals("", pref.getClientKey() + pref.getClientSecretKey());
        assertEquals(LoginFragment.class, shown(AccountFragment.class).getClass());
        assertEquals(LoginFragment.class, shown(MyRootFragment.class).getClass());
    }

    @Test
    public void failedSignInCancelsAndStoresNothing() throws Exception {
        // The user did not authorize, the server refuses the verifier, the network is gone.
        String[] verifiers = {"", "refused", null};
        // Modes pair with verifiers by index. With NO_ANSWER the page never loads, so
        // LoginActivity finishes on its own and logIn skips the browser steps.
        StubServer.Mode[] modes = {StubServer.Mode.SERVE, StubServer.Mode.SERVE, StubServer.Mode.NO_ANSWER};
        for (int i = 0; i < verifiers.length; i++) {
            String verifier = verifiers[i];
            TestSupport.during(modes[i], () -> {
                shown(MyRootFragment.class).getView().findViewById(R.id.btn_login).performClick();
                assertEquals(Activity.RESULT_CANCELED, logIn(verifier));
            });
            // This is checked after every attempt, so a key left behind by any single failure is
            // caught.
            assertEquals("", new SGPreference(main).getClientKey());
        }
        assertEquals(LoginFragment.class, shown(AccountFragment.class).getClass());
        assertEquals(LoginFragment.class, shown(MyRootFragment.class).getClass());
    }

    @Test
    public void followingFromSearchWhileSignedOutAsksToSignIn() throws Exception {
        ((LockViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(4);
        // With the search tab current and no one signed in, the following item asks to sign in
        // first. Answering yes starts LoginActivity.
        shadowOf(main).clickMenuItem(R.id.menu_following);
        answerYes(R.string.alert_need_login);
        assertEquals(Activity.RESULT_OK, logIn(null));
        assertEquals(DashboardFragment.class, shown(AccountFragment.class).getClass());
        assertEquals(LikeFragment.class, shown(MyRootFragment.class).getClass());
    }

    /** The fragment shown inside the tab fragment of the given class. */
    private Fragment shown(Class<? extends Fragment> tab) {
        // Idling first lets pending fragment transactions commit, so the lookup sees the fragment
        // that replaced the previous one.
        shadowOf(main.getMainLooper()).idle();
        return TestSupport.tab(main, tab).getChildFragmentManager().findFragmentById(R.id.fragment_my_root);
    }

    private void answerYes(int message) {
        // The cast requires the latest dialog to be an AlertDialog, whose message and buttons are
        // read next.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the button's posted work before the caller checks the result.
        shadowOf(main.getMainLooper()).idle();
    }

    /**
     * Runs the LoginActivity that was started for a result: the test plays the browser by
     * following the authorization page's redirect and handing the callback to the WebViewClient
     * (with the given oauth_verifier in place of the server's unless null, none when empty), when
     * the page loads at all. Hands the result back to MainActivity and returns its code.
     */
    private int logIn(String verifier) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        // The support library packs the requesting fragment's index into the upper 16 bits, so
        // only the lower 16 carry the request code, 256.
        assertEquals(256, started.requestCode & 0xffff);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        WebView web = login.findViewById(R.id.webview);
        // This waits until either a page load has begun or the activity has given up first, as it
        // does when the stub never answers.
        TestSupport.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null || login.isFinishing());
        if (!login.isFinishing()) {
            HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
            // With redirects off, the 302 and its Location header, the callback URL, can be read
            // directly.
            page.setInstanceFollowRedirects(false);
            assertEquals(302, page.getResponseCode());
            String callback = page.getHeaderField("Location");
            if (verifier != null) {
                // The leading ampersand is consumed by the match. For a Location ending in
                // ?oauth_token=t&oauth_verifier=v, refused yields
                // ?oauth_token=t&oauth_verifier=refused, and an empty string yields
                // ?oauth_token=t.
                callback = callback.replaceAll("&?oauth_verifier=[^&]*", verifier.isEmpty() ? "" : "&oauth_verifier=" + verifier);
            }
            // The client must claim the callback by returning true, because that is where the app
            // handles the sign-in redirect.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
            TestSupport.waitUntil(login::isFinishing);
        }
        // The code is read whether or not the page loaded, which gives the cancel result in the
        // no-answer case.
        int code = shadowOf(login).getResultCode();
        // Delivering the result with the original intent lets MainActivity's result handling run
        // as if LoginActivity had returned normally.
        shadowOf(main).receiveResult(started.intent, code, shadowOf(login).getResultIntent());
        return code;
    }
}
