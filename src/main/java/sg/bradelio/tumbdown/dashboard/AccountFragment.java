/*
 * A container fragment that shows either the login screen or the dashboard as a child fragment. At
 * creation it chooses by whether both stored client keys are non-empty. After that it switches
 * when an in-process broadcast arrives: a login action shows the dashboard, and a logout action
 * clears the stored keys and the WebView cache, then shows login. The logout menu item only sends
 * that broadcast after the user confirms, so the receiver does all of the switching.
 */
package sg.bradelio.tumbdown.dashboard;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import sg.bradelio.tumbdown.R;
import sg.bradelio.tumbdown.utils.IntentFilterKeys;
import sg.bradelio.tumbdown.utils.SGPreference;

public class AccountFragment extends Fragment {

    private SessionReceiver sessionReceiver;

    public AccountFragment() {
    }

    public static AccountFragment newInstance() {
        AccountFragment fragment = new AccountFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout provides the fragment_my_root container that showDashboard and
        // showLogin replace.
        View view = inflater.inflate(R.layout.fragment_my_root, container, false);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SGPreference pref = new SGPreference(getActivity());
        String clientKey = pref.getClientKey();
        String clientSecretKey = pref.getClientSecretKey();

        // Both the key and the secret must be non-empty; if either is empty, the login screen is
        // shown.
        if (!TextUtils.isEmpty(clientKey) && !TextUtils.isEmpty(clientSecretKey)) {
            showDashboard();
        } else {
            showLogin();
        }

        // Registered here and unregistered in onDestroy, so the fragment reacts to session changes
        // for its whole lifetime, not only while visible.
        sessionReceiver = new SessionReceiver();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // One receiver listens for both actions; onReceive tells them apart by the action string.
        IntentFilter filter = new IntentFilter(
                IntentFilterKeys.ACTION_LOGIN_REPLACE);
        filter.addAction(IntentFilterKeys.ACTION_TO_LOGIN_REPLACE);
        broadcastManager.registerReceiver(sessionReceiver, filter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Only reaches the screen while setHasOptionsMenu(true) is in force, which showDashboard
        // sets and showLogin clears.
        inflater.inflate(R.menu.menu_logout, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_logout) {
            // The yes button does not clear anything itself; it broadcasts
            // ACTION_TO_LOGIN_REPLACE, and SessionReceiver does the clearing and switching. The no
            // button has a null listener, so it only closes the dialog.
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.wanna_logout)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(IntentFilterKeys.ACTION_TO_LOGIN_REPLACE));
                                }
                            }).setNegativeButton(R.string.no, null).create()
                    .show();
        }

        // The super result is returned even when the logout item was handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces whatever child is in the container and turns on the logout menu.
     */
    public void showDashboard() {
        setHasOptionsMenu(true);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_my_root, new DashboardFragment());
        // fragment open transition
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    /**
     * Replaces the current child with a new LoginFragment and hides the logout menu.
     */
    public void showLogin() {
        setHasOptionsMenu(false);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_my_root, new LoginFragment());
        // fragment open transition
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (sessionReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sessionReceiver);
        }
    }

    /**
     * An inner class, so it can call showDashboard and showLogin on the owning fragment directly.
     */
    private class SessionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction()
                    .equals(IntentFilterKeys.ACTION_LOGIN_REPLACE)) {
                AccountFragment.this.showDashboard();
            } else if (intent.getAction()
                    .equals(IntentFilterKeys.ACTION_TO_LOGIN_REPLACE)) {
                SGPreference pref = new SGPreference(getActivity());
                // Empty strings make the emptiness check in onCreate choose login the next time
                // this fragment is created.
                pref.setClientKey("");
                pref.setClientSecretKey("");
                // A throwaway WebView is built only so clearCache(true) can be called, which also
                // removes the cache files on disk.
                WebView webView = new WebView(getActivity());
                webView.clearCache(true);
                showLogin();

            }
        }
    }
}
