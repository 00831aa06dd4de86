package com.velravik.ipcpad.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.velravik.ipcpad.activity.LoginActivityTest.await;

import android.text.TextUtils;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.utils.NetUtil;
import com.velravik.platform.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The push token from App.onCreate, and the heartbeat of an online login at the platform stand-in.
 * (The login that starts the service and the exit that stops it: MainActivityTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class HeartBeatServiceTest {

    @Test
    public void heartbeatsKeepTheClientOnlineUntilTheServiceStops() {
        PlatformServer server = PlatformServer.start(0, null);
        System.setProperty("ipcpad.platform", "127.0.0.1:" + server.getPort());
        try {
            App app = App.getInstance();
            // The push token arrives asynchronously after App.onCreate, so the test waits for it.
            await(() -> !TextUtils.isEmpty(app.getPushToken()));
            String token = app.getPushToken();
            // As after an online login: the account is logged in and the token reported.
            assertEquals(0, NetUtil.registAccount("anna@mail.example", "secret1"));
            app.setLoginName("anna@mail.example");
            app.setPassword("secret1");
            assertEquals(0, NetUtil.accountStatusReport(token, 0));
            // Reporting the status alone does not mark the token online; only the service's
            // heartbeat does.
            assertFalse(server.isOnline(token));

            ServiceController<HeartBeatService> service =
                    Robolectric.buildService(HeartBeatService.class).create();
            await(() -> server.isOnline(token));
            service.destroy();
            await(() -> !server.isOnline(token));
        } finally {
            // The property is cleared and the server stopped even when an assertion fails.
            System.clearProperty("ipcpad.platform");
            server.stop();
        }
    }
}
