package com.huawei.deviceCloud.microKernel.util;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Stand-in (push SDK): reads a JSON object from a file. */
public final class JsonUtil {
    private JsonUtil() {
    }

    /** @return null when the file can't be read or holds no JSON object */
    public static JSONObject getJsonFromFile(File file) {
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            EXLogger.getInstance().w("Fail to read JSON from ", file, e);
            return null;
        }
    }
}
