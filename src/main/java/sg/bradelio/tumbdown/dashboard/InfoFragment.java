/*
 * Inflates a fixed layout of usage text; it takes no arguments and holds no state.
 */
package sg.bradelio.tumbdown.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sg.bradelio.tumbdown.R;

/**
 * The first tab: a page of text on how to use the app.
 */
public class InfoFragment extends Fragment {

    public InfoFragment() {
    }

    /**
     * A factory that sets no arguments, so the fragment always shows the same content.
     */
    public static InfoFragment newInstance() {
        InfoFragment fragment = new InfoFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);

        return view;
    }
}
