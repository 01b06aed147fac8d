package sg.bradelio.tumbdown.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import sg.bradelio.tumbdown.LoginActivity;
import sg.bradelio.tumbdown.R;
import sg.bradelio.tumbdown.utils.IntentFilterKeys;
import sg.bradelio.tumbdown.utils.Utils;

/**
 * Shown while signed out: a line of text and a login button. A finished login is announced with
 * the local "ACTION_LOGIN_REPLACE" broadcast, on which the host swaps in its list.
 */
public class LoginFragment extends Fragment {

    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        Button loginButton = (Button) view.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is started from the fragment, so its result comes back to this
                // fragment's onActivityResult.
                Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                // Request code 256 is for login, as in SearchFragment.
                startActivityForResult(loginIntent, 256);
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a login that returns RESULT_OK is handled. A cancelled login does nothing.
        if (requestCode == 256 && resultCode == Activity.RESULT_OK) {
            // Login counts as done only when both stored client keys are non-empty.
            if (Utils.isLoggedIn(getActivity())) {
                Intent loginIntent = new Intent(IntentFilterKeys.ACTION_LOGIN_REPLACE);
                // MyRootFragment's SessionReceiver, registered on LocalBroadcastManager for this
                // action, swaps in the likes list.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(loginIntent);
            } else {
                Toast.makeText(getActivity(), "Error. Try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
