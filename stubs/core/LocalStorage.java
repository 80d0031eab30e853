package core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the calling SDK's local storage: string values kept in SharedPreferences.
 */
public class LocalStorage {
    private final SharedPreferences preferences;

    private LocalStorage(Context context) {
        preferences = context.getSharedPreferences("milatro", Context.MODE_PRIVATE);
    }

    public static LocalStorage getInstance(Context context) {
        return new LocalStorage(context);
    }

    public String getValue(String key) {
        return preferences.getString(key, null);
    }

    public void setValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
