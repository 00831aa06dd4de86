package com.huawei.deviceCloud.microKernel.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Stand-in (push SDK): the file helpers the plug-in manager calls. */
public final class FileUtil {
    private FileUtil() {
    }

    public static void copyFile(InputStream in, String toPath) throws IOException {
        Files.copy(in, new File(toPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** "a/b.plugin", "jar" gives "a/b.jar". */
    public static String changeExtensionName(String path, String extension) {
        int dot = path.lastIndexOf('.');
        return (dot > path.lastIndexOf('/') ? path.substring(0, dot) : path) + "." + extension;
    }

    public static boolean checkFileExist(String path) {
        return new File(path).exists();
    }
}
