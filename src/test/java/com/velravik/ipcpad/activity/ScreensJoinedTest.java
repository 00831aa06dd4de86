/*
 * Drives two screens under Robolectric on an extra-large landscape configuration and checks how
 * they connect. The first test checks that the main screen's fourth bottom tab leads to a title
 * button that starts the cloud apply activity. The second checks that the login screen's home-key
 * receiver is registered on the application only between setup and destroy. The receiver check
 * scans every receiver registered on the App instance, so a registration made by any screen would
 * be seen.
 */
package com.velravik.ipcpad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication.Wrapper;

/** Parts that nothing joined before: the cloud apply screen's starter, the home-key receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ScreensJoinedTest {

    @Test
    public void theCloudTabsTitleButtonOpensTheCloudApplyScreen() {
        // The login name is set to empty before the main screen is built, so no name left in the
        // shared App instance by an earlier test carries into this one.
        App.getInstance().setLoginName("");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.bt_main_bottom_4).performClick();
        // The tab click can post work to the main looper. Idling runs that work, so the cloud
        // title button exists before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.bt_cloud_title_setting).performClick();
        assertEquals(CloudServiceApplyActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    static boolean homeKeyReceiverRegistered() {
        for (Wrapper w : shadowOf(App.getInstance()).getRegisteredReceivers()) {
            // A receiver counts only if it is of the home-key class and its filter also carries
            // the close-system-dialogs action.
            if (w.broadcastReceiver instanceof LoginActivity.HomeKeyEventBroadCastReceiver
                    && w.intentFilter.hasAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theHomeKeyReceiverListensWhileTheLoginScreenLives() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(homeKeyReceiverRegistered());
        login.pause().stop().destroy();
        assertFalse(homeKeyReceiverRegistered());
        LoginActivityTest.awaitLoginInit();
    }
}
