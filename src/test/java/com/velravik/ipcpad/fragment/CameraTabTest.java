package com.velravik.ipcpad.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.activity.APModeActivity;
import com.velravik.ipcpad.activity.AddDeviceActivity;
import com.velravik.ipcpad.activity.LanDeviceSettingActivity;
import com.velravik.ipcpad.activity.MainActivity;
import com.velravik.ipcpad.activity.SettingActivity;
import com.velravik.ipcpad.entity.RecordFileItem;
import com.velravik.ipcpad.holder.CameraVideoHolder;
import com.velravik.ipcpad.utils.MediaFileUtil;
import com.velravik.ipcpad.utils.SingleThreadTaskQueue;
import com.velravik.ipcpad.view.CameraVideoView;
import com.velravik.platform.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The camera tab and the screens it opens, against the camera SDK and platform stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class CameraTabTest {
    /**
     * Camera fixture, one line per camera, written to a file whose path goes into the
     * ipcpad.cameras property. The tests tie the lines to outcomes: CAM1 connects and CAM2 shows a
     * wrong password. CAM3 shows offline, and CAM4, on 10.0.0.x, shows a network error once the
     * phone is on 192.168.1.x. CAM5 never appears in the LAN list.
     */
    static final String CAMS = "CAM1|Alpha|admin|192.168.1.64|255.255.255.0|192.168.1.1|m1|80|1|1|0\n"
            + "CAM2|Bravo|secret9|192.168.1.65|255.255.255.0|192.168.1.1|m2|80|1|1|0\n"
            + "CAM3|Charlie|admin|192.168.1.66|255.255.255.0|192.168.1.1|m3|80|1|0|0\n"
            + "CAM4|Delta|admin|10.0.0.23|255.255.255.0|10.0.0.1|m4|80|1|1|0\n"
            + "CAM5|Echo|admin|172.16.5.10|255.255.0.0|172.16.0.1|m5|80|0|1|0\n"
            + "CAM6|Foxtrot|admin|192.168.1.67|255.255.255.0|192.168.1.1|m6|80|1|1|0\n"
            + "CAM7|Golf|admin|192.168.1.68|255.255.255.0|192.168.1.1|m7|80|1|1|0\n";
    /**
     * Login name of the seeded online account; start(USER) gives the account's list and start("")
     * the LAN list.
     */
    static final String USER = "anna@mail.example";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set only by account; tearDown stops it only when non-null, so tests without an account start
     * no server.
     */
    PlatformServer server;
    MainActivity main;
    ListView lv;
    /** the row text the list last showed, by serial (read when the adapter tells of a change) */
    final Map<String, String> shown = new HashMap<String, String>();

    @Before
    public void setUp() throws Exception {
        // A fresh fixture for every test. ConnectManager and MediaFileUtil are process-wide, so
        // they are reset here, or the previous test's state would carry over.
        cameras(CAMS);
        ConnectManager.getInstance().clearCamera();
        MediaFileUtil.uninit();
    }

    @After
    public void tearDown() {
        // Both properties are cleared so the next test reads neither this test's fixture file nor
        // this server's port.
        System.clearProperty("ipcpad.cameras");
        System.clearProperty("ipcpad.platform");
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Each call writes a new temporary file and repoints the property, so a later call replaces
     * the fixture in the middle of a test, as networkErrorIsFixedOnTheLanScreen does for CAM2.
     */
    void cameras(String lines) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), lines.getBytes("UTF-8"));
        System.setProperty("ipcpad.cameras", f.getPath());
    }

    /** An account (password pw) with the given cameras "sn:name", on the platform stand-in. */
    void account(String... cams) throws Exception {
        // The JSON is built by hand: one account with password pw, where each "sn:name" argument
        // becomes a camera whose device password is admin.
        StringBuilder json = new StringBuilder("{\"accounts\":[{\"loginName\":\"" + USER + "\",\"password\":\"pw\",\"cameras\":[");
        for (String c : cams) {
            String[] p = c.split(":");
            // A comma goes before every camera entry except the first, found by the builder still
            // ending in '['. With no arguments the camera list stays [], which
            // addedCameraAppearsConnectsAndPlays relies on for its empty-list toast.
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"sn\":\"").append(p[0])
                    .append("\",\"name\":\"").append(p[1]).append("\",\"password\":\"admin\"}");
        }
        File seed = tmp.newFile();
        Files.write(seed.toPath(), json.append("]}]}").toString().getBytes("UTF-8"));
        server = PlatformServer.start(0, seed.getPath());
        System.setProperty("ipcpad.platform", "127.0.0.1:" + server.getPort());
        // Stores the seeded password in the app, to pair with the login name that start sets.
        App.getInstance().setPassword("pw");
    }

    /** The phone on Wi-Fi 192.168.1.10/24 (DHCP server given or not). */
    static void wifi(boolean dhcp) {
        Context c = App.getInstance();
        // Robolectric shadows: the active network is reported as connected Wi-Fi, and the
        // addresses come from WifiManager's DhcpInfo.
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        DhcpInfo d = new DhcpInfo();
        d.ipAddress = ip(10);
        // DhcpInfo ints keep the first address byte lowest, so 0x00ffffff reads as 255.255.255.0.
        d.netmask = 0x00ffffff;
        d.gateway = ip(1);
        d.dns1 = ip(1);
        d.dns2 = ip(2);
        d.serverAddress = dhcp ? ip(1) : 0;
        shadowOf((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(d);
    }

    static int ip(int last) {
        // Packs 192.168.1.last with the first octet in the low byte, the order DhcpInfo uses. For
        // example, ip(10) = 0xC0 + 0xA800 + 0x10000 + 0x0A000000 = 0x0A01A8C0.
        return 192 | 168 << 8 | 1 << 16 | last << 24;
    }

    void start(String login) {
        // Set before the activity is built: as the tests show, an empty name gives the LAN list
        // and USER gives the account's list.
        App.getInstance().setLoginName(login);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        lv = (ListView) main.findViewById(R.id.lv_main);
        // The observer copies every camera row's name text into shown, keyed by serial, at each
        // data change. awaitShown reads that copy, which lets a test check a status the list
        // showed before a later redraw replaced it. Rows are read from position 1 here and in pos,
        // so position 0 is never taken for a camera.
        lv.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                for (int i = 1; i < lv.getAdapter().getCount(); i++) {
                    shown.put(sn(i), text(i));
                }
            }
        });
    }

    String sn(int pos) {
        return ((TextView) row(pos).findViewById(R.id.tv_camera_item_sn)).getText().toString();
    }

    String text(int pos) {
        return ((TextView) row(pos).findViewById(R.id.tv_camera_item_name)).getText().toString();
    }

    View row(int pos) {
        // No view is passed for reuse, so each call builds a fresh row from the adapter's current
        // data; every read therefore reflects the latest state.
        return lv.getAdapter().getView(pos, null, lv);
    }

    int pos(String sn) {
        for (int i = 1; i < lv.getAdapter().getCount(); i++) {
            if (sn(i).equals(sn)) {
                return i;
            }
        }
        // Returns -1 when the serial is not listed; the tests assert this for cameras that must
        // stay out of the list.
        return -1;
    }

    String text(String sn) {
        int p = pos(sn);
        // Returns null rather than failing, so awaitText's equals check simply stays false until
        // the row appears.
        return p < 0 ? null : text(p);
    }

    void awaitText(String sn, String text) {
        await(() -> text.equals(text(sn)));
    }

    void awaitShown(String sn, String text) {
        await(() -> text.equals(shown.get(sn)));
    }

    /** Taps a camera in the list (after the list's 1.5 s click lock). */
    void click(String sn) {
        // The fake clock moves 1.6 s forward, past the list's 1.5 s lock. Without this, a second
        // click in one test would fall inside the lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        await(() -> pos(sn) >= 0); // the list fills from a background discovery
        int p = pos(sn);
        // The row's own view, position and id are passed, as a real tap would deliver them to the
        // item listener.
        lv.performItemClick(row(p), p, lv.getAdapter().getItemId(p));
        idle();
    }

    CameraVideoView tile(int i) {
        // Indexes 0 to 3 pick one of the four fixed tile views; any other index throws
        // ArrayIndexOutOfBoundsException.
        return (CameraVideoView) main.findViewById(new int[] {R.id.cvv_main_0, R.id.cvv_main_1, R.id.cvv_main_2,
                R.id.cvv_main_3}[i]);
    }

    /** Picks tile i and plays the camera in it. */
    CameraVideoView play(int i, String sn) {
        // Tapping first makes tile i the target, so the camera clicked next opens there; play then
        // waits until that tile reports open video.
        tap(tile(i));
        click(sn);
        CameraVideoView t = tile(i);
        await(t::isOpenVideo);
        return t;
    }

    static void tap(CameraVideoView t) {
        touch(t, MotionEvent.ACTION_DOWN, 100, 100);
        touch(t, MotionEvent.ACTION_UP, 100, 100);
    }

    static void touch(CameraVideoView t, int action, float... xy) {
        // Builds one MotionEvent with a pointer for each (x, y) pair, with pointer ids 0 to n-1.
        // For example, touch(t, ACTION_MOVE, 100, 100, 200, 100) gives two pointers, at x 100 and
        // x 200. An odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        // Down time and event time are both set to now for every event, so no time elapses within
        // a gesture as the view sees it.
        long now = SystemClock.uptimeMillis();
        // The event goes to the tile's sv_camera_video child rather than the tile itself; the main
        // looper is idled afterwards so any handling posted from it runs before the next step.
        t.findViewById(R.id.sv_camera_video).dispatchTouchEvent(
                MotionEvent.obtain(now, now, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    static void button(Activity a, int id) {
        button(a.getWindow().getDecorView(), id);
    }

    static void button(View parent, int id) {
        parent.findViewById(id).performClick();
        idle();
    }

    /** Waits for the toast of a string (the part before any %s), then forgets the toasts shown; the last one's text. */
    static String toast(int res) {
        // The prefix check is for format strings. For capture_ok, the toast holds a filled-in file
        // name, so only its text before %s can match; the full text is returned for the caller to
        // compare.
        String want = App.getInstance().getString(res);
        await(() -> ShadowToast.showedToast(want) || String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith(want.split("%s")[0]));
        String shown = String.valueOf(ShadowToast.getTextOfLatestToast());
        // The reset lets a later call for the same string wait for a new toast instead of matching
        // this one.
        ShadowToast.reset();
        return shown;
    }

    /** A field of the camera as the SDK stand-in holds it. */
    static Object camera(String sn, String field) {
        try {
            Method m = Class.forName("spider.szc.Sim").getDeclaredMethod("cam", String.class);
            m.setAccessible(true);
            Object cam = m.invoke(null, sn);
            Field f = cam.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(cam);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void await(BooleanSupplier done) {
        // Polls every 50 ms for up to 20 s of wall time. Each round idles the main looper, so
        // results that background threads post to it are handled. The condition is checked before
        // the first idle, so one that is already true returns without running pending main-thread
        // work.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            idle();
            sleep(50);
        }
    }

    static AlertDialog dialog() {
        // Returns the most recent AlertDialog shown, so a test must read it right after the step
        // that opens it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    Fragment fragment() {
        return main.getFragmentManager().findFragmentById(R.id.fragment_main_container);
    }

    void menu(String sn, int item) {
        // Calls the fragment's context-menu handler directly, skipping the long press. The menu
        // item's getMenuInfo reports the camera's row and position. As the online test shows, item
        // 0 opens settings and item 1 asks to delete.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(pos(sn)), pos(sn), 0);
        fragment().onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        idle();
    }

    // ---- 1. the device list and each camera's connect status ----

    @Test
    public void localListShowsEachCamerasStatus() {
        // An empty login name gives the local list, filled by LAN discovery from the fixture.
        start("");
        awaitText("CAM1", "Alpha(connected)");
        awaitText("CAM2", "Bravo(wrong password)");
        awaitText("CAM3", "Charlie(offline)");
        assertEquals(-1, pos("CAM5")); // not on the LAN
        // Checks the status dot's drawable resource for a connected camera and for a
        // wrong-password camera.
        assertEquals(R.drawable.camera_dot_online,
                shadowOf(row(pos("CAM1")).findViewById(R.id.iv_camera_item_dot).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.camera_dot_password,
                shadowOf(row(pos("CAM2")).findViewById(R.id.iv_camera_item_dot).getBackground()).getCreatedFromResId());
        // In the local list the list button is labelled for entering AP mode;
        // apModeSetsUpTheCameraAndLogsOut presses it.
        assertEquals(main.getString(R.string.ap_mode_enter), ((TextView) main.findViewById(R.id.bt_main_list)).getText());
    }

    @Test
    public void onlineListIsTheAccountsCamerasWithSettingsAndDelete() throws Exception {
        // Only CAM1 and CAM5 are on the account, and the account's names replace the fixture's.
        // CAM5 is listed here even though LAN discovery never finds it.
        account("CAM1:Door", "CAM5:Shop");
        start(USER);
        awaitText("CAM1", "Door(connected)");
        awaitText("CAM5", "Shop(connected)");
        assertEquals(-1, pos("CAM6")); // on the LAN only

        menu("CAM1", 0);
        Intent settings = shadowOf(main).getNextStartedActivity();
        // Item 0 starts SettingActivity, and the serial travels in the "sn" extra.
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("CAM1", settings.getStringExtra("sn"));

        menu("CAM5", 1);
        // Delete goes through a confirm dialog; its positive button removes CAM5, and the delete
        // toast follows.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(R.string.device_list_delete_ok);
        assertEquals(-1, pos("CAM5"));
        // With the login name cleared, the same delete is refused with a toast.
        App.getInstance().setLoginName("");
        menu("CAM1", 1);
        toast(R.string.device_list_logined_to_operate);
    }

    // ---- 2-8. live video, full screen, snapshot, record, audio, talk, PTZ, close ----

    @Test
    public void fourTilesPlayCloseAndSwitch() {
        start("");
        // CAM7's status is awaited first; click still waits for each serial on its own.
        awaitText("CAM7", "Golf(connected)");
        CameraVideoView t0 = play(0, "CAM1");
        // The title shows the name and serial of the selected tile's camera.
        assertEquals("Alpha(CAM1)", ((TextView) main.findViewById(R.id.tv_main_title)).getText().toString());
        CameraVideoView t1 = play(1, "CAM4");
        play(2, "CAM6");
        play(3, "CAM7");
        // Only the selected tile's window marker is visible; tile 3 was picked last, so its marker
        // shows and tile 0's does not.
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_main_window_3).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_main_window_0).getVisibility());
        for (int i = 0; i < 4; i++) {
            assertTrue(tile(i).isOpenVideo());
        }

        // Tile 1 is tapped before its close button is pressed.
        tap(t1);
        button(t1, R.id.bt_camera_video_control_close);
        await(() -> t1.isEmpty() && !t1.isOpenVideo());

        tap(t0);
        click("CAM4"); // tile 0 switches to another camera
        // t0 already plays CAM1, and picking CAM4 replaces it. The wait also needs isLodding to be
        // false, so the title is read only after the switch has settled.
        await(() -> t0.isOpenVideo() && !t0.isLodding()
                && "Delta(CAM4)".equals(((TextView) main.findViewById(R.id.tv_main_title)).getText().toString()));
    }

    @Test
    public void cameraChosenAgainBeforeTheFirstStartRanPlays() throws Exception {
        start("");
        awaitText("CAM4", "Delta(connected)");
        CameraVideoView t = tile(0);
        // The tile's private taskQueue is reached by reflection so a test task can occupy it.
        Field queue = CameraVideoView.class.getDeclaredField("taskQueue");
        queue.setAccessible(true);
        // The running latch proves the blocking task has started before any click. The hold latch
        // keeps it there until both clicks are queued behind it.
        CountDownLatch running = new CountDownLatch(1), hold = new CountDownLatch(1);
        ((SingleThreadTaskQueue) queue.get(t)).addTask(() -> {
            running.countDown();
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        running.await();
        click("CAM1"); // its start waits behind the running task
        click("CAM4"); // and is dropped for this one
        hold.countDown();
        await(() -> t.isOpenVideo() && !t.isLodding());
        // The later choice wins: the title names CAM4, not CAM1.
        assertEquals("Delta(CAM4)", ((TextView) main.findViewById(R.id.tv_main_title)).getText().toString());
    }

    @Test
    public void frameCheckRunsAgainAfterAStop() {
        // The holder is built with null and zeros, needing no activity, to check that its frame
        // check starts again after a stop.
        CameraVideoHolder h = new CameraVideoHolder(null, 0, 0);
        AtomicInteger checks = new AtomicInteger();
        // The listener counts each call and returns true.
        h.setOnFrameIntervalListener(interval -> checks.incrementAndGet() > 0);
        h.startCheckDataComming();
        await(() -> checks.get() > 0);
        h.stopCheckDataComming();
        // The count is taken after the stop; the restart must push it past this value.
        int before = checks.get();
        h.startCheckDataComming();
        await(() -> checks.get() > before);
        h.stopCheckDataComming();
    }

    @Test
    public void doubleTapGoesFullScreenAndBack() {
        start("");
        CameraVideoView t = play(0, "CAM1");
        // Two quick taps make a double tap; full screen hides the list, the title and the bottom
        // bar.
        tap(t);
        tap(t);
        assertEquals(View.GONE, main.findViewById(R.id.layout_main_list).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_main_title).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_main_bottom).getVisibility());
        // Lets 600 ms of fake time pass so the next two taps count as a new double tap rather than
        // continuing the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        tap(t);
        tap(t);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_main_list).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_main_bottom).getVisibility());
    }

    @Test
    public void snapshotAndRecordingAreSavedUnderTheCamera() {
        start("");
        CameraVideoView t = play(0, "CAM1");
        button(t, R.id.bt_camera_video_control_capture);
        // The toast's full text is kept for the file-name check below.
        String shown = toast(R.string.capture_ok);
        List<String> photos = MediaFileUtil.getImagePath("CAM1");
        assertEquals(1, photos.size());
        String name = new File(photos.get(0)).getName(); // the storage folder holds a "_"
        assertTrue(name.startsWith("CAM1_"));
        // substring(5) drops "CAM1_", which is five characters, so the toast is expected to name
        // the file from after its first "_". For example, CAM1_ followed by 17 digits and .jpg
        // gives the 17 digits and .jpg.
        assertEquals(main.getString(R.string.capture_ok, name.substring(5)), shown);

        button(t, R.id.bt_camera_video_control_videotape);
        toast(R.string.recording);
        // The recording runs for 2.5 s of fake main-thread time plus 300 ms of real time for
        // background work before it is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        sleep(300);
        button(t, R.id.bt_camera_video_control_videotape);
        // The record item names the camera and carries a non-empty record time, unlike an empty
        // file in MediaFileUtilTest.
        List<RecordFileItem> records = MediaFileUtil.getRecordFileItem("CAM1");
        assertEquals(1, records.size());
        assertEquals("Alpha", records.get(0).getCameraName());
        assertFalse(records.get(0).getRecordTime().isEmpty());
    }

    @Test
    public void recordingThatCannotStartSaysSo() {
        start("");
        CameraVideoView t = play(0, "CAM1");
        ConnectManager.getInstance().destroyConnect("CAM1"); // the link drops
        button(t, R.id.bt_camera_video_control_videotape);
        toast(R.string.record_fail);
        // A failed start must leave the record dot hidden.
        assertEquals(View.INVISIBLE, t.findViewById(R.id.layout_camera_video_record_dot).getVisibility());
    }

    @Test
    public void listenTalkAndPtz() {
        start("");
        CameraVideoView t = play(0, "CAM1");
        button(t, R.id.bt_camera_video_control_sound);
        toast(R.string.audio_open_ok);
        // Turning audio on switches the sound button's drawable.
        assertEquals(R.drawable.camera_control_sound_on,
                shadowOf(t.findViewById(R.id.bt_camera_video_control_sound).getBackground()).getCreatedFromResId());
        button(t, R.id.bt_camera_video_control_talk);
        toast(R.string.talk_open_ok);
        button(t, R.id.bt_camera_video_control_talk);
        toast(R.string.talk_close_ok);

        touch(t, MotionEvent.ACTION_DOWN, 200, 100);
        touch(t, MotionEvent.ACTION_MOVE, 150, 100); // drag left
        await(() -> Integer.valueOf(1).equals(camera("CAM1", "dx")));
        touch(t, MotionEvent.ACTION_UP, 150, 100);
        await(() -> Integer.valueOf(0).equals(camera("CAM1", "dx")));

        touch(t, MotionEvent.ACTION_DOWN, 100, 100);
        touch(t, MotionEvent.ACTION_MOVE, 100, 100, 200, 100);
        touch(t, MotionEvent.ACTION_MOVE, 80, 100, 220, 100); // fingers apart
        await(() -> Integer.valueOf(1).equals(camera("CAM1", "dz")));
        touch(t, MotionEvent.ACTION_UP, 80, 100);
        await(() -> Integer.valueOf(0).equals(camera("CAM1", "dz")));
    }

    // ---- 9. wrong password ----

    @Test
    public void wrongPasswordIsEnteredAgainAndConnects() {
        start("");
        awaitText("CAM2", "Bravo(wrong password)");
        click("CAM2");
        // Tapping a wrong-password camera opens a dialog with a password field and a repeat field.
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.et_device_list_modify_password)).setText("secret9");
        ((EditText) d.findViewById(R.id.et_device_list_modify_repassword)).setText("other");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // When the two entries differ, only the error toast follows, so the dialog is opened again
        // below.
        toast(R.string.device_list_modify_repassword_error);

        click("CAM2");
        d = dialog();
        ((EditText) d.findViewById(R.id.et_device_list_modify_password)).setText("secret9");
        ((EditText) d.findViewById(R.id.et_device_list_modify_repassword)).setText("secret9");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // awaitShown is used because the row text is only caught as the observer recorded it.
        awaitShown("CAM2", "Bravo(connected)");
    }

    // ---- 10. network error, fixed on the LAN settings screen (and 1. a LAN connect that times out) ----

    @Test
    public void networkErrorIsFixedOnTheLanScreen() throws Exception {
        // The phone's Wi-Fi has no DHCP server, so serverAddress stays 0.
        wifi(false);
        start("");
        awaitText("CAM1", "Alpha(connected)");
        awaitText("CAM4", "Delta(network error)");
        click("CAM4");
        // The LAN settings screen is opened for a result and carries the camera's serial.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("CAM4", intent.getStringExtra("sn"));
        // The activity is built from the same intent, as the system would build it.
        LanDeviceSettingActivity lan = Robolectric.buildActivity(LanDeviceSettingActivity.class, intent).setup().get();
        String ip = ((EditText) lan.findViewById(R.id.et_setting_lan_ip)).getText().toString();
        // The proposed IP lies in the phone's 192.168.1.x subnet.
        assertTrue(ip, ip.startsWith("192.168.1."));
        button(lan, R.id.bt_setting_lan_ok);
        await(lan::isFinishing);
        assertEquals(1001, shadowOf(lan).getResultCode());
        // Result code 1001 is handed back to MainActivity by hand, as the framework would after
        // the screen finishes.
        shadowOf(main).receiveResult(intent, 1001, shadowOf(lan).getResultIntent());
        // shown is read right away, before any reconnect changes the text.
        assertEquals("Delta(not connected)", shown.get("CAM4")); // the list is drawn again

        click("CAM4");
        awaitShown("CAM4", "Delta(connected)");

        // Rewrites the fixture mid-test; only CAM2's line changes.
        cameras(CAMS.replace("m2|80|1", "m2|80|0")); // Bravo, found on the LAN, no longer answers there
        click("CAM2");
        // The dialog that tapping CAM2 opens is confirmed as it is.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitShown("CAM2", "Bravo(timed out)");
    }

    // ---- 11. add a camera (online) ----

    @Test
    public void addedCameraAppearsConnectsAndPlays() throws Exception {
        // An account with no cameras gives an empty online list and its toast.
        account();
        start(USER);
        toast(R.string.device_list_empty);
        // In the online list the list button opens AddDeviceActivity for a result.
        button(main, R.id.bt_main_list);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, intent).setup().get();

        // The LAN search lists found cameras; picking row 0 fills the id field with a fixture
        // serial.
        button(add, R.id.layout_add_device_lan); // picked from the LAN search
        ListView found = (ListView) add.findViewById(R.id.lv_add_device_lan);
        await(() -> found.getVisibility() == View.VISIBLE);
        found.performItemClick(null, 0, 0);
        String lanSn = ((EditText) add.findViewById(R.id.et_add_device_id)).getText().toString();
        assertTrue(lanSn.startsWith("CAM"));

        ((EditText) add.findViewById(R.id.et_add_device_id)).setText("CAM6"); // or typed (QR: QRCodeCaptureActivityTest)
        ((EditText) add.findViewById(R.id.et_add_device_name)).setText("Porch");
        ((EditText) add.findViewById(R.id.et_add_device_password)).setText("admin");
        button(add, R.id.bt_add_device_title_ok);
        await(add::isFinishing);
        // Result code 177 is handed back to MainActivity below, which then lists, connects and
        // plays the new camera.
        assertEquals(177, shadowOf(add).getResultCode());

        shadowOf(main).receiveResult(intent, 177, shadowOf(add).getResultIntent());
        awaitShown("CAM6", "Porch(connected)");
        play(0, "CAM6");

        // A second add screen, built from the same intent, must reject the serial that is already
        // on the account.
        AddDeviceActivity again = Robolectric.buildActivity(AddDeviceActivity.class, intent).setup().get();
        ((EditText) again.findViewById(R.id.et_add_device_name)).setText("Porch");
        ((EditText) again.findViewById(R.id.et_add_device_id)).setText("CAM6");
        button(again, R.id.bt_add_device_title_ok);
        toast(R.string.add_device_add_exist);
        App.getInstance().setLoginName("tester@account.example");
        button(again, R.id.bt_add_device_title_ok);
        toast(R.string.test_error);
    }

    // ---- 12. AP-mode setup (local login) ----

    @Test
    public void apModeSetsUpTheCameraAndLogsOut() throws Exception {
        // A single camera, with DHCP given on the phone's Wi-Fi.
        cameras("CAM1|Alpha|admin|192.168.1.64|255.255.255.0|192.168.1.1|m1|80|1|1|0\n");
        wifi(true);
        WifiManager wm = (WifiManager) App.getInstance().getSystemService(Context.WIFI_SERVICE);
        // The scan shows an open network, IPC-CAM1, and a secured one, HomeNet.
        shadowOf(wm).setScanResults(Arrays.asList(ap("IPC-CAM1", "[ESS]"), ap("HomeNet", "[WPA2-PSK-CCMP][ESS]")));
        joined(wm, "HomeNet"); // the phone's own network
        start("");
        button(main, R.id.bt_main_list);
        APModeActivity ap = Robolectric.buildActivity(APModeActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        ListView aps = (ListView) ap.findViewById(R.id.lv_ap_mode_wifi_list);
        // Both scan results must be listed before the steps below.
        await(() -> aps.getAdapter().getCount() == 2);

        // The scan is changed before the SSID picker opens, so the picker lists only HomeNet, and
        // its first item fills the SSID field.
        shadowOf(wm).setScanResults(Arrays.asList(ap("HomeNet", "[WPA2-PSK-CCMP][ESS]")));
        button(ap, R.id.bt_ap_mode_setting_ssid); // the SSID picker, used before a row is tapped
        shadowOf(dialog()).clickOnItem(0);
        EditText ssid = (EditText) ap.findViewById(R.id.et_ap_mode_setting_ssid);
        assertEquals("HomeNet", ssid.getText().toString());
        // Tapping the first row, IPC-CAM1, enables a network whose config carries the SSID in
        // quotes, the form WifiConfiguration uses.
        aps.performItemClick(aps.getAdapter().getView(0, null, aps), 0, 0);
        assertEquals("\"IPC-CAM1\"", shadowOf(wm).getWifiConfiguration(shadowOf(wm).getLastEnabledNetwork().first).SSID);

        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Intent state = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected);
        ShadowToast.reset();
        // A connected broadcast alone is not enough: while the joined SSID is still HomeNet, no
        // success toast appears.
        ap.sendBroadcast(state); // still the phone's own network: the wait goes on
        idle();
        assertFalse(ShadowToast.showedToast(main.getString(R.string.ap_mode_connect_success)));
        joined(wm, "IPC-CAM1");
        ap.sendBroadcast(state);
        // After IPC-CAM1 is joined, the setting frame appears and no WifiStateReceiver is left
        // registered.
        await(() -> ap.findViewById(R.id.layout_ap_mode_frame_setting).getVisibility() == View.VISIBLE);
        for (ShadowApplication.Wrapper w : shadowOf(App.getInstance()).getRegisteredReceivers()) {
            assertFalse(w.broadcastReceiver instanceof APModeActivity.WifiStateReceiver);
        }
        assertEquals("HomeNet", ssid.getText().toString()); // the phone's network, as the scan names it

        ((EditText) ap.findViewById(R.id.et_ap_mode_setting_password)).setText("homenet123");
        // OK sends the settings, and a success dialog follows; its positive button finishes the AP
        // screen while MainActivity stays.
        button(ap, R.id.bt_ap_mode_title_ok);
        await(() -> main.getString(R.string.ap_mode_setting_success).equals(
                String.valueOf(shadowOf(dialog()).getMessage())));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ap.isFinishing());
        assertFalse(main.isFinishing());
    }

    static void joined(WifiManager wm, String ssid) {
        // Gives a shadow WifiInfo the SSID and makes it the manager's connection info.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wm).setConnectionInfo(info);
    }

    static ScanResult ap(String ssid, String caps) {
        // A scan entry with a fixed signal level of -50 and the given capability string.
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.capabilities = caps;
        r.level = -50;
        return r;
    }
}
