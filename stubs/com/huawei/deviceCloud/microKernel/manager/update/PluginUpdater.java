package com.huawei.deviceCloud.microKernel.manager.update;

import android.content.Context;

import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;
import com.huawei.deviceCloud.microKernel.util.EXLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in (push SDK): the installed plug-ins' records and the update check. The records are
 * <files>/microkernel/pluginList.json, a JSON object of ComponentInfo objects keyed by package name
 * (the assets' pluginList.json has the same form, keyed by asset file name). The update check reads
 * "<downloadURL><package>.json" of each installed plug-in and keeps a newer one as
 * "<files>/microkernel/<package>.json".
 */
public final class PluginUpdater {
    private final String infoDirectory;

    private PluginUpdater(Context context) {
        infoDirectory = context.getFilesDir().getAbsolutePath() + "/microkernel/";
    }

    public static PluginUpdater getInstance(Context context) {
        return new PluginUpdater(context);
    }

    public static Map<String, ComponentInfo> parsePluginList(InputStream in) throws IOException, JSONException {
        JSONObject json;
        try (InputStream stream = in) {
            json = new JSONObject(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        }
        Map<String, ComponentInfo> plugins = new HashMap<String, ComponentInfo>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            ComponentInfo info = ComponentInfo.fromJsonObject(json.optJSONObject(key));
            if (info != null) {
                plugins.put(key, info);
            }
        }
        return plugins;
    }

    /** Ends with "/". */
    public String getInfoDirectory() {
        return infoDirectory;
    }

    public Map<String, ComponentInfo> loadInstalledPlugins() throws IOException {
        File file = new File(infoDirectory + "pluginList.json");
        if (!file.exists()) {
            return new HashMap<String, ComponentInfo>();
        }
        try {
            return parsePluginList(new FileInputStream(file));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public void saveInstalledPlugins(Map<String, ComponentInfo> plugins) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, ComponentInfo> e : plugins.entrySet()) {
                json.put(e.getKey(), e.getValue().toJsonObject());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        Files.write(new File(infoDirectory + "pluginList.json").toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** @return 0 when every installed plug-in was checked, 1 otherwise */
    public int checkUpdate(Map<String, ComponentInfo> installed) {
        int result = 0;
        for (ComponentInfo local : installed.values()) {
            String name = local.getPackageName();
            try (InputStream in = new URL(local.getDownloadURL() + name + ".json").openStream()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                ComponentInfo update = ComponentInfo.fromJsonObject(new JSONObject(text));
                if (update != null && update.getVersionCode() > local.getVersionCode()) {
                    Files.write(new File(infoDirectory + name + ".json").toPath(), text.getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException | JSONException e) {
                EXLogger.getInstance().w("Fail to check update of ", name, e);
                result = 1;
            }
        }
        return result;
    }

    /** @return the installed plug-in's record, or null */
    public ComponentInfo getPluginInfo(String pluginName) {
        try {
            return loadInstalledPlugins().get(pluginName);
        } catch (IOException e) {
            EXLogger.getInstance().e("Fail to read plugin records", e);
            return null;
        }
    }

    public void savePluginInfo(ComponentInfo info) {
        try {
            Map<String, ComponentInfo> plugins = loadInstalledPlugins();
            plugins.put(info.getPackageName(), info);
            saveInstalledPlugins(plugins);
        } catch (IOException e) {
            EXLogger.getInstance().e("Fail to save plugin record of ", info.getPackageName(), e);
        }
    }
}
