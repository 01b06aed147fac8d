/*
 * Application class with multidex support. It loads the shared font cache from the app's assets
 * once, when the process starts.
 */
package sg.bradelio.tumbdown;

import android.support.multidex.MultiDexApplication;

import sg.bradelio.tumbdown.custom.FontCache;

public class SGApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        FontCache.init(getAssets());
    }
}
