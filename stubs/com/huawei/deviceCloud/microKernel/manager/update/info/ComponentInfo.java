package com.huawei.deviceCloud.microKernel.manager.update.info;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in (push SDK): a plug-in's package name, version code and download folder URL (ending in
 * "/"), read from its MANIFEST.MF ("Plugin-Package", "Plugin-Version-Code", "Plugin-Download-URL")
 * or from JSON ("packageName", "versionCode", "downloadURL").
 */
public final class ComponentInfo {
    private final String packageName;
    private final int versionCode;
    private final String downloadURL;

    private ComponentInfo(String packageName, int versionCode, String downloadURL) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.downloadURL = downloadURL;
    }

    /** @return null when the package name or a numeric version code is missing */
    public static ComponentInfo fromManifest(Map<String, String> attributes) {
        return create(attributes.get("Plugin-Package"), attributes.get("Plugin-Version-Code"), attributes.get("Plugin-Download-URL"));
    }

    /** @return null for null or when the package name or a numeric version code is missing */
    public static ComponentInfo fromJsonObject(JSONObject json) {
        return json == null ? null : create(json.optString("packageName", null), json.optString("versionCode", null), json.optString("downloadURL", ""));
    }

    private static ComponentInfo create(String packageName, String versionCode, String downloadURL) {
        if (packageName == null || packageName.isEmpty() || versionCode == null) {
            return null;
        }
        try {
            return new ComponentInfo(packageName, Integer.parseInt(versionCode.trim()), downloadURL == null ? "" : downloadURL);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject().put("packageName", packageName).put("versionCode", versionCode).put("downloadURL", downloadURL);
    }

    public String getPackageName() {
        return packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    /** Path of the plug-in file below the app's files folder. */
    public String getFilePath() {
        return "/" + packageName + "_microkernel/current/" + packageName + ".plugin";
    }
}
