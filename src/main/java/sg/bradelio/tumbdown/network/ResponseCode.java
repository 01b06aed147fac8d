/*
 * Numeric result codes: SUCCESS is 0, and each error constant holds the negative of the number in
 * its name.
 */
package sg.bradelio.tumbdown.network;

public class ResponseCode {

    /**
     * The only non-negative code; every other constant is below zero.
     */
    public static final int SUCCESS = 0;

    /**
     * Codes in the hundreds are grouped by their first digit: -101 to -106, -201, and -301 to
     * -304.
     */
    public static final int ERRORCODE_101 = -101;
    public static final int ERRORCODE_102 = -102;
    public static final int ERRORCODE_103 = -103;
    public static final int ERRORCODE_104 = -104;
    public static final int ERRORCODE_105 = -105;
    public static final int ERRORCODE_106 = -106;
    public static final int ERRORCODE_201 = -201;
    public static final int ERRORCODE_301 = -301;
    public static final int ERRORCODE_302 = -302;
    public static final int ERRORCODE_303 = -303;
    public static final int ERRORCODE_304 = -304;
    /**
     * The five-digit -90000 and the four-digit -9001 and -9002 share a leading 9 but are separate
     * values from the -901 to -913 run below.
     */
    public static final int ERRORCODE_90000 = -90000;
    public static final int ERRORCODE_9001 = -9001;
    public static final int ERRORCODE_9002 = -9002;


    /**
     * The -901 to -913 run is split into two blocks by blank lines only; the values are
     * continuous.
     */
    public static final int ERRORCODE_901 = -901;
    public static final int ERRORCODE_902 = -902;
    public static final int ERRORCODE_903 = -903;
    public static final int ERRORCODE_904 = -904;


    public static final int ERRORCODE_905 = -905;
    public static final int ERRORCODE_906 = -906;
    public static final int ERRORCODE_907 = -907;
    public static final int ERRORCODE_908 = -908;
    public static final int ERRORCODE_909 = -909;
    public static final int ERRORCODE_910 = -910;
    public static final int ERRORCODE_911 = -911;
    public static final int ERRORCODE_912 = -912;
    public static final int ERRORCODE_913 = -913;


}
