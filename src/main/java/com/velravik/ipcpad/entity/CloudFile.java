/*
 * Immutable record of one cloud file: its name, URL and size in bytes. It formats the size for
 * display and hashes the URL into a cache key.
 */
package com.velravik.ipcpad.entity;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * A file in a camera's cloud storage, as listed by NetUtil.getCloudFileList. Serializable, so it
 * travels as an intent extra.
 */
public class CloudFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String url;
    private final long size; // bytes

    public CloudFile(String name, String url, long size) {
        this.name = name;
        this.url = url;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /** Size in MB with two decimals, e.g. "1.50". */
    public String getSizeMB() {
        // 1048576 is 1024*1024, so 1572864 bytes gives 1.50. String.format uses the default
        // locale, so the decimal mark can be a comma.
        return String.format("%.2f", size / 1048576.0);
    }

    /**
     * A file-name-safe cache key: the URL is unique per file and camera, so its MD5 is too; the
     * prefix keeps it apart from the camera serials kept in the same cache folder.
     */
    public String getCacheFileName() {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            // %032x pads the 128-bit digest to 32 hex digits, keeping the leading zeros that
            // BigInteger would drop.
            return "cloud_" + String.format("%032x", new BigInteger(1, md5));
        } catch (Exception e) {
            // Reached only if MD5 or UTF-8 is unavailable. It gives a shorter key from
            // String.hashCode, which can collide.
            return "cloud_" + Integer.toHexString(url.hashCode());
        }
    }
}
