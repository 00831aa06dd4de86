/*
 * Reads and writes three keys in one private SharedPreferences file named by NAME. Every call
 * fetches the file from App, and writes go through apply, so they reach memory at once and disk
 * later.
 */
package com.velravik.ipcpad.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.velravik.ipcpad.App;

/**
 * The app's settings in its SharedPreferences: the first-run flag and the saved login.
 */
public class PreferenceUtil {

    private static final String NAME = "ipcpad";
    private static final String KEY_FIRST_RUN = "first_run";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";

    private static SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * True on the first call only: the call itself records that the first run happened.
     */
    public static boolean isFirstRun() {
        SharedPreferences sp = prefs();
        boolean first = sp.getBoolean(KEY_FIRST_RUN, true);
        if (first) {
            // apply updates the in-memory copy immediately, so a second call in the same process
            // already reads false.
            sp.edit().putBoolean(KEY_FIRST_RUN, false).apply();
        }
        return first;
    }

    /**
     * Nulls clear the saved login.
     */
    public static void saveUsernamePassword(String username, String password) {
        prefs().edit().putString(KEY_USERNAME, username).putString(KEY_PASSWORD, password).apply();
    }

    /**
     * {username, password}, or null when no username is saved.
     */
    public static String[] getUsernamePassword() {
        SharedPreferences sp = prefs();
        String username = sp.getString(KEY_USERNAME, null);
        // An empty saved username counts as none; the password in the result may still be null.
        if (TextUtils.isEmpty(username)) {
            return null;
        }
        return new String[] { username, sp.getString(KEY_PASSWORD, null) };
    }
}
