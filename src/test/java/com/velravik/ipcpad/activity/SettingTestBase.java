/*
 * Shared fixture for the settings-screen tests. Each test gets a camera list file and a platform
 * account seed in a temporary folder, a PlatformServer, and a SettingActivity opened for one
 * serial number. The file path and the server port are published through system properties, which
 * are cleared after the test. AsyncTasks run inline, so each action completes inside the helper
 * that triggered it. The remaining helpers click, type, press OK, and read the latest toast or
 * dialog.
 */
package com.velravik.ipcpad.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.R;
import com.velravik.platform.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Settings screen opened for the owner's camera, as the camera list does, against both stand-ins. */
public abstract class SettingTestBase {
    static final String SN = "SETCAM001", USER = "owner@home.example";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    PlatformServer server;
    ConnectManager manager;
    SettingActivity act;

    @Before
    public void openSettings() throws Exception {
        File cams = tmp.newFile("cameras.txt");
        // One pipe-separated line per camera. Its serial number, name and password match the
        // seed's camera, so both sources describe the same device.
        Files.write(cams.toPath(), (SN + " | Porch | admin | 192.168.1.20 | 255.255.255.0 | 192.168.1.1"
                + " | 00:11:22:33:44:55 | 80 | 0 | 1 | 1\n").getBytes("UTF-8"));
        System.setProperty("ipcpad.cameras", cams.getPath());
        File seed = tmp.newFile("seed.json");
        Files.write(seed.toPath(), ("{\"accounts\":[{\"loginName\":\"" + USER + "\",\"password\":\"pw1\",\"cameras\":"
                + "[{\"sn\":\"" + SN + "\",\"name\":\"Porch\",\"password\":\"admin\",\"username\":\"admin\"}]}]}").getBytes("UTF-8"));
        // Port 0 is passed, and the port actually in use is read back from getPort for the
        // property below.
        server = PlatformServer.start(0, seed.getPath());
        System.setProperty("ipcpad.platform", "127.0.0.1:" + server.getPort());
        // Running AsyncTasks on the calling thread makes their results available as soon as the
        // triggering call returns. idle() then only has to drain the callbacks they posted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        App.getInstance().setLoginName(USER);
        App.getInstance().setPassword("pw1");
        manager = ConnectManager.getInstance();
        manager.init("");
        manager.autoAddCamera();
        act = Robolectric.buildActivity(SettingActivity.class, new Intent().putExtra("sn", SN)).setup().get();
        idle();
    }

    @After
    public void stopServer() {
        // Stopping the server releases its port. Clearing the properties keeps later tests from
        // reading files in a temporary folder that has been removed.
        server.stop();
        System.clearProperty("ipcpad.platform");
        System.clearProperty("ipcpad.cameras");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends View> T view(int id) {
        return act.findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void type(int id, String s) {
        ((TextView) view(id)).setText(s);
    }

    /** Presses the title OK and returns the toast it leads to. */
    String ok() {
        // The toast record is cleared first, so the text returned can only come from this press.
        ShadowToast.reset();
        click(R.id.bt_setting_title_ok);
        return ShadowToast.getTextOfLatestToast();
    }

    void assertToast(int res, String shown) {
        assertEquals(act.getString(res), shown);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks item i of the list dialog the last click opened. */
    static void pick(int i) {
        shadowOf(dialog()).clickOnItem(i);
        idle();
    }

    static void positive(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
