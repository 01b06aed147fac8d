/*
 * Builds request pairs: index 0 is the address and index 1 is the body that Utils.makePostUrl
 * makes from the parameter map.
 */
package sg.bradelio.tumbdown.network;

import java.util.HashMap;
import java.util.Map;

import sg.bradelio.tumbdown.utils.Utils;

public class RequestForm {

    public static String[] getNailCategory() {

        // The map stays empty, so the body is whatever makePostUrl gives for no parameters.
        HashMap<String, String> params = new HashMap<>();

        String urls[] = new String[2];
        urls[0] = "http://categories.example/nailnail/get_categories.html";
        urls[1] = Utils.makePostUrl(params);

        return urls;
    }

    public static String[] getNailToken(String device_id, String device_name) {
        // The keys come from KeyValues, so the parameter names match the ones used elsewhere for
        // server requests.
        Map<String, String> params = new HashMap<>();
        params.put(KeyValues.device_id, device_id);
        params.put(KeyValues.device_name, device_name);

        String urls[] = new String[2];
        urls[0] = Domain.DOMAIN + Domain.DEVICE;
        urls[1] = Utils.makePostUrl(params);

        return urls;
    }


}
