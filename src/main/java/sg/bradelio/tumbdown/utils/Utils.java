package sg.bradelio.tumbdown.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import sg.bradelio.tumbdown.network.Bean;

/**
 * Static helpers shared by the lists, the loaders and the request builders.
 */
public class Utils {

    /**
     * The OAuth consumer pair the app signs with; the stand-in server registers the same pair.
     */
    private static final String CONSUMER_KEY = "TumbDownStubConsumerKey";
    private static final String CONSUMER_SECRET_KEY = "TumbDownStubConsumerSecret";

    public static String getConsumerKey() {
        return CONSUMER_KEY;
    }

    public static String getConsumerSecretKey() {
        return CONSUMER_SECRET_KEY;
    }

    public static boolean isLoggedIn(Context context) {
        // Same test as AccountFragment: signed in only when both stored client keys are non-empty.
        SGPreference pref = new SGPreference(context);
        return !TextUtils.isEmpty(pref.getClientKey())
                && !TextUtils.isEmpty(pref.getClientSecretKey());
    }

    /**
     * Least common multiple of all values; the photoset rows "231" give 6.
     */
    public static long lcm(long[] values) {
        // An empty array gives 1. A zero anywhere makes the result 0. Dividing before multiplying
        // keeps the middle value smaller, but large inputs can still overflow a long.
        long result = 1;
        for (int i = 0; i < values.length; i++) {
            // For {2, 3, 1}: 1/gcd(1,2)*2 = 2, then 2/gcd(2,3)*3 = 6, then 6/gcd(6,1)*1 = 6.
            result = result / gcd(result, values[i]) * values[i];
        }
        return result;
    }

    private static long gcd(long a, long b) {
        // Euclid's algorithm; gcd(x, 0) is x.
        while (b != 0) {
            long rest = a % b;
            a = b;
            b = rest;
        }
        return a;
    }

    /**
     * The size the lists show: the first entry of alt_sizes.
     */
    public static Bean.Alt_size getAltSize(Bean.Photo photo) {
        // alt_sizes must be non-null and non-empty, or this throws.
        return photo.alt_sizes.get(0);
    }

    public static String getSafeUrl(String url) {
        // Only an http:// scheme is changed; null, empty and any other value come back as given.
        if (url != null && url.startsWith("http://")) {
            return "https://" + url.substring("http://".length());
        }
        return url;
    }

    /**
     * Builds the form body "key=value&key=value", URL-encoded in UTF-8. An empty map gives "".
     */
    public static String makePostUrl(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        try {
            // Pairs come in the map's iteration order. Keys and values must be non-null, since
            // URLEncoder.encode throws on null. For {"q": "a b"} the result is "q=a+b".
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append("&");
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                builder.append("=");
                builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported in Java, so in practice this is never reached.
            e.printStackTrace();
        }
        return builder.toString();
    }
}
