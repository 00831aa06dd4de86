/*
 * Turns the bytes of the "device_token" extra into a UTF-8 string and stores it in App. A
 * broadcast without the extra is ignored, so any earlier token is kept.
 */
package com.velravik.ipcpad.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velravik.ipcpad.App;

import java.nio.charset.StandardCharsets;

/**
 * Receives the push token that PushManager.requestToken (App.onCreate) delivers by broadcast, and
 * keeps it in App for the login's status report and the heartbeat.
 */
public class PushTokenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        byte[] token = intent.getByteArrayExtra("device_token");
        if (token != null) {
            App.getInstance().setPushToken(new String(token, StandardCharsets.UTF_8));
        }
    }
}
