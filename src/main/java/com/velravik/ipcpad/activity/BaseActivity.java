/*
 * Common base that sets context and app before the superclass onCreate, so subclasses can use them
 * at once. It records each screen in App's activity list from onCreate until onDestroy.
 */
package com.velravik.ipcpad.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.velravik.ipcpad.App;

/**
 * Base of the app's screens: gives them context and app, and keeps App's activity stack (used by
 * App.forcedOffline). Sets no content view or window feature: some screens set theirs first.
 */
public class BaseActivity extends Activity {

    protected Context context;
    protected App app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        app = App.getInstance();
        super.onCreate(savedInstanceState);
        // Added after super.onCreate and removed before super.onDestroy, so the list holds only
        // activities between those two calls.
        app.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        app.removeActivity(this);
        super.onDestroy();
    }
}
