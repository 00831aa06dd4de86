/*
 * Checks, under Robolectric with an extra-large landscape configuration, the value each NetUtil
 * call returns while the platform address property points at port 1 on loopback. One test sets the
 * property and the app's login name, then asserts every call's result in turn. The @After method
 * clears the property again.
 */
package com.velravik.ipcpad.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.entity.AlarmMessage;
import com.velravik.ipcpad.entity.Camera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** NetUtil's failure mapping that the callers rely on (the platform jobs are tested through the screens). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class NetUtilTest {
    static final String USER = "carl@mail.example";
    static final String PASS = "pw1";

    @After
    public void stopServer() {
        // System properties are JVM-wide, so the address is cleared after every test to keep it
        // from reaching later tests in the same run.
        System.clearProperty("ipcpad.platform");
    }

    @Test
    public void anUnreachablePlatformGivesEachCallerItsFailure() {
        // Port 1 on loopback normally has no listener, so a connection there is refused at once
        // rather than waiting for a timeout.
        System.setProperty("ipcpad.platform", "127.0.0.1:1");
        App.getInstance().setLoginName(USER);
        assertEquals(-1, NetUtil.login(USER, PASS));
        assertEquals(-1, NetUtil.registAccount(USER, PASS));
        assertEquals(2, NetUtil.findPassword(USER));
        assertEquals(3, NetUtil.addDevice(new Camera()));
        // Several calls get null arguments here, and the test requires each to return its failure
        // value instead of throwing.
        assertEquals(1, NetUtil.deleteDevice(null));
        assertTrue(NetUtil.getPlatformCamera(USER).isEmpty());
        assertEquals(20, NetUtil.getAlarmMessage(21, 41, new ArrayList<AlarmMessage>()));
        assertTrue(NetUtil.getCloudFileList(null).isEmpty());
        assertTrue(NetUtil.getCloudServiceDetails(USER).isEmpty());
        // Cloud space only has to be negative and the two push calls only non-zero, so any failure
        // code passes for them.
        assertTrue(NetUtil.getCloudSpace(null, "/Netdisk") < 0);
        assertTrue(NetUtil.getPushStatus(USER, new Camera()) != 0);
        assertTrue(NetUtil.accountStatusReport(null, 1) != 0);
        assertNull(NetUtil.downloadBitmap(null));
    }
}
