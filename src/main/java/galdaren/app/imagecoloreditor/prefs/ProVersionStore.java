/*
 * Reads and writes one boolean in the app's default shared preferences; it reads false until
 * something has stored it.
 */
package galdaren.app.imagecoloreditor.prefs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The stored pro flag. It is false until billing's purchase callback sets it.
 */
public class ProVersionStore {

    private static final String KEY = "pro_version";

    public static boolean isProVersion(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY, false);
    }

    public static void setProVersion(Context context, boolean pro) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY, pro).apply();
    }
}
