/*
 * Tests the Photos and Video tabs of MainActivity and the screens they open, using files saved
 * through MediaFileUtil and cameras reached through ConnectManager. Each helper performs one
 * gesture and then drains the main looper: tab opens a local-session main screen on one tab,
 * fragment finds the visible panel of a class, click and delete tap a row or long-press and
 * confirm it, and seek replays a user drag on a SeekBar. Camera connection, recording, decoding
 * and SD-card paging happen off the main thread, so the tests wait on conditions with
 * LoginActivityTest.await instead of asserting at once. The main controller lives in a field so
 * closeMain can tear it down after every test, failing ones included.
 */
package com.velravik.ipcpad.activity;

import static com.velravik.ipcpad.activity.LoginActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.ConnectManager;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.fragment.PhotoFragment;
import com.velravik.ipcpad.fragment.VideoLocalFragment;
import com.velravik.ipcpad.fragment.VideoRemoteFileFragment;
import com.velravik.ipcpad.fragment.VideoRemoteFragment;
import com.velravik.ipcpad.utils.MediaFileUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import spider.szc.ColorArray;

/** The Photos and Video tabs (local and SD-card recordings) and the screens they open. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class MediaTabsTest {

    static final String SN = "VRK100001"; // a LAN camera of stubs/cameras.txt with an SD card

    /**
     * Set by tab and by the local-recordings test. It stays null in a test that never builds a
     * main screen, and closeMain checks for that.
     */
    ActivityController<MainActivity> main;

    @After
    public void closeMain() {
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /** The main screen after a local login, showing the tab of the given bottom button. */
    MainActivity tab(int button) {
        App.getInstance().setLoginName("");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Clearing toasts after setup means toast() reports only what the tab switch itself
        // showed.
        ShadowToast.reset();
        main.get().findViewById(button).performClick();
        idle();
        return main.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T> T fragment(MainActivity a, Class<T> c) {
        for (Fragment f : a.getFragmentManager().getFragments()) {
            // Only visible instances count, so a panel kept in the manager but hidden cannot
            // satisfy the lookup. The first match wins.
            if (c.isInstance(f) && f.isVisible()) {
                return c.cast(f);
            }
        }
        // Throwing AssertionError makes a missing panel fail the test instead of returning null.
        throw new AssertionError(c.getSimpleName() + " not shown");
    }

    static void click(AdapterView<?> v, int position) {
        // The row view comes from the adapter and the position doubles as the id, so the item
        // listener receives the same arguments a real tap gives.
        v.performItemClick(v.getAdapter().getView(position, null, v), position, position);
        idle();
    }

    /** Long-presses a row and confirms the delete dialog. */
    static void delete(AdapterView<?> v, int position) {
        // The long-press listener is called directly rather than through a gesture. The dialog it
        // opens is then the latest alert dialog, and its positive button confirms the delete.
        v.getOnItemLongClickListener().onItemLongClick(v, v.getAdapter().getView(position, null, v), position, position);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(int res) {
        return App.getInstance().getString(res);
    }

    static Intent started(MainActivity a, Class<?> c) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    static SurfaceHolder.Callback surface(SurfaceView v) {
        // Robolectric's fake holder keeps the callbacks the activity registered, and the first one
        // is returned.
        ShadowSurfaceView.FakeSurfaceHolder h = ((ShadowSurfaceView) shadowOf(v)).getFakeSurfaceHolder();
        return h.getCallbacks().iterator().next();
    }

    static void seek(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // The calls follow a real drag: start, then the new progress reported as from the user,
        // then stop. A listener that seeks on stop therefore already sees the new value.
        l.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        l.onProgressChanged(bar, progress, true);
        l.onStopTrackingTouch(bar);
    }

    @Test
    public void photosAreListedViewedAndDeleted() {
        Bitmap bmp = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        // a name holds the time to the millisecond: save again until a second photo stands beside the first
        while (MediaFileUtil.getImagePath("SNA").size() < 2) {
            MediaFileUtil.saveImage("SNA", bmp);
        }
        // A second serial gives the list two rows: SNA with two photos and SNB with one.
        MediaFileUtil.saveImage("SNB", bmp);
        PhotoFragment f = fragment(tab(R.id.bt_main_bottom_2), PhotoFragment.class);
        AdapterView<?> list = f.getView().findViewById(R.id.lv_main_photo);
        AdapterView<?> grid = f.getView().findViewById(R.id.gv_main_photo);
        assertEquals(2, list.getCount());
        // The list holds one row per serial, while the grid shows the photos of the selected
        // serial, here SNA's two.
        assertEquals(2, grid.getCount());
        // the storage folder holds a "_": the label is the time of the photo's own name
        TextView label = grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_main_photo_pic_item);
        // Exactly 17 digits, so no part of the folder name, with its "_", leaks into the label.
        assertTrue(label.getText().toString(), label.getText().toString().matches("\\d{17}"));

        // Row 1 is SNB, so the grid drops to its single photo. Row 0 then brings SNA's two photos
        // back.
        click(list, 1);
        assertEquals(1, grid.getCount());
        click(list, 0);
        // Tapping the second photo opens the viewer with both of SNA's photos, starting on index
        // 1.
        click(grid, 1);
        Intent i = started(main.get(), PhotoViewerActivity.class);
        ViewPager pager = Robolectric.buildActivity(PhotoViewerActivity.class, i).setup().get()
                .findViewById(R.id.vp_photo_viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // The path is read before the delete so the test can check afterwards that the file is
        // really gone.
        String first = (String) grid.getAdapter().getItem(0);
        delete(grid, 0);
        assertFalse(new File(first).exists());
        assertEquals(text(R.string.photo_delete_ok), toast());
        assertEquals(1, grid.getCount());

        // Deleting a serial's row removes all of its photos. Only SNB stays listed, and the grid
        // falls back to SNB's one photo.
        delete(list, 0);
        assertEquals(MediaFileUtil.getImageSn(), java.util.Collections.singletonList("SNB"));
        assertEquals(1, list.getCount());
        assertEquals(1, grid.getCount());
    }

    @Test
    public void noPhotosSaysSo() {
        // No photo was saved in this test, so opening the tab shows the empty-list toast.
        tab(R.id.bt_main_bottom_2);
        assertEquals(text(R.string.main_photo_empty), toast());
    }

    @Test
    public void videoTabKeepsOneLocalPanelAfterATabChange() {
        MainActivity a = tab(R.id.bt_main_bottom_3);
        a.findViewById(R.id.bt_main_bottom_2).performClick();
        idle();
        a.findViewById(R.id.bt_main_bottom_3).performClick();
        idle();
        // All fragments are counted, hidden ones too, so a second VideoLocalFragment added by
        // returning to the tab would show up as 2.
        int panels = 0;
        for (Fragment f : a.getFragmentManager().getFragments()) {
            panels += f instanceof VideoLocalFragment ? 1 : 0;
        }
        assertEquals(1, panels);
        fragment(a, VideoLocalFragment.class);
    }

    /** Records about two seconds of the camera's live video into a new recording file; the ms it took. */
    static long record(String sn) throws Exception {
        ConnectManager m = ConnectManager.getInstance();
        // Connecting runs in the background, so recording waits until the camera is known and
        // connected.
        await(() -> m.getCamera(sn) != null && m.getCamera(sn).isConnected());
        // The sink only gives the decoder a w*h colour buffer, newly allocated each time the size
        // changes, and ignores frames and audio. Only the recording is under test here.
        ColorArray sink = new ColorArray() {
            int[] buf;
            public void onProgress(int a, int b) { }
            public boolean dimensionChanged(int w, int h) { buf = new int[w * h]; return true; }
            public int[] getColorBuffer() { return buf; }
            public void frameReady() { }
            public byte[] allocateAudioBuffer() { return null; }
            public void audioReady(int len) { }
        };
        assertTrue(m.startLiveVideo(sn, sink));
        Thread.sleep(300);
        // Timing starts just before startRecord, so the result covers the start call, the 2100 ms
        // sleep and both stop calls.
        long start = System.nanoTime();
        assertTrue(m.startRecord(sn, MediaFileUtil.getRecordDir(sn)));
        Thread.sleep(2100);
        m.stopRecord(sn);
        m.stopLiveVideo(sn);
        // Nanoseconds become milliseconds: for example, 2_150_000_000 ns gives 2150.
        return (System.nanoTime() - start) / 1_000_000;
    }

    @Test
    public void localRecordingsArePlayedAndDeleted() throws Exception {
        App.getInstance().setLoginName("");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        long ms = record(SN);
        // A second call gives another path under the same serial, and the grid count of 2 below
        // shows that. The 20 zero bytes written there make a second recording that cannot be
        // played.
        String bad = MediaFileUtil.getRecordDir(SN);
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write(new byte[20]);
        }
        main.get().findViewById(R.id.bt_main_bottom_3).performClick();
        idle();
        VideoLocalFragment f = fragment(main.get(), VideoLocalFragment.class);
        AdapterView<?> list = f.getView().findViewById(R.id.lv_main_record);
        AdapterView<?> grid = f.getView().findViewById(R.id.gv_main_record);
        // One serial is listed, and its grid holds the real recording and the damaged file.
        assertEquals(1, list.getCount());
        assertEquals(2, grid.getCount());
        View row = grid.getAdapter().getView(0, null, grid);
        String length = ((TextView) row.findViewById(R.id.tv_main_record_time_item)).getText().toString();
        // whole seconds of the clock from start to end: 2 at least, and at most one more than it took
        int seconds = Integer.parseInt(length.substring(0, length.length() - 1));
        assertTrue(length + " in " + ms + " ms", length.endsWith("'") && seconds >= 2 && seconds <= ms / 1000 + 1);
        String name = ((TextView) row.findViewById(R.id.tv_main_record_name_item)).getText().toString();
        assertTrue(name, name.matches("\\d{17}")); // the time of the file's own name, not of its folder

        click(grid, 1);
        // Tapping the damaged file shows the damaged-video toast instead of opening the player.
        assertEquals(text(R.string.main_video_damaged), toast());
        click(grid, 0);
        VideoLocalPlayActivity p = Robolectric.buildActivity(VideoLocalPlayActivity.class,
                started(main.get(), VideoLocalPlayActivity.class)).setup().get();
        SurfaceView sv = p.findViewById(R.id.sv_main_record_play);
        // The player's surface callback is given a size, and the test then waits for playback,
        // which shows as the play button turning disabled.
        surface(sv).surfaceChanged(sv.getHolder(), 0, 640, 360);
        View play = p.findViewById(R.id.bt_main_record_control_play);
        View pause = p.findViewById(R.id.bt_main_record_control_pause);
        View stop = p.findViewById(R.id.bt_main_record_control_stop);
        SeekBar bar = p.findViewById(R.id.sb_main_record_control);
        await(() -> !play.isEnabled());
        pause.performClick();
        assertTrue(play.isEnabled());
        // The seek to 1000 happens while paused. Play then runs to the end, after which the bar is
        // back at 0.
        seek(bar, 1000);
        play.performClick();
        await(() -> !stop.isEnabled()); // ends by itself at the recording's end
        assertEquals(0, bar.getProgress());
        // A stop straight after play enables play again and leaves the player open rather than
        // closing it.
        play.performClick();
        stop.performClick();
        assertTrue(play.isEnabled());
        assertFalse(p.isFinishing());

        // Grid row 1 is the damaged file. Deleting the serial's row afterwards removes the rest,
        // leaving no recorded serials at all.
        delete(grid, 1);
        assertEquals(1, grid.getCount());
        delete(list, 0);
        assertEquals(0, list.getCount());
        assertEquals(0, grid.getCount());
        assertTrue(MediaFileUtil.getRecordSn().isEmpty());
    }

    /** The cameras of stubs/cameras.txt with SN's SD card taken out. */
    File noCard() throws IOException {
        File f = File.createTempFile("cameras", ".txt");
        // The stub camera list is read from the classpath.
        try (InputStream in = MediaTabsTest.class.getResourceAsStream("/cameras.txt")) {
            String cams = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // With (?m), ^ and $ match at every line. A line that starts with SN and ends in "|
            // 1", spaces allowed, has that ending rewritten to "| 0", and every other line is
            // kept.
            Files.write(f.toPath(), cams.replaceAll("(?m)^(" + SN + ".*)\\|\\s*1\\s*$", "$1| 0").getBytes(StandardCharsets.UTF_8));
        }
        // The copy is removed when the JVM exits.
        f.deleteOnExit();
        return f;
    }

    @Test
    public void sdCardRecordsArePagedAndPlayedBack() throws Exception {
        MainActivity a = tab(R.id.bt_main_bottom_3);
        assertEquals(text(R.string.main_video_empty), toast()); // the local tab comes first
        ConnectManager m = ConnectManager.getInstance();
        await(() -> m.getCamera(SN) != null && m.getCamera(SN).isConnected());
        a.findViewById(R.id.btn_video_remote).performClick();
        idle();
        VideoRemoteFragment r = fragment(a, VideoRemoteFragment.class);
        AdapterView<?> cams = r.getView().findViewById(R.id.lv_record_remote_device);
        // The adapter lists cameras in getAllCamera's order, so the camera's index there is also
        // its row position.
        int at = m.getAllCamera().indexOf(m.getCamera(SN));
        View icon = cams.getAdapter().getView(at, null, cams).findViewById(R.id.iv_record_remote_list_icon);
        // A connected camera's row shows the camera_ok drawable.
        assertEquals(R.drawable.camera_ok, shadowOf(icon.getBackground()).getCreatedFromResId());
        click(cams, m.getAllCamera().indexOf(m.getCamera("VRK100003"))); // wrong password: not connected
        assertEquals(text(R.string.device_list_connected_to_operate), toast());
        // Tapping the connected camera replaces the camera list with its file panel.
        click(cams, at);
        VideoRemoteFileFragment files = fragment(a, VideoRemoteFileFragment.class);
        AdapterView<?> lv = files.getView().findViewById(R.id.lv_video_remote_file);
        // header + rows (+ the "more" footer)
        await(() -> lv.getCount() == 52);
        TextView more = lv.findViewById(R.id.tv_pull_refresh);
        // While the property points at the card-less copy, the next page fails and the footer goes
        // back to its "more" text so it can be tapped again.
        System.setProperty("ipcpad.cameras", noCard().getPath()); // the card is out: the next page fails
        more.performClick();
        await(() -> text(R.string.pull_refresh_more).equals(more.getText().toString()));
        System.clearProperty("ipcpad.cameras");
        List<Runnable> held = new ArrayList<Runnable>();
        // Captured AsyncTasks go into held instead of running, so the test can count how many
        // loads two quick taps start.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        more.performClick();
        more.performClick(); // tapped twice: one load
        // The executor is restored before the held load runs, so later tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals(1, held.size());
        held.get(0).run();
        await(() -> lv.getCount() == 65); // 64 plan records, the footer gone
        files.getView().findViewById(R.id.btn_video_remote_file_tab_event).performClick();
        // The event tab reloads the list from the camera, and the test waits for the count that
        // tab settles at.
        await(() -> lv.getCount() == 21);

        // Row 0 is the header, so row 1 is the first event record.
        click(lv, 1);
        VideoRemotePlayActivity p = Robolectric.buildActivity(VideoRemotePlayActivity.class,
                started(a, VideoRemotePlayActivity.class)).setup().get();
        View loading = p.findViewById(R.id.layout_record_remote_play_loading);
        View play = p.findViewById(R.id.btn_record_remote_play_play);
        // Each control shows the loading layout while the camera answers, so every step waits for
        // it to hide before the next one.
        await(() -> !loading.isShown() && p.findViewById(R.id.layout_record_remote_play_control).isShown());
        p.findViewById(R.id.btn_record_remote_play_pause).performClick();
        await(() -> !loading.isShown() && play.isEnabled());
        play.performClick();
        await(() -> !loading.isShown() && !play.isEnabled());
        seek(p.findViewById(R.id.sb_record_remote_play), 5000);
        await(() -> !loading.isShown());
        p.findViewById(R.id.layout_record_remote_play_rate).performClick();
        // Item 2 of the rate dialog sets the rate label to "2x".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        TextView rate = p.findViewById(R.id.tv_record_remote_play_rate);
        await(() -> "2x".equals(rate.getText().toString()));
        SeekBar bar = p.findViewById(R.id.sb_record_remote_play);
        p.findViewById(R.id.btn_record_remote_play_stop).performClick();
        await(() -> !loading.isShown() && play.isEnabled() && bar.getProgress() == 0);
        // Half a second of sleep and a drained looper give any late progress update time to
        // arrive. The bar must still read 0.
        SystemClock.sleep(500);
        idle();
        assertEquals(0, bar.getProgress()); // stopped at the start
        p.findViewById(R.id.ibtn_record_remote_play_close).performClick();
        // The close button finishes the player, which may happen off the main thread, so the test
        // waits for it.
        await(p::isFinishing);
    }
}
