package sg.bradelio.tumbdown.network;

import java.io.Serializable;

/**
 * The fields of a Vine oEmbed answer that VineActivity shows; passed along as the "VINE" extra.
 */
public class VineBean implements Serializable {
    /**
     * Serializable so the bean can travel as an Intent extra; any field added must be serializable
     * too.
     */
    public String html;
    public String provider_url;
}
