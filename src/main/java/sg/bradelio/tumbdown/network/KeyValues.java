package sg.bradelio.tumbdown.network;

/**
 * Defines a list of keys used in Request to Server apis
 */
public class KeyValues {
    /**
     * The constant names are also the wire parameter names.
     */
    public static final String device_name = "device_name";
    public static final String device_id = "device_id";
}
