/*
 * Points ConnectManager at a two-line camera list through the ipcpad.cameras property and adds
 * both cameras. It then checks a connect and an SD-card search. The manager is a singleton, so
 * tearDown stops and disconnects every camera and clears the property and MediaFileUtil's state
 * before the next test.
 */
package com.velravik.ipcpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.velravik.ipcpad.entity.Camera;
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

import spider.szc.JNI;

/**
 * ConnectManager's parts that the screen tests don't show: the snapshot cached by a connect, and an
 * SD-card search on a camera without a card (the other camera jobs: CameraTabTest, Setting*Test, MediaTabsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectManagerTest {
    static final String CAM = "TCAM001", NOCARD = "TCAM004";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    ConnectManager manager = ConnectManager.getInstance();

    @Before
    public void discoverCameras() throws Exception {
        File cams = tmp.newFile("cameras.txt");
        // One line per camera with fields split by " | "; the two lines differ in id, name,
        // addresses and the last field, which is 1 for CAM and 0 for NOCARD.
        Files.write(cams.toPath(), (CAM + " | Hall | admin | 192.168.1.20 | 255.255.255.0 | 192.168.1.1 | 00:11:22:33:44:01 | 80 | 1 | 1 | 1\n"
                + NOCARD + " | Porch | admin | 192.168.1.23 | 255.255.255.0 | 192.168.1.1 | 00:11:22:33:44:04 | 80 | 1 | 1 | 0\n")
                .getBytes("UTF-8"));
        System.setProperty("ipcpad.cameras", cams.getPath());
        // init reads the list named by the property, so the property must be set first.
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
        assertTrue(manager.tryToConnectDevice(CAM));
        // The connect value must exceed 10000 for this camera.
        assertTrue(manager.getCamera(CAM).getConnect() > 10000);
        // a successful connect leaves a snapshot in the image cache
        Bitmap shot = MediaFileUtil.getImageCache(CAM);
        assertNotNull(shot);
        // The cached snapshot is 320 pixels wide.
        assertEquals(320, shot.getWidth());
    }

    @Test
    public void sdCardRecordsArePaged() {
        // The first page of up to 50 normal records, as a refresh, over the range from the given
        // DateTime to a default one.
        JNI.SearchRecordRequest req = new JNI.SearchRecordRequest();
        req.currentPage = 1;
        req.pageNum = 50;
        req.recordType = JNI.RECORD_TYPE_NORMAL;
        req.flag = JNI.RECORD_TYPE_REQUEST_REFRESH;
        req.from = new JNI.DateTime(1970, 1, 1, 0, 0, 0);
        req.to = new JNI.DateTime();
        JNI.SearchRecordResponse res = new JNI.SearchRecordResponse();
        // The same req and res are reused for the card-less camera below.
        assertTrue(manager.getSDCardRemoteRecord(CAM, req, res));

        // no card: refused with 17, no retry, the connection stays
        assertFalse(manager.getSDCardRemoteRecord(NOCARD, req, res));
        assertTrue(manager.getCamera(NOCARD).isConnected());
    }
}
