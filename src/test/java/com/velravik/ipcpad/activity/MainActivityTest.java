/*
 * Drives MainActivity under Robolectric on an extra-large landscape screen, the way a login leaves
 * it. The tab test starts a local session and clicks each bottom button in turn, and showing
 * checks after each click which fragment of TABS is attached. The logout test starts a
 * PlatformServer on a free port and points the app at it through the ipcpad.platform system
 * property. It then logs in with LoginActivityTest's helpers and opens the main screen from the
 * intent the login screen started. Pressing back twice and destroying that screen must clear the
 * push-token login on the server and stop the heartbeat service. The property is cleared and the
 * server stopped in finally, so other tests in the same JVM never see a dead address.
 */
package com.velravik.ipcpad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.fragment.CameraVideoFragment;
import com.velravik.ipcpad.fragment.CloudFragment;
import com.velravik.ipcpad.fragment.MoreFragment;
import com.velravik.ipcpad.fragment.PhotoFragment;
import com.velravik.ipcpad.fragment.VideoFragment;
import com.velravik.ipcpad.service.HeartBeatService;
import com.velravik.ipcpad.utils.NetUtil;
import com.velravik.platform.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The main screen as a login reaches it: its tab bar and leaving it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class MainActivityTest {

    /**
     * The order matches bottom buttons 1 to 5, and the tab test depends on it when it looks up
     * TABS[(i + 1) % TABS.length].
     */
    static final Class<?>[] TABS = {CameraVideoFragment.class, PhotoFragment.class,
            VideoFragment.class, CloudFragment.class, MoreFragment.class};

    /** Exactly the given tab is attached (detached fragments leave the manager's added list). */
    static void showing(MainActivity a, Class<?> c) {
        // Clicks commit fragment transactions that only run when the main looper runs, so the
        // looper is drained before the fragment list is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Class<?> tab : TABS) {
            boolean attached = false;
            for (Fragment f : a.getFragmentManager().getFragments()) {
                // The |= keeps the flag true once any fragment matches, whatever fragments follow
                // it in the list.
                attached |= tab.isInstance(f);
            }
            // Expected is true only for c. The tab's name is the message, so a failure says which
            // fragment was wrongly attached or missing.
            assertEquals(tab.getSimpleName(), tab == c, attached);
        }
    }

    @Test
    public void localLoginShowsFiveTabsAndTheBarSwitchesThem() {
        // An empty login name gives the local session that MediaTabsTest.tab also uses.
        App.getInstance().setLoginName("");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        showing(a, CameraVideoFragment.class);
        // The buttons start at 2 and wrap to 1, so each click moves one tab on. With i = 0,
        // bottom_2 must show TABS[1], PhotoFragment. With i = 4, bottom_1 must bring back TABS[0],
        // proving the bar also switches back.
        int[] buttons = {R.id.bt_main_bottom_2, R.id.bt_main_bottom_3, R.id.bt_main_bottom_4,
                R.id.bt_main_bottom_5, R.id.bt_main_bottom_1};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            showing(a, TABS[(i + 1) % TABS.length]);
        }
    }

    static void back(MainActivity a) {
        // A key-down followed by a key-up makes up one full back press.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backTwiceLeavesAndAnOnlineSessionReportsTheLogout() {
        // Port 0 lets the server choose a free port, which getPort then reads back for the
        // property.
        PlatformServer server = PlatformServer.start(0, null);
        System.setProperty("ipcpad.platform", "127.0.0.1:" + server.getPort());
        try {
            App app = App.getInstance();
            // The account is registered straight through NetUtil, and 0 is the result the test
            // expects.
            assertEquals(0, NetUtil.registAccount(LoginActivityTest.USER, LoginActivityTest.PASS));
            LoginActivity login = LoginActivityTest.start();
            LoginActivityTest.started(login);
            // The token exists once the login screen has started, and it is the key used to ask
            // the server who is logged in with it.
            String token = app.getPushToken();
            assertNotNull(token);
            LoginActivityTest.type(login, LoginActivityTest.USER, LoginActivityTest.PASS);
            // The click returns at once, so the test waits until the login screen has asked to
            // start its next activity.
            LoginActivityTest.clickAndAwait(login, R.id.bt_login, () -> shadowOf(login).peekNextStartedActivity() != null);
            assertEquals(LoginActivityTest.USER, server.getPushTokenLogin(token));
            // A successful login also started HeartBeatService, the service that stoppedHeartbeat
            // later expects to see stopped.
            assertEquals(HeartBeatService.class.getName(),
                    shadowOf(app).getNextStartedService().getComponent().getClassName());

            // Building from the very intent the login screen started gives the main screen
            // whatever extras the login put in it.
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                    shadowOf(login).getNextStartedActivity()).setup();
            MainActivity a = c.get();
            back(a);
            // The first press only shows the press-again toast and must leave the activity
            // running.
            assertEquals(a.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
            back(a);
            assertTrue(a.isFinishing());
            // The logout is checked only after the whole lifecycle has run down. The server clears
            // the token on its own time, so the next line waits for it.
            c.pause().stop().destroy();
            LoginActivityTest.await(() -> server.getPushTokenLogin(token) == null);
            assertTrue(stoppedHeartbeat(app));
            assertTrue(app.isLocalLogin());
        } finally {
            System.clearProperty("ipcpad.platform");
            server.stop();
        }
    }

    static boolean stoppedHeartbeat(App app) {
        // Reading the next stopped service also takes that entry off the shadow's queue. A stop of
        // any other service makes this false.
        Intent i = shadowOf(app).getNextStoppedService();
        return i != null && HeartBeatService.class.getName().equals(i.getComponent().getClassName());
    }
}
