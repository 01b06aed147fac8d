/*
 * Supplies the six pages of a main ViewPager and a tab view for each. getItem builds a fresh
 * fragment for a position when the pager asks for one, and createTabView inflates a matching icon
 * and label. Position 0 and any unlisted position fall back to the info page in getItem and to the
 * tab_01 info tab in createTabView. The constructor's context is used only to inflate tab views.
 */
package sg.bradelio.tumbdown.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import sg.bradelio.tumbdown.R;
import sg.bradelio.tumbdown.dashboard.AccountFragment;
import sg.bradelio.tumbdown.dashboard.ArchiveFragment;
import sg.bradelio.tumbdown.dashboard.InfoFragment;
import sg.bradelio.tumbdown.dashboard.MyRootFragment;
import sg.bradelio.tumbdown.dashboard.SearchFragment;
import sg.bradelio.tumbdown.dashboard.SharedListFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    private Context context;
    private FragmentManager fragmentManager;

    public MainPagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        this.context = context;
        this.fragmentManager = fm;
    }

    /**
     * FragmentPagerAdapter calls this only when the fragment manager holds no fragment for the
     * position, so each call creates a new instance.
     */
    @Override
    public Fragment getItem(int position) {

        // Positions map as 1 account, 2 my root, 3 shared list, 4 search, 5 archive, and
        // everything else to info. Keep this mapping in step with createTabView and getCount().
        if (position == 3) {
            return new SharedListFragment();
        }
        else if(position == 5) {
            return new ArchiveFragment();
        }
        else if(position == 1) {
            return AccountFragment.newInstance();
        }
        else if(position == 4) {
            return new SearchFragment();
        }
        else if(position ==  2) {
            return MyRootFragment.newInstance();
        }

        return InfoFragment.newInstance();

    }

    /**
     * Six gives positions 0 through 5: 0 is the info page, and 1 to 5 follow the mapping in
     * getItem.
     */
    @Override
    public int getCount() {
        // Must match the number of positions handled in getItem() and createTabView.
        return 6;
    }

    public View createTabView(int position) {

        // Inflated with a null parent, so the layout params of the tab_item root are not applied
        // here, and the caller must attach the returned view.
        View v = LayoutInflater.from(context).inflate(R.layout.tab_item, null);

        ImageView icon = (ImageView) v.findViewById(R.id.tab_image);
        TextView label = (TextView) v.findViewById(R.id.tab_text);

        // These defaults serve position 0 and any position the switch does not list. For example,
        // position 0 keeps tab_01 with tab_info, while position 5 switches to tab_06 with
        // tab_down.
        int title = R.string.tab_01;
        int icon_image = R.drawable.tab_info;

        switch (position) {
            case 1:
                title = R.string.tab_02;
                icon_image = R.drawable.tab_list;
                break;
            case 2:
                title = R.string.tab_03;
                icon_image = R.drawable.tab_heart;
                break;
            case 3:
                title = R.string.tab_04;
                icon_image = R.drawable.tab_shared;
                break;
            case 4:
                title = R.string.tab_05;
                icon_image = R.drawable.tab_search;
                break;
            case 5:
                title = R.string.tab_06;
                icon_image = R.drawable.tab_down;
                break;
        }

        icon.setImageResource(icon_image);
        label.setText(title);

        return v;

    }

}
