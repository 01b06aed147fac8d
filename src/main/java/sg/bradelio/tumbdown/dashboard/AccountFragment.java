package sg.bradelio.tumbdown.dashboard;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.t;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import sg.bradelio.tumbdown.R;
import sg.bradelio.tumbdown.utils.SGPreference;

/**
 * Hosts either the dashboard or the login screen in R.id.fragment_my_root and switches between
 * them when session broadcasts arrive.
 */
public class AccountFragment extends android.support.v4.app.i {

    private SessionReceiver sessionReceiver;

    public AccountFragment() {
    }

    public static AccountFragment newInstance() {
        AccountFragment fragment = new AccountFragment();

        return fragment;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_root, container, false);

        return view;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        // A session counts as signed in only when both stored client keys are non-empty; a missing
        // or blank value shows the login screen.
        SGPreference pref = new SGPreference(m());
        String cKey = pref.getClientKey();
        String cScekey = pref.getClientSecretKey();

        if (!TextUtils.isEmpty(cKey) && !TextUtils.isEmpty(cScekey)) {
            showDashboard();
        } else {
            showLogin();
        }

        // The receiver is registered after the first screen is chosen, so the initial choice never
        // comes from a broadcast.
        sessionReceiver = new SessionReceiver();
        android.support.v4.a.e broadcastManager = android.support.v4.a.e.a(m());
        IntentFilter filter = new IntentFilter(
                "ACTION_LOGIN_REPLACE");
        // One filter carries both actions, and SessionReceiver tells them apart by action string,
        // so these strings must match the ones sent.
        filter.addAction("ACTION_TO_LOGIN_REPLACE");
        broadcastManager.a(sessionReceiver, filter);
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        super.a(menu, inflater);

        inflater.inflate(R.menu.menu_logout, menu);
    }

    @Override
    public boolean a(MenuItem item) {
        if (item.getItemId() == R.id.menu_logout) {
            // Logout only asks for confirmation here; the keys are cleared by SessionReceiver when
            // the broadcast comes back, not in this click.
            new AlertDialog.Builder(m())
                    .setMessage(R.string.wanna_logout)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    android.support.v4.a.e.a(m()).a(new Intent("ACTION_TO_LOGIN_REPLACE"));
                                }
                            }).setNegativeButton(R.string.no, null).create()
                    .show();
        }

        // The logout item is still passed to the superclass, so the return value does not mark it
        // as handled.
        return super.a(item);
    }

    public void showDashboard() {
        // The menu is enabled only for the dashboard, which keeps logout off the login screen.
        d(true);
        t ft = p().a();
        // Replacing the container keeps a single child fragment, so repeated switches do not stack
        // screens.
        ft.b(R.id.fragment_my_root, new DashboardFragment());
        // fragment open transition
        ft.a(4097);
        ft.d();
    }

    public void showLogin() {
        d(false);
        t ft = p().a();
        ft.b(R.id.fragment_my_root, new LoginFragment());
        // fragment open transition
        ft.a(4097);
        ft.d();
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
    }

    @Override
    public void y() {
        super.y();

        // The null check covers teardown happening before registration ever ran.
        if (sessionReceiver != null) {
            android.support.v4.a.e.a(m()).a(sessionReceiver);
        }
    }

    private class SessionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction()
                    .equals("ACTION_LOGIN_REPLACE")) {
                AccountFragment.this.showDashboard();
            } else if (intent.getAction()
                    .equals("ACTION_TO_LOGIN_REPLACE")) {
                // Both keys are blanked so the empty check at startup sends the next launch to
                // login as well.
                SGPreference pref = new SGPreference(m());
                pref.setClientKey("");
                pref.setClientSecretKey("");
                // A throwaway WebView is made only to call clearCache(true), which also removes
                // cached data from disk.
                WebView webView = new WebView(m());
                webView.clearCache(true);
                showLogin();

            }
        }
    }
}
