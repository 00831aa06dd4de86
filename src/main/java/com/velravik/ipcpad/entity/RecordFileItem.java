/*
 * Reads a recording file's header once, when the object is built. The camera name comes from up to
 * 32 bytes at offset 48, cut at the first zero byte. The start and end times come from two ints at
 * offset 116, and their difference is the duration in seconds. Any failure is logged and leaves
 * cameraName null and recordTime at -1.
 */
package com.velravik.ipcpad.entity;

import com.velravik.ipcpad.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

public class RecordFileItem implements Serializable {

    private static final long serialVersionUID = 2377803603846093504L;
    private final String TAG = RecordFileItem.class.getSimpleName();
    private String filePath;
    private String cameraName;
    private int recordTime;

    public RecordFileItem(String filePath) {
        this.filePath = filePath;
        recordTime = -1;
        RandomAccessFile rf = null;
        try {
            byte[] name = new byte[32];
            int len, timeStart, timeEnd;
            File file = new File(filePath);
            rf = new RandomAccessFile(file, "r");
            rf.seek(48);
            rf.read(name);
            for (len = 0; len < name.length; len++) {
                if (name[len] == 0)
                    break;
            }
            // Decoded with the platform default charset; if no zero byte is found, all 32 bytes
            // are used.
            cameraName = new String(name, 0, len);
            rf.seek(116);
            // readInt reads big-endian and htonl swaps the bytes, so the stored times are taken as
            // little-endian.
            timeStart = htonl(rf.readInt());
            timeEnd = htonl(rf.readInt());
            // If end is before start, recordTime stays -1.
            if (timeEnd >= timeStart)
                recordTime = timeEnd - timeStart;
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        } finally {
            try {
                if (rf != null)
                    rf.close();
            } catch (IOException e) {
                LogUtil.e(TAG, e.getMessage());
            }
        }
    }

    private int htonl(int value) {
        // Reverses the four bytes, e.g. 0x01020304 becomes 0x04030201.
        return (value >>> 24) | ((value >>> 8) & 0xFF00) | ((value << 8) & 0xFF0000) | (value << 24);
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        // Text between the first '_' of the file's own name and the last '.', e.g. ".../rec_cam1.dat"
        // gives "cam1"; a name without '.' throws.
        String name = new File(filePath).getName();
        return name.substring(name.indexOf("_")+1, name.lastIndexOf("."));
    }

    public String getCameraName() {
        return cameraName;
    }

    public String getRecordTime() {
        // -1 gives an empty string, so a missing duration shows as blank.
        return recordTime >= 0 ? String.valueOf(recordTime) : "";
    }

    public int getRecordTimemillisecond() {
        // An unknown duration of -1 gives -1000 here.
        return recordTime*1000;
    }
}
