/*
 * Builds and lists paths under a root folder that getUserRootDir makes once and then caches.
 * Writers save JPEGs (snapshots and cache pictures) or hand out a new .mp4 path. Readers list
 * serial folders and their <sn>_<time> files, sorted by name, which the fixed-width stamp makes
 * oldest first, and decode pictures scaled down. Every path goes through dir, so when the root
 * cannot be made each method returns null, false or an empty list instead of touching storage.
 */
package com.velravik.ipcpad.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.velravik.ipcpad.Constant;
import com.velravik.ipcpad.entity.RecordFileItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's files under one root on external storage, <storage>/Velravik/IPC/:
 * Capture/<sn>/<sn>_<time>.jpg (snapshots), Cache/<key> (last picture of a camera or a cloud
 * thumbnail, no extension; the SDK's getSnapshot writes the same file) and
 * Record/<sn>/<sn>_<time>.mp4 (recordings). Callers show a file's own name from its first "_" to
 * its last ".", the time.
 */
public class MediaFileUtil {

    private static final String TAG = MediaFileUtil.class.getSimpleName();
    private static final int IMAGE_MAX_SIZE = 1280;
    private static final int THUMB_MAX_SIZE = 240;

    /**
     * The cached absolute root, ending with a separator. It is null until made and again after
     * uninit, and the class lock guards it.
     */
    private static String rootDir;

    /**
     * The root folder ending with a separator, its Capture, Cache and Record folders made; null when
     * it cannot be made.
     */
    public static synchronized String getUserRootDir() {
        // If any of the three folders cannot be made, rootDir stays null and the next call tries
        // again.
        if (rootDir == null) {
            File root = new File(Environment.getExternalStorageDirectory(), Constant.FILE_VELRAVIK_ROOT);
            for (String sub : new String[] { Constant.FILE_IMAGE_CAPTURE, Constant.FILE_IMAGE_CACHE, Constant.FILE_RECORD }) {
                File dir = new File(root, sub);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    LogUtil.e(TAG, "cannot make " + dir);
                    return null;
                }
            }
            rootDir = root.getAbsolutePath() + File.separator;
        }
        return rootDir;
    }

    /**
     * Forgets the root, so the next call finds it again (after a logout).
     */
    public static synchronized void uninit() {
        rootDir = null;
    }

    /**
     * sub may contain a separator, as in Capture/<sn>; the root already ends with one.
     */
    private static File dir(String sub) {
        String root = getUserRootDir();
        return root == null ? null : new File(root + sub);
    }

    private static String stamp() {
        // Fixed width with the most significant field first, so sorting names sorts them by time.
        // A new SimpleDateFormat is made per call, since that class is not thread-safe.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    // ------------------------------ cache -------------------------------------

    public static Bitmap getImageCache(String key) {
        File dir = dir(Constant.FILE_IMAGE_CACHE);
        // A null key and a missing root both read as no picture.
        if (dir == null || key == null) {
            return null;
        }
        File file = new File(dir, key);
        // decodeFile returns null for a file it cannot decode.
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * Writes a temporary file and renames it, so readers never see half a picture.
     */
    public static boolean saveImageCache(String key, Bitmap bmp) {
        File dir = dir(Constant.FILE_IMAGE_CACHE);
        if (dir == null || key == null || bmp == null) {
            return false;
        }
        // The thread id in the temporary name keeps two threads that save the same key from
        // writing one file.
        File tmp = new File(dir, key + "." + Thread.currentThread().getId() + ".tmp");
        // renameTo runs only after writeJpeg has succeeded, so the key never points at a partly
        // written picture.
        return writeJpeg(tmp, bmp) && tmp.renameTo(new File(dir, key));
    }

    // ------------------------------ captures ----------------------------------

    /**
     * Saves a snapshot of the camera; its path, or null when nothing was saved.
     */
    public static String saveImage(String sn, Bitmap bmp) {
        // The serial's folder is made on demand, and sn is used unchanged as a path part.
        File dir = dir(Constant.FILE_IMAGE_CAPTURE + File.separator + sn);
        if (dir == null || bmp == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return null;
        }
        File file = new File(dir, sn + "_" + stamp() + ".jpg");
        return writeJpeg(file, bmp) ? file.getPath() : null;
    }

    public static List<String> getImageSn() {
        return snList(Constant.FILE_IMAGE_CAPTURE);
    }

    public static List<String> getImagePath(String sn) {
        List<String> list = new ArrayList<String>();
        for (File f : files(Constant.FILE_IMAGE_CAPTURE, sn)) {
            list.add(f.getPath());
        }
        return list;
    }

    public static Bitmap getImage(String path) {
        return decode(path, IMAGE_MAX_SIZE);
    }

    public static Bitmap getImageThumb(String path) {
        return decode(path, THUMB_MAX_SIZE);
    }

    public static boolean deleteSnImage(String sn) {
        return deleteSn(Constant.FILE_IMAGE_CAPTURE, sn);
    }

    public static boolean deleteFile(String path) {
        // False for a null path, a missing file or a failed delete.
        return path != null && new File(path).delete();
    }

    // ------------------------------ recordings --------------------------------

    /**
     * The path of a new recording file of the camera (its folder made), or null.
     */
    public static String getRecordDir(String sn) {
        File dir = dir(Constant.FILE_RECORD + File.separator + sn);
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return null;
        }
        // Only the folder is made here; the .mp4 file itself is not created.
        return new File(dir, sn + "_" + stamp() + ".mp4").getPath();
    }

    public static List<String> getRecordSn() {
        return snList(Constant.FILE_RECORD);
    }

    public static List<RecordFileItem> getRecordFileItem(String sn) {
        List<RecordFileItem> list = new ArrayList<RecordFileItem>();
        for (File f : files(Constant.FILE_RECORD, sn)) {
            list.add(new RecordFileItem(f.getPath()));
        }
        return list;
    }

    public static boolean deleteSnRecord(String sn) {
        return deleteSn(Constant.FILE_RECORD, sn);
    }

    // ------------------------------ helpers -----------------------------------

    /** serials (folder names) that hold at least one file, sorted */
    private static List<String> snList(String sub) {
        List<String> list = new ArrayList<String>();
        File dir = dir(sub);
        File[] dirs = dir == null ? null : dir.listFiles();
        if (dirs != null) {
            // File sorts by path, so the serial folders come in name order.
            Arrays.sort(dirs);
            for (File d : dirs) {
                // A serial folder with no matching file, for example after its files were deleted
                // one by one, is left out.
                if (d.isDirectory() && files(sub, d.getName()).length > 0) {
                    list.add(d.getName());
                }
            }
        }
        return list;
    }

    /** the files named <sn>_<time>.<ext> of a serial, oldest first */
    private static File[] files(String sub, String sn) {
        File dir = dir(sub + File.separator + sn);
        File[] all = dir == null ? null : dir.listFiles();
        if (all == null) {
            return new File[0];
        }
        List<File> list = new ArrayList<File>();
        for (File f : all) {
            String name = f.getName();
            // The name needs a '_' after its first character and a '.' after that underscore.
            // "abc_1.jpg" passes, while "_1.jpg" and "abc_1" do not.
            if (f.isFile() && name.indexOf('_') > 0 && name.lastIndexOf('.') > name.indexOf('_')) {
                list.add(f);
            }
        }
        File[] result = list.toArray(new File[0]);
        // All names share the serial prefix and the fixed-width stamp, so name order is time
        // order.
        Arrays.sort(result);
        return result;
    }

    private static boolean deleteSn(String sub, String sn) {
        File dir = dir(sub + File.separator + sn);
        if (dir == null) {
            return false;
        }
        File[] all = dir.listFiles();
        if (all != null) {
            for (File f : all) {
                f.delete();
            }
        }
        // True when the folder is gone afterwards, including when it never existed. A subfolder is
        // not emptied first, so its delete and the folder's own delete fail.
        return dir.delete() || !dir.exists();
    }

    private static boolean writeJpeg(File file, Bitmap bmp) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 90. compress returns false when the bitmap cannot be written, and that
            // result goes back to the caller.
            return bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            LogUtil.e(TAG, e.getMessage());
            return false;
        } finally {
            // Closed in finally, so the stream is released on the failure path too.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        }
    }

    /** decodes a picture scaled down by a power of two to at most about maxSize pixels a side */
    private static Bitmap decode(String path, int maxSize) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // This first pass reads only the size: decodeFile returns null and fills outWidth and
        // outHeight, which are -1 when the file cannot be decoded.
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        // Doubles the sample while halving again would still leave a side of at least maxSize. A
        // 4000x3000 picture with maxSize 1280 stops at sample 2, because 4000/4 = 1000 < 1280 and
        // 3000/4 = 750. It is decoded at 2000x1500. An unreadable file has sides of -1 and keeps
        // sample 1.
        while (opts.outWidth / (sample * 2) >= maxSize || opts.outHeight / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        // Returns null when the file cannot be decoded.
        return BitmapFactory.decodeFile(path, opts);
    }
}
