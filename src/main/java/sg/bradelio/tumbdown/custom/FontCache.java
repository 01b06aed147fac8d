/*
 * Keeps one shared instance built from an AssetManager with an empty typeface map. Instance is set
 * only by init, and each call to init replaces the previous instance.
 */
package sg.bradelio.tumbdown.custom;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontCache {

    private static FontCache instance;
    private AssetManager assetManager;
    private Map<String, Typeface> typefaces;


    private FontCache(AssetManager assetManager) {
        this.assetManager = assetManager;
        typefaces = new HashMap<>();
    }


    public static void init(AssetManager assetManager) {
        instance = new FontCache(assetManager);
    }

}
