package sg.bradelio.tumbdown;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import sg.bradelio.tumbdown.stub.StubServer;
import sg.bradelio.tumbdown.utils.SGPreference;

/**
 * Shared steps of the tests: the stand-in server, waiting for the app's background work, a
 * stored sign-in and the storage permission.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Idles the main looper until the condition holds; fails after 20 seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the stand-in server (once per JVM). */
    public static void startStub() {
        StubServer.start();
    }

    /** Steps of a test that may throw. */
    public interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps while the stand-in answers in the given mode, then lets it serve in full again. */
    public static void during(StubServer.Mode mode, Steps steps) throws Exception {
        StubServer.setMode(mode);
        try {
            steps.run();
        } finally {
            StubServer.setMode(StubServer.Mode.SERVE);
        }
    }

    /** Stores an access token that the stand-in issued, as LoginActivity does after sign-in. */
    public static void signIn() {
        String[] token = StubServer.issueAccessToken();
        SGPreference preference = new SGPreference(RuntimeEnvironment.getApplication());
        preference.setClientKey(token[0]);
        preference.setClientSecretKey(token[1]);
    }

    /** The tab fragment of the given class in MainActivity's pager. */
    public static <T extends Fragment> T tab(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Pulls to refresh: runs the listener that the app set on the SwipeRefreshLayout. */
    public static void pullToRefresh(View swipeContainer) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeContainer)).onRefresh();
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
