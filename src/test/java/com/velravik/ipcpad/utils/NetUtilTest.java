package com.velravik.ipcpad.utils;

import static com.velravik.ipcpad.activity.LoginActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.activity.AddDeviceActivity;
import com.velravik.ipcpad.activity.CloudServiceApplyActivity;
import com.velravik.ipcpad.activity.MainActivity;
import com.velravik.ipcpad.entity.AlarmMessage;
import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.entity.CloudFile;
import com.velravik.ipcpad.entity.SystemMessage;
import com.velravik.platform.PlatformServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The platform jobs against the server stand-in on loopback, and NetUtil's failure mapping. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class NetUtilTest {
    static final String USER = "carl@mail.example";
    static final String PASS = "pw1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    PlatformServer server;

    void startServer(String seed) {
        server = PlatformServer.start(0, seed);
        System.setProperty("ipcpad.platform", "127.0.0.1:" + server.getPort());
        App.getInstance().setLoginName(USER);
        App.getInstance().setPassword(PASS);
    }

    @After
    public void stopServer() {
        System.clearProperty("ipcpad.platform");
        if (server != null) {
            server.stop();
        }
    }

    /** USER with 5 GB of cloud storage, camera SN1 with a clip and its thumbnail, 25 alarms, 3 notices. */
    String seed() throws Exception {
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", tmp.newFile("rec01.jpg"));
        Files.write(tmp.newFile("rec01.mp4").toPath(), new byte[1572864]);
        JSONArray alarms = new JSONArray();
        JSONArray notices = new JSONArray();
        for (int i = 0; i < 25; i++) {
            alarms.put(new JSONObject().put("loginName", USER).put("title", "alarm " + i).put("daId", "SN1"));
        }
        for (int i = 0; i < 3; i++) {
            notices.put(new JSONObject().put("title", "notice " + i));
        }
        JSONObject seed = new JSONObject()
                .put("accounts", new JSONArray().put(new JSONObject().put("loginName", USER)
                        .put("password", PASS).put("cloudSize", 5)
                        .put("cameras", new JSONArray().put(new JSONObject().put("sn", "SN1").put("name", "Door")))))
                .put("alarmMessages", alarms).put("systemMessages", notices)
                .put("cloudFiles", new JSONArray()
                        .put(new JSONObject().put("sn", "SN1").put("name", "rec01.mp4").put("file", "rec01.mp4"))
                        .put(new JSONObject().put("sn", "SN1").put("name", "rec01.jpg").put("file", "rec01.jpg")));
        File file = tmp.newFile("seed.json");
        Files.write(file.toPath(), seed.toString().getBytes("UTF-8"));
        return file.getPath();
    }

    static AddDeviceActivity addDevice(String name, String sn) {
        AddDeviceActivity a = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.et_add_device_name)).setText(name);
        ((EditText) a.findViewById(R.id.et_add_device_id)).setText(sn);
        ((EditText) a.findViewById(R.id.et_add_device_password)).setText("campw");
        ShadowToast.reset();
        a.findViewById(R.id.bt_add_device_title_ok).performClick();
        return a;
    }

    @Test
    public void anAddedCameraIsListedRenamedAndDeleted() {
        startServer(null);
        assertEquals(0, NetUtil.registAccount(USER, PASS));
        AddDeviceActivity a = addDevice("Garden", "SN9");
        await(a::isFinishing);
        assertEquals(177, shadowOf(a).getResultCode());
        addDevice("Garden", "SN9");
        await(() -> a.getString(R.string.add_device_add_exist).equals(ShadowToast.getTextOfLatestToast()));

        ConnectManager manager = ConnectManager.getInstance();
        manager.clearCamera();
        manager.autoAddCamera();
        Camera camera = manager.getAllCamera().get(0);
        assertEquals("SN9", camera.getSn());
        assertEquals("campw", camera.getPassword());
        assertEquals("admin", camera.getUsername());
        assertEquals(0, camera.getGroup());

        camera.setName("Gate");
        assertEquals(0, NetUtil.modifyDevice(camera));
        assertEquals("Gate", NetUtil.getPlatformCamera(USER).get(0).getName());
        assertEquals(0, NetUtil.deleteDevice(camera.getId()));
        assertEquals(1, NetUtil.deleteDevice(camera.getId()));
        assertTrue(NetUtil.getPlatformCamera(USER).isEmpty());
    }

    @Test
    public void messagesArePagedByTheCallersCursor() throws Exception {
        startServer(seed());
        List<AlarmMessage> alarms = new ArrayList<AlarmMessage>();
        int cursor = NetUtil.getAlarmMessage(0, 20, alarms);
        assertEquals(20, cursor);
        assertEquals(21, alarms.size());
        cursor = NetUtil.getAlarmMessage(cursor + 1, cursor + 21, alarms);
        assertEquals(24, cursor);
        assertEquals("alarm 24", alarms.get(24).title);
        assertEquals(24, NetUtil.getAlarmMessage(cursor + 1, cursor + 21, alarms));
        assertEquals(25, alarms.size());
        List<SystemMessage> notices = new ArrayList<SystemMessage>();
        assertEquals(2, NetUtil.getSystemMessage(0, 20, notices));
        assertEquals("notice 2", notices.get(2).title);
    }

    static GridView grid(MainActivity a) {
        return (GridView) a.findViewById(R.id.gv_cloud_file);
    }

    @Test
    public void theCloudTabListsTheClipAndLoadsItsThumbnail() throws Exception {
        startServer(seed());
        ConnectManager.getInstance().clearCamera();
        ConnectManager.getInstance().autoAddCamera();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.bt_main_bottom_4).performClick();
        await(() -> grid(a) != null && grid(a).getAdapter() != null && grid(a).getAdapter().getCount() == 1);
        CloudFile clip = (CloudFile) grid(a).getAdapter().getItem(0);
        assertEquals("rec01.mp4", clip.getName());
        assertEquals("1.50", clip.getSizeMB());
        await(() -> MediaFileUtil.getImageCache(clip.getCacheFileName()) != null);
    }

    @Test
    public void applyingForCloudSpaceAddsToTheAccount() throws Exception {
        startServer(seed());
        CloudServiceApplyActivity a = Robolectric.buildActivity(CloudServiceApplyActivity.class).setup().get();
        TextView current = (TextView) a.findViewById(R.id.tv_cloud_apply_current_size);
        await(() -> "5 GB".equals(current.getText().toString()));
        ShadowToast.reset();
        a.findViewById(R.id.bt_cloud_apply).performClick();
        await(() -> a.getString(R.string.cloud_storage_apply_no_info).equals(ShadowToast.getTextOfLatestToast()));

        a.findViewById(R.id.et_cloud_apply_size).performClick();
        SeekBar bar = (SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sb_cloud_apply_time);
        bar.setProgress(3);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        a.findViewById(R.id.bt_cloud_apply).performClick();
        await(() -> "8 GB".equals(current.getText().toString()));
        assertEquals(8, NetUtil.getCloudStoreSize(USER).getSize());
    }

    @Test
    public void cloudServiceChoiceAndPushSwitchArePerCamera() throws Exception {
        startServer(seed());
        Camera camera = NetUtil.getPlatformCamera(USER).get(0);
        assertTrue(NetUtil.getDeviceCloudInfo(USER, camera));
        assertFalse(camera.isOpen());
        assertEquals(2, NetUtil.getCloudServiceDetails(USER).size());
        assertTrue(NetUtil.selectCloudService(USER, camera, NetUtil.getCloudServiceDetails(USER).get(1)));
        assertTrue(NetUtil.getDeviceCloudInfo(USER, camera));
        assertTrue(camera.isOpen());
        assertEquals(2, camera.getServerTypeID());
        assertEquals(1572864 + new File(tmp.getRoot(), "rec01.jpg").length(),
                NetUtil.getCloudSpace(camera.getStorageToken(), "/Netdisk"));

        assertEquals(1, NetUtil.getPushStatus(USER, camera));
        assertEquals(0, NetUtil.setPushStatus(USER, camera, true));
        assertEquals(0, NetUtil.getPushStatus(USER, camera));
    }

    @Test
    public void aScannedTvTokenLogsTheTvIntoTheAccountOnce() throws Exception {
        startServer(seed());
        String token = server.newTvToken();
        assertTrue(NetUtil.qrcodeLoginIptv(token));
        assertEquals(USER, server.getTvLogin(token));
        assertFalse(NetUtil.qrcodeLoginIptv(token));
    }

    @Test
    public void anUnreachablePlatformGivesEachCallerItsFailure() {
        System.setProperty("ipcpad.platform", "127.0.0.1:1");
        App.getInstance().setLoginName(USER);
        assertEquals(-1, NetUtil.login(USER, PASS));
        assertEquals(-1, NetUtil.registAccount(USER, PASS));
        assertEquals(2, NetUtil.findPassword(USER));
        assertEquals(3, NetUtil.addDevice(new Camera()));
        assertEquals(1, NetUtil.deleteDevice(null));
        assertTrue(NetUtil.getPlatformCamera(USER).isEmpty());
        assertEquals(20, NetUtil.getAlarmMessage(21, 41, new ArrayList<AlarmMessage>()));
        assertTrue(NetUtil.getCloudFileList(null).isEmpty());
        assertTrue(NetUtil.getCloudServiceDetails(USER).isEmpty());
        assertNull(NetUtil.getCloudStoreSize(USER));
        assertTrue(NetUtil.getCloudSpace(null, "/Netdisk") < 0);
        assertTrue(NetUtil.getPushStatus(USER, new Camera()) != 0);
        assertTrue(NetUtil.accountStatusReport(null, 1) != 0);
        assertNull(NetUtil.downloadBitmap(null));
    }

    @Test
    public void isLanNetworkTellsWifiFromMobile() {
        assertFalse(NetUtil.isLanNetwork());
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetUtil.isLanNetwork());
    }
}
