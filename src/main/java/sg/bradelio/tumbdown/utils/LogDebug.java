/*
 * Offers level-named logging calls whose bodies are empty, so every call discards its tag and
 * message.
 */
package sg.bradelio.tumbdown.utils;

public class LogDebug {

    public static void v(String t, String m) {
    }

    public static void d(String t, String m) {
    }

    public static void i(String t, String m) {
    }

    public static void w(String t, String m) {
    }

    public static void e(String t, String m) {
    }
}
