/*
 * Checks how MediaFileUtil names and finds recordings and snapshots. Each test resets
 * MediaFileUtil and points Robolectric's external storage at a new folder.
 */
package com.velravik.ipcpad.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.velravik.ipcpad.entity.RecordFileItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaFileUtilTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    // A storage folder with a "_" in its name: the names shown come from the file's own name.
    @Before
    public void setUp() throws Exception {
        MediaFileUtil.uninit();
        ShadowEnvironment.setExternalStorageDirectory(storage.newFolder("sd_card").toPath());
    }

    @Test
    public void recordingPathIsNamedByRecordFileItem() throws Exception {
        // getRecordDir returns the path for a new recording, and the file is created here by hand.
        String path = MediaFileUtil.getRecordDir("CAM1");
        // the SDK writes the recording; an empty file has no header, which RecordFileItem only logs
        assertTrue(new File(path).createNewFile());

        // getRecordSn lists the serials that have recordings.
        assertEquals("[CAM1]", MediaFileUtil.getRecordSn().toString());
        List<RecordFileItem> items = MediaFileUtil.getRecordFileItem("CAM1");
        assertEquals(1, items.size());
        assertEquals(path, items.get(0).getFilePath());
        String name = items.get(0).getFileName();
        // The item's name is 17 digits.
        assertTrue(name, name.matches("\\d{17}"));
        // An empty file yields an empty record time.
        assertEquals("", items.get(0).getRecordTime());
    }

    @Test
    public void captureIsNamedAsTheToastAndTheListCutIt() {
        String path = MediaFileUtil.saveImage("CAM1", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // CameraVideoView's toast cuts the name after its first "_", ImagePicAdapter's label also before the "."
        assertTrue(path, new File(path).getName().matches("CAM1_\\d{17}\\.jpg"));
        // getImagePath finds the saved file under the same serial.
        assertEquals(path, MediaFileUtil.getImagePath("CAM1").get(0));
        // A null bitmap returns null.
        assertNull(MediaFileUtil.saveImage("CAM1", null));
    }
}
