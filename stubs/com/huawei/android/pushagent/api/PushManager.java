package com.huawei.android.pushagent.api;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the push SDK's PushManager (the SDK is not in the tree or any registry). Only the
 * member App calls. Like a push service, requestToken answers later: it makes a token for this
 * app and broadcasts it to the app's own package with the action
 * "com.huawei.android.push.intent.REGISTRATION" and the token as UTF-8 bytes in the extra
 * "device_token".
 */
public class PushManager {

    public static void requestToken(Context context) {
        // The token depends only on the package name, so every device running the app gets the
        // same one, whereas the push service issues each device its own token.
        String packageName = context.getPackageName();
        // The same app always gets the same token.
        String token = UUID.nameUUIDFromBytes(packageName.getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        Intent intent = new Intent("com.huawei.android.push.intent.REGISTRATION");
        intent.setPackage(packageName);
        intent.putExtra("device_token", token.getBytes(StandardCharsets.UTF_8));
        context.sendBroadcast(intent);
    }
}
