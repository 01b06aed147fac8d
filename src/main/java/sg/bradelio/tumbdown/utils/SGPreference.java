/*
 * Wraps one private SharedPreferences file with typed getters and setters for credentials, user
 * ids, counters and on/off flags. The constructor opens the file and takes a single editor, which
 * every setter reuses. Each setter puts one value and commits it immediately, so a later getter
 * sees it. Getters return an empty string, zero or false when a key has never been written.
 */
package sg.bradelio.tumbdown.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SGPreference {

    /**
     * TAG doubles as the preferences file name, so changing it points every instance at a new,
     * empty file and leaves previously stored values behind.
     */
    private static final String TAG = "SGPreference";
    // KEYS
    private static final String CLIENT_KEY = "CLIENT_KEY";
    private static final String CLIENT_SECRET_KEY = "CLIENT_SECRET_KEY";
    private static final String TOKEN = "TOKEN";
    private static final String SESSION = "SESSION";
    private static final String SELLER_KEY = "SELLER_KEY";
    private static final String USER_KEY = "USER_KEY";
    private static final String EMAIL = "EMAIL";
    /**
     * The stored key is not "COUNT" but this longer string, so existing data is found only under
     * this exact text.
     */
    private static final String COUNT = "COUNT_DOWN_TUMB_NUMBER_HELLO";
    private static final String PUSH = "PUSH";
    private static final String LOCKSCREEN = "LOCKSCREEN";
    private static final String LIKE_MESSAGE_BOX = "LIKE_MESSAGE_BOX";
    private static final String MESSAGE_BOX = "MESSAGE_BOX";
    private static final String SEARCH_MESSAGE_BOX = "SEARCH_MESSAGE_BOX";
    private static final String RATE = "RATE";
    // DATA
    private SharedPreferences preference;
    /**
     * There is one editor per instance, created in the constructor. Setters stage a value on it
     * and commit right away, so nothing is left pending between calls.
     */
    private SharedPreferences.Editor editor;

    public SGPreference(Context context) {
        preference = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        editor = preference.edit();
    }

    public String getClientKey() {
        return preference.getString(CLIENT_KEY, "");
    }

    public void setClientKey(String n) {
        editor.putString(CLIENT_KEY, n);
        // commit writes synchronously on the calling thread and returns only after the file is
        // updated, unlike apply.
        editor.commit();
    }

    public String getClientSecretKey() {
        return preference.getString(CLIENT_SECRET_KEY, "");
    }

    public void setClientSecretKey(String n) {
        editor.putString(CLIENT_SECRET_KEY, n);
        editor.commit();
    }

    public String getToken() {
        return preference.getString(TOKEN, "");
    }

    public void setToken(String n) {
        editor.putString(TOKEN, n);
        editor.commit();
    }

    public String getSession() {
        return preference.getString(SESSION, "");
    }

    public void setSession(String n) {
        editor.putString(SESSION, n);
        editor.commit();
    }

    public int getSellerKey() {
        // Seller and user keys default to 0 when unset, so a stored 0 cannot be told apart from a
        // key that was never stored.
        return preference.getInt(SELLER_KEY, 0);
    }

    public void setSellerKey(int n) {
        editor.putInt(SELLER_KEY, n);
        editor.commit();
    }

    public int getUserKey() {
        return preference.getInt(USER_KEY, 0);
    }

    public void setUserKey(int n) {
        editor.putInt(USER_KEY, n);
        editor.commit();
    }

    public String getEmail() {
        return preference.getString(EMAIL, "");
    }

    public void setEmail(String n) {
        editor.putString(EMAIL, n);
        editor.commit();
    }

    public int getCount() {
        return preference.getInt(COUNT, 0);
    }

    public void setCount(int n) {
        editor.putInt(COUNT, n);
        editor.commit();
    }

    public boolean getPush() {
        // Flags read false until set, so a stored false and a missing key look the same.
        return preference.getBoolean(PUSH, false);
    }

    public void setPush(boolean n) {
        editor.putBoolean(PUSH, n);
        editor.commit();
    }

    public boolean getLockscreen() {
        return preference.getBoolean(LOCKSCREEN, false);
    }

    public void setLockscreen(boolean n) {
        editor.putBoolean(LOCKSCREEN, n);
        editor.commit();
    }

    public boolean getLikeMessageBox() {
        return preference.getBoolean(LIKE_MESSAGE_BOX, false);
    }

    public void setLikeMessageBox(boolean n) {
        editor.putBoolean(LIKE_MESSAGE_BOX, n);
        editor.commit();
    }

    public boolean getMessageBox() {
        return preference.getBoolean(MESSAGE_BOX, false);
    }

    public void setMessageBox(boolean n) {
        editor.putBoolean(MESSAGE_BOX, n);
        editor.commit();
    }

    public boolean getSearchMessageBox() {
        return preference.getBoolean(SEARCH_MESSAGE_BOX, false);
    }

    public void setSearchMessageBox(boolean n) {
        editor.putBoolean(SEARCH_MESSAGE_BOX, n);
        editor.commit();
    }

    public int getRateCount() {
        return preference.getInt(RATE, 0);
    }

    public void setRateCount(int n) {
        editor.putInt(RATE, n);
        editor.commit();
    }
}
