/*
 * Drives the Cloud and More tabs of MainActivity, and the screens they start, against a
 * PlatformServer seeded per test, reusing the looper and view helpers of LoginActivityTest and
 * MediaTabsTest. platform() writes a seed with one account, its camera and any extra JSON, starts
 * the server and puts its address in the ipcpad.platform property. tab() sets App's name and
 * password, builds MainActivity, waits for the camera list and clicks a bottom tab. stop() undoes
 * whichever of these a test used.
 */
package com.velravik.ipcpad.activity;

import static com.velravik.ipcpad.activity.LoginActivityTest.await;
import static com.velravik.ipcpad.activity.MediaTabsTest.click;
import static com.velravik.ipcpad.activity.MediaTabsTest.fragment;
import static com.velravik.ipcpad.activity.MediaTabsTest.idle;
import static com.velravik.ipcpad.activity.MediaTabsTest.started;
import static com.velravik.ipcpad.activity.MediaTabsTest.surface;
import static com.velravik.ipcpad.activity.MediaTabsTest.text;
import static com.velravik.ipcpad.activity.MediaTabsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.entity.CloudFile;
import com.velravik.ipcpad.fragment.CloudFragment;
import com.velravik.ipcpad.fragment.MoreAboutFragment;
import com.velravik.ipcpad.fragment.MoreMessageFragment;
import com.velravik.ipcpad.fragment.MoreQRCodeFragment;
import com.velravik.ipcpad.utils.MediaFileUtil;
import com.velravik.platform.PlatformServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** The Cloud and More tabs, and the screens they open, against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class CloudMoreTabsTest {

    static final String USER = "cloud@mail.example";
    static final String PASS = "pw1";

    /**
     * Null until platform() runs; tests with a local login leave it so.
     */
    PlatformServer server;
    ActivityController<MainActivity> main;

    @After
    public void stop() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        System.clearProperty("ipcpad.platform");
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the platform stand-in with one account (and its cloud size) and the given extra seed. */
    void platform(int cloudSize, String extra) throws Exception {
        // The media files the seeded cloud files name: 2048 bytes of video and 64 of image.
        File dir = Files.createTempDirectory("platform").toFile();
        Files.write(new File(dir, "rec01.mp4").toPath(), new byte[2048]);
        Files.write(new File(dir, "rec01.jpg").toPath(), new byte[64]);
        File seed = new File(dir, "seed.json");
        // extra is spliced inside the top-level object, so it must be empty or begin with a comma.
        Files.write(seed.toPath(), ("{\"accounts\":[{\"loginName\":\"" + USER + "\",\"password\":\"" + PASS
                + "\",\"cloudSize\":" + cloudSize + ",\"cloudTime\":24,\"cameras\":[{\"sn\":\"VRK100001\",\"name\":\"Front door\"}]}]"
                + extra + "}").getBytes("UTF-8"));
        server = PlatformServer.start(0, seed.getPath());
        // The address uses the port the started server reports.
        System.setProperty("ipcpad.platform", "127.0.0.1:" + server.getPort());
    }

    /** The main screen of the given login ("" = local), showing the tab of the given button. */
    MainActivity tab(String user, int button) {
        App.getInstance().setLoginName(user);
        App.getInstance().setPassword(PASS);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until ConnectManager holds cameras, then resets toasts so later toast() checks see
        // only what the tab click causes.
        await(() -> !ConnectManager.getInstance().getAllCamera().isEmpty());
        ShadowToast.reset();
        main.get().findViewById(button).performClick();
        idle();
        return main.get();
    }

    static boolean shown(Activity a, int id) {
        // findViewById is null when the current layout lacks the id, which counts as not shown.
        return a.findViewById(id) != null && a.findViewById(id).isShown();
    }

    @Test
    public void cloudIsNotOpenForALocalLoginOrAnAccountWithoutIt() throws Exception {
        // A local login ("") shows the not-open layout at once; an account with cloudSize 0 shows
        // it only after the platform answers, hence the await.
        assertTrue(shown(tab("", R.id.bt_main_bottom_4), R.id.layout_cloud_not_open));
        // Destroyed here because tab() replaces main and stop() destroys only the last one.
        main.pause().stop().destroy();
        platform(0, "");
        MainActivity a = tab(USER, R.id.bt_main_bottom_4);
        await(() -> shown(a, R.id.layout_cloud_not_open));
    }

    @Test
    public void cloudFilesAreListedAndPlayed() throws Exception {
        // Two cloud files for the one seeded camera.
        platform(5, ",\"cloudFiles\":[{\"sn\":\"VRK100001\",\"name\":\"rec01.mp4\",\"file\":\"rec01.mp4\"},"
                + "{\"sn\":\"VRK100001\",\"name\":\"rec01.jpg\",\"file\":\"rec01.jpg\"}]");
        MainActivity a = tab(USER, R.id.bt_main_bottom_4);
        await(() -> shown(a, R.id.layout_cloud_data));
        CloudFragment f = fragment(a, CloudFragment.class);
        AdapterView<?> cams = f.getView().findViewById(R.id.lv_cloud_device);
        AdapterView<?> grid = f.getView().findViewById(R.id.gv_cloud_file);
        assertEquals(1, cams.getCount());
        TextView size = cams.getAdapter().getView(0, null, cams).findViewById(R.id.tv_cloud_device_item_size);
        // 2048 + 64 = 2112 bytes is about 0.002 MB, which two decimals show as 0.00MB.
        await(() -> (text(R.string.cloud_storage_size_used) + "0.00MB").equals(size.getText().toString()));
        // The grid settles at one entry, the mp4, though the seed lists two files.
        await(() -> grid.getCount() == 1);
        CloudFile file = (CloudFile) grid.getAdapter().getItem(0);
        assertEquals("rec01.mp4", file.getName());
        // Building the item's view starts its thumbnail load, which the next line waits for.
        grid.getAdapter().getView(0, null, grid);
        await(() -> MediaFileUtil.getImageCache(file.getCacheFileName()) != null); // its thumbnail

        click(grid, 0);
        Intent i = started(a, CloudFilePlayActivity.class);
        // The media info must be registered for the file's URL before the activity prepares its
        // player: 5000 ms long, with no prepare delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getUrl()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        CloudFilePlayActivity p = Robolectric.buildActivity(CloudFilePlayActivity.class, i).setup().get();
        SurfaceView sv = p.findViewById(R.id.sv_cloud_file_play);
        // Robolectric creates no surface, so the callback is invoked directly; idle then runs the
        // prepare and start.
        surface(sv).surfaceCreated(sv.getHolder());
        idle();
        // mediaPlayer is private, so reflection reads it to check its shadow's state.
        Field player = CloudFilePlayActivity.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) player.get(p)).getState());
    }

    /**
     * Sets the account for each new screen and resets toasts so only this screen's toasts are
     * seen.
     */
    CloudServiceApplyActivity apply() {
        App.getInstance().setLoginName(USER);
        App.getInstance().setPassword(PASS);
        ShadowToast.reset();
        return Robolectric.buildActivity(CloudServiceApplyActivity.class).setup().get();
    }

    @Test
    public void cloudServiceShowsTheSizeAndAppliesForMore() throws Exception {
        platform(5, "");
        CloudServiceApplyActivity a = apply();
        TextView size = a.findViewById(R.id.tv_cloud_apply_current_size);
        // The seed's cloudSize of 5.
        await(() -> "5 GB".equals(size.getText().toString()));
        a.findViewById(R.id.bt_cloud_apply).performClick(); // nothing chosen yet
        await(() -> text(R.string.cloud_storage_apply_no_info).equals(toast()));
        a.findViewById(R.id.et_cloud_apply_size).performClick();
        // Clicking the size field opens a dialog, and its seek bar is moved to 3 by
        // MediaTabsTest.seek.
        SeekBar bar = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sb_cloud_apply_time);
        MediaTabsTest.seek(bar, 3);
        a.findViewById(R.id.bt_cloud_apply).performClick();
        await(() -> text(R.string.cloud_storage_apply_setting_ok).equals(toast()));
        // The 5 GB held plus the 3 chosen gives 8 GB.
        assertEquals("8 GB", size.getText().toString());
        // A new apply screen reads back the seed's cloudTime of 24.
        TextView time = apply().findViewById(R.id.et_cloud_apply_time);
        await(() -> "24".equals(time.getText().toString())); // the duration shown is the one sent
    }

    @Test
    public void cloudServiceSaysSoWhenThePlatformFails() throws Exception {
        platform(5, "");
        // Stopped before the screen opens, so its first request fails.
        server.stop();
        server = null;
        CloudServiceApplyActivity a = apply();
        await(() -> text(R.string.cloud_storage_apply_getting_fail).equals(toast()));
        platform(5, ""); // back again: applying works, the current size stays unknown
        a.findViewById(R.id.et_cloud_apply_size).performClick();
        MediaTabsTest.seek(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sb_cloud_apply_time), 3);
        a.findViewById(R.id.bt_cloud_apply).performClick();
        await(() -> text(R.string.cloud_storage_apply_setting_ok).equals(toast()));
    }

    @Test
    public void moreShowsAboutMessagesAndHelp() throws Exception {
        StringBuilder alarms = new StringBuilder();
        // 25 alarms, more than the first page holds.
        for (int i = 0; i < 25; i++) {
            alarms.append(i == 0 ? "" : ",").append("{\"loginName\":\"" + USER + "\",\"title\":\"Motion\",\"daId\":\"VRK100001\","
                    + "\"type\":1,\"content\":\"alarm " + i + "\",\"sendTime\":\"2024-01-01 10:00:00\"}");
        }
        platform(0, ",\"alarmMessages\":[" + alarms + "],\"systemMessages\":[{\"title\":\"Hello\",\"content\":\"hi\",\"sendTime\":\"t\"}]");
        MainActivity a = tab(USER, R.id.bt_main_bottom_5);
        assertNotNull(fragment(a, MoreAboutFragment.class));
        a.findViewById(R.id.layout_main_more_message).performClick();
        idle();
        View msg = fragment(a, MoreMessageFragment.class).getView();
        AdapterView<?> alarm = msg.findViewById(R.id.lv_main_more_message_alarm);
        await(() -> alarm.getCount() == 23); // header + messages 0..20 + the "more" footer
        TextView tips = alarm.findViewById(R.id.text_pull_refresh_tips);
        TextView type = alarm.getAdapter().getView(1, null, alarm).findViewById(R.id.tv_list_item_message_alarm_type);
        assertEquals("(" + text(R.string.main_more_message_type_sport) + ")", type.getText().toString());
        // "More" loads the remaining 4: header + 25 messages + footer = 27.
        alarm.findViewById(R.id.tv_pull_refresh).performClick();
        await(() -> alarm.getCount() == 27);
        alarm.findViewById(R.id.tv_pull_refresh).performClick();
        await(() -> alarm.getCount() == 26); // nothing more: the footer goes
        // Scrolls away from the top of the list.
        alarm.setSelection(12);
        idle();
        assertTrue(alarm.getFirstVisiblePosition() > 0);
        pullDown(alarm); // away from the top a pull does not refresh
        // The tip keeps its pull-down text: no refresh started.
        assertEquals(text(R.string.pull_refresh_down), tips.getText().toString());
        alarm.setSelection(0);
        idle();
        pullDown(alarm);
        await(() -> alarm.getCount() == 23); // pulled down: the first page again

        msg.findViewById(R.id.btn_main_more_message_tab_system).performClick();
        AdapterView<?> system = msg.findViewById(R.id.lv_main_more_message_system);
        assertTrue(system.isShown());
        // One system message: header + message + footer = 3; its "more" finds nothing and drops
        // the footer, leaving 2.
        await(() -> system.getCount() == 3);
        system.findViewById(R.id.tv_pull_refresh).performClick();
        await(() -> system.getCount() == 2);

        a.findViewById(R.id.layout_main_more_help).performClick();
        started(a, HelpActivity.class);
    }

    static void pullDown(View list) {
        // DOWN at y 0, MOVE to 20 and then 3000, and UP at 3000: a 3000-pixel drag sent straight
        // to the list.
        for (int y : new int[] {0, 20, 3000}) {
            list.onTouchEvent(MotionEvent.obtain(0, 0, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 3000, 0));
    }

    @Test
    public void moreShowsOnePanelAfterATabChange() {
        // A local login: no server is needed for these panels.
        MainActivity a = tab("", R.id.bt_main_bottom_5);
        ViewGroup panels = a.findViewById(R.id.layout_main_more_container);
        a.findViewById(R.id.layout_main_more_message).performClick();
        idle();
        // Each return to the More tab must bring back the message panel alone, not add a second
        // one.
        for (int i = 0; i < 2; i++) {
            a.findViewById(R.id.bt_main_bottom_1).performClick();
            idle();
            a.findViewById(R.id.bt_main_bottom_5).performClick();
            idle();
            assertEquals(1, panels.getChildCount());
            assertTrue(fragment(a, MoreMessageFragment.class).getView().isShown());
        }
        // The about panel replaces the message panel, keeping one child.
        a.findViewById(R.id.layout_main_more_about).performClick();
        idle();
        assertEquals(1, panels.getChildCount());
        assertTrue(fragment(a, MoreAboutFragment.class).getView().isShown());
    }

    @Test
    public void moreLogsATvInByQrCode() throws Exception {
        platform(0, "");
        MainActivity a = tab(USER, R.id.bt_main_bottom_5);
        // The token the server issued; only this one should log the TV in.
        String token = server.newTvToken();
        // Three scans: another product, the right product with an unknown random token, and the
        // right product with the issued token.
        String[] codes = {"product:other,action:login,token:" + token,
                "product:velravik_iptv_client,action:login,token:" + java.util.UUID.randomUUID(),
                "product:velravik_iptv_client,action:login,token:" + token};
        // toasts[0] is never read: the first scan shows no ok button, so nothing is clicked.
        int[] toasts = {0, R.string.main_more_login_iptv_fail, R.string.main_more_login_iptv_ok};
        for (int i = 0; i < codes.length; i++) {
            a.findViewById(R.id.layout_main_more_qrcode).performClick();
            idle();
            Intent scan = started(a, QRCodeCaptureActivity.class);
            // The scanner is started with a type extra of 1.
            assertEquals(1, scan.getIntExtra("type", 0));
            shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("code", codes[i]));
            idle();
            View qr = fragment(a, MoreQRCodeFragment.class).getView();
            ImageView status = qr.findViewById(R.id.iv_more_qrcode_text);
            View ok = qr.findViewById(R.id.btn_more_qrcode_ok);
            // Only the wrong-product code shows the fail image and hides ok; the unknown token
            // passes the scan check and fails only at the server, with the fail toast.
            assertEquals(i == 0 ? R.drawable.qrcode_text_fail : R.drawable.qrcode_text_ok,
                    shadowOf(status.getDrawable()).getCreatedFromResId());
            assertEquals(i > 0, ok.isShown());
            if (i > 0) {
                ShadowToast.reset();
                ok.performClick();
                await(() -> toast() != null);
                assertEquals(text(toasts[i]), toast());
            }
        }
        // The server has recorded this login for the issued token.
        assertEquals(USER, server.getTvLogin(token));
        View qr = fragment(a, MoreQRCodeFragment.class).getView();
        // After the login the QR panel is back on its default background.
        assertTrue(qr.findViewById(R.id.iv_more_qrcode_bg_default).isShown());
        a.findViewById(R.id.layout_main_more_qrcode).performClick();
        idle();
        shadowOf(a).receiveResult(started(a, QRCodeCaptureActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("code", codes[2]));
        idle();
        // Cancel after a scan also returns the panel to the default background.
        qr.findViewById(R.id.btn_more_qrcode_cancel).performClick();
        assertTrue(qr.findViewById(R.id.iv_more_qrcode_bg_default).isShown());
    }
}
