package com.huawei.deviceCloud.microKernel.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Stand-in (push SDK): one SharedPreferences file. */
public final class PreferencesUtil {
    private final SharedPreferences preferences;

    public PreferencesUtil(Context context, String name, int mode) {
        preferences = context.getSharedPreferences(name, mode);
    }

    /** @return 0 when unset */
    public long getLong(String key) {
        return preferences.getLong(key, 0);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
