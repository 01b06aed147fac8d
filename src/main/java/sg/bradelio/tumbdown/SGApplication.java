package sg.bradelio.tumbdown;

import android.support.e.b_2;

import sg.bradelio.tumbdown.custom.FontCache;

public class SGApplication extends b_2 {

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, so FontCache is initialised before
        // activities start.
        FontCache.init(getAssets());
    }
}
