/*
 * Checks App's activity stack. Building three screens puts three on it, destroying one removes it,
 * and forcedOffline finishes every screen but the login one. The test ends by waiting for the
 * login screen's threads, whose delayed init would otherwise empty the camera list in a later
 * test.
 */
package com.velravik.ipcpad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velravik.ipcpad.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class BaseActivityTest {

    @Test
    public void forcedOfflineGoesBackToTheLoginScreen() {
        App app = App.getInstance();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ActivityController<RegistActivity> regist = Robolectric.buildActivity(RegistActivity.class).setup();
        assertEquals(3, app.getActivityStackSize());
        regist.pause().stop().destroy();
        assertEquals(2, app.getActivityStackSize());

        // A second RegistActivity brings the stack back to three, so forcedOffline must finish
        // both it and help to leave one.
        Robolectric.buildActivity(RegistActivity.class).setup();
        // as APModeActivity does after the camera took the new Wi-Fi settings
        app.forcedOffline();
        assertTrue(help.isFinishing());
        assertFalse(login.isFinishing());
        assertEquals(1, app.getActivityStackSize());
        LoginActivityTest.awaitLoginInit();
    }
}
