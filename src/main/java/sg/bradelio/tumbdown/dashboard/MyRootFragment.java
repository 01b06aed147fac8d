/*
 * Acts as a container tab that shows either the likes list or the login screen, chosen in onCreate
 * by whether both stored client keys are present. It then listens on the local broadcast manager
 * for two session actions and replaces the child fragment to match. The receiver is unregistered
 * in onDestroy.
 */
package sg.bradelio.tumbdown.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sg.bradelio.tumbdown.R;
import sg.bradelio.tumbdown.utils.IntentFilterKeys;
import sg.bradelio.tumbdown.utils.Utils;

/**
 * Hosts either the likes list or the login screen in R.id.fragment_my_root and switches between
 * them when session broadcasts arrive. Logout and clearing the keys belong to AccountFragment.
 */
public class MyRootFragment extends Fragment {

    /**
     * Listens for the login and back-to-login actions from onCreate until onDestroy.
     */
    private SessionReceiver sessionReceiver;

    public MyRootFragment() {
    }

    public static MyRootFragment newInstance() {
        MyRootFragment fragment = new MyRootFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_root, container, false);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The choice is made once at creation. Later changes arrive only through the session
        // broadcasts.
        if (Utils.isLoggedIn(getActivity())) {
            showLikes();
        } else {
            showLogin();
        }

        // Registered after the first screen is chosen, as in AccountFragment.
        sessionReceiver = new SessionReceiver();
        IntentFilter filter = new IntentFilter(IntentFilterKeys.ACTION_LOGIN_REPLACE);
        filter.addAction(IntentFilterKeys.ACTION_TO_LOGIN_REPLACE);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(sessionReceiver, filter);
    }

    /**
     * replace removes whatever child is in the container, so at most one of the two screens is
     * shown. A new LikeFragment is built on each call.
     */
    public void showLikes() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_my_root, new LikeFragment());
        // fragment open transition
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    public void showLogin() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_my_root, new LoginFragment());
        // fragment open transition
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering with the same local manager used in onCreate stops the receiver from
        // committing transactions after the fragment is gone.
        if (sessionReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sessionReceiver);
        }
    }

    private class SessionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than these two is ignored.
            if (intent.getAction()
                    .equals(IntentFilterKeys.ACTION_LOGIN_REPLACE)) {
                MyRootFragment.this.showLikes();
            } else if (intent.getAction()
                    .equals(IntentFilterKeys.ACTION_TO_LOGIN_REPLACE)) {
                // The keys are cleared by AccountFragment, which receives the same broadcast.
                showLogin();
            }
        }
    }
}
