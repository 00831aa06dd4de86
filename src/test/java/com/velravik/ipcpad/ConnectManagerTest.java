package com.velravik.ipcpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.entity.RecordFileItem;
import com.velravik.ipcpad.utils.MediaFileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import spider.szc.ColorArray;
import spider.szc.JNI;

/**
 * Camera jobs through ConnectManager and Camera against the camera SDK stand-in, local login.
 * Method names hold no "_" (recording paths are cut at their first "_").
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectManagerTest {
    static final String CAM = "TCAM001", LOCKED = "TCAM002", OFF = "TCAM003", NOCARD = "TCAM004";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    ConnectManager manager = ConnectManager.getInstance();

    @Before
    public void discoverCameras() throws Exception {
        File cams = tmp.newFile("cameras.txt");
        Files.write(cams.toPath(), (CAM + " | Hall | admin | 192.168.1.20 | 255.255.255.0 | 192.168.1.1 | 00:11:22:33:44:01 | 80 | 1 | 1 | 1\n"
                + LOCKED + " | Yard | secret9 | 192.168.1.21 | 255.255.255.0 | 192.168.1.1 | 00:11:22:33:44:02 | 80 | 1 | 1 | 1\n"
                + OFF + " | Attic | admin | 192.168.1.22 | 255.255.255.0 | 192.168.1.1 | 00:11:22:33:44:03 | 80 | 1 | 0 | 1\n"
                + NOCARD + " | Porch | admin | 192.168.1.23 | 255.255.255.0 | 192.168.1.1 | 00:11:22:33:44:04 | 80 | 1 | 1 | 0\n")
                .getBytes("UTF-8"));
        System.setProperty("ipcpad.cameras", cams.getPath());
        manager.init("");
        assertTrue(manager.autoAddCamera());
    }

    @After
    public void tearDown() {
        for (Camera camera : manager.getAllCamera()) {
            camera.stopCameraVideo();
            camera.disConnect();
        }
        System.clearProperty("ipcpad.cameras");
        MediaFileUtil.uninit();
    }

    @Test
    public void connectAnswersByPasswordAndReachability() {
        assertEquals(4, manager.getAllCamera().size());
        assertTrue(manager.tryToConnectDevice(CAM));
        assertTrue(manager.getCamera(CAM).getConnect() > 10000);
        // a successful connect leaves a snapshot in the image cache
        Bitmap shot = MediaFileUtil.getImageCache(CAM);
        assertNotNull(shot);
        assertEquals(320, shot.getWidth());

        assertFalse(manager.connectDevice(LOCKED));
        assertEquals(10, manager.getCamera(LOCKED).getConnect());
        manager.getCamera(LOCKED).setPassword("secret9");
        assertTrue(manager.connectDevice(LOCKED));

        assertFalse(manager.connectDevice(OFF));
        assertEquals(7, manager.getCamera(OFF).getConnect());
    }

    @Test
    public void changedPasswordIsNeededForTheNextConnect() {
        Camera camera = manager.getCamera(CAM);
        assertTrue(manager.changePassword(CAM, "newpass1"));
        camera.disConnect();
        assertFalse(manager.connectDevice(CAM));
        assertEquals(10, camera.getConnect());
        camera.setPassword("newpass1");
        assertTrue(manager.connectDevice(CAM));
    }

    @Test
    public void settingIsStoredOnlyInRange() {
        JNI.SoundInfo info = manager.getSoundInfo(CAM);
        info.setOpen(true);
        info.setSensitivity(5);
        assertTrue(manager.setSoundInfo(CAM, info));
        JNI.SoundInfo read = manager.getSoundInfo(CAM);
        assertTrue(read.getOpen());
        assertEquals(5, read.getSensitivity());

        info.setSensitivity(6);
        assertFalse(manager.setSoundInfo(CAM, info));
        assertEquals(5, manager.getSoundInfo(CAM).getSensitivity());
    }

    @Test
    public void liveFramesFollowPtz() throws Exception {
        Frames frames = new Frames();
        assertTrue(manager.startLiveVideo(CAM, frames));
        frames.await(2);
        assertEquals("320x180", frames.size);
        // the target at the home position sits in the middle of the picture
        assertEquals(0xFFFF, frames.pixel(160, 90));

        manager.ptzControl(CAM, Constant.PTZ_RIGHT);
        Thread.sleep(500);
        manager.ptzControl(CAM, Constant.PTZ_STOP);
        frames.await(frames.count + 2);
        assertTrue(frames.pixel(160, 90) != 0xFFFF);

        manager.stopLiveVideo(CAM);
        int seen = frames.count;
        Thread.sleep(300);
        assertEquals(seen, frames.count);
        assertEquals(1, frames.dimensions);
    }

    @Test
    public void recordingIsReadByRecordFileItem() throws Exception {
        Frames frames = new Frames();
        assertTrue(manager.startLiveVideo(CAM, frames));
        frames.await(1);
        String path = MediaFileUtil.getRecordDir(CAM);
        assertTrue(manager.startRecord(CAM, path));
        Thread.sleep(1100);
        manager.stopRecord(CAM);

        List<RecordFileItem> items = MediaFileUtil.getRecordFileItem(CAM);
        assertEquals(1, items.size());
        RecordFileItem item = items.get(0);
        assertEquals("Hall", item.getCameraName());
        int seconds = Integer.parseInt(item.getRecordTime());
        assertTrue(seconds >= 1 && seconds <= 2);
        assertTrue(new File(path).length() > 124);
    }

    @Test
    public void sdCardRecordsArePaged() {
        JNI.SearchRecordRequest req = new JNI.SearchRecordRequest();
        req.currentPage = 1;
        req.pageNum = 50;
        req.recordType = JNI.RECORD_TYPE_NORMAL;
        req.flag = JNI.RECORD_TYPE_REQUEST_REFRESH;
        req.from = new JNI.DateTime(1970, 1, 1, 0, 0, 0);
        req.to = new JNI.DateTime();
        JNI.SearchRecordResponse res = new JNI.SearchRecordResponse();
        assertTrue(manager.getSDCardRemoteRecord(CAM, req, res));
        List<JNI.SDCardRecord> list = res.list;
        assertEquals(50, list.size());
        assertTrue(res.totalNum > 50);

        req.currentPage++;
        req.flag = JNI.RECORD_TYPE_REQUEST_LOADMORE;
        assertTrue(manager.getSDCardRemoteRecord(CAM, req, res));
        list.addAll(res.list);
        assertEquals(res.totalNum, list.size());

        // no card: refused with 17, no retry, the connection stays
        assertFalse(manager.getSDCardRemoteRecord(NOCARD, req, res));
        assertTrue(manager.getCamera(NOCARD).isConnected());
    }

    /** Collects live frames as CameraVideoHolder would receive them. */
    static class Frames implements ColorArray {
        volatile int count, dimensions;
        volatile String size;
        int width;
        int[] buf, last;

        @Override
        public void onProgress(int thousandth, int milliseconds) {
        }

        @Override
        public boolean dimensionChanged(int w, int h) {
            dimensions++;
            size = w + "x" + h;
            width = w;
            buf = new int[w * h];
            return true;
        }

        @Override
        public int[] getColorBuffer() {
            return buf;
        }

        @Override
        public synchronized void frameReady() {
            last = buf.clone();
            count++;
        }

        @Override
        public byte[] allocateAudioBuffer() {
            return null;
        }

        @Override
        public void audioReady(int len) {
        }

        /** RGB565 pixel, two to an int, the even one in the low half. */
        synchronized int pixel(int x, int y) {
            int i = y * width + x;
            return last[i >> 1] >>> (i % 2 * 16) & 0xFFFF;
        }

        void await(int n) throws InterruptedException {
            for (int i = 0; i < 50 && count < n; i++)
                Thread.sleep(50);
            assertTrue("frames " + count, count >= n);
        }
    }
}
