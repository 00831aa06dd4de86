package com.huawei.deviceCloud.microKernel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/** Stand-in (push SDK): reads a plug-in's manifest and the network state. */
public final class Utils {
    private Utils() {
    }

    /** Main attributes of the MANIFEST.MF of a .plugin (a jar); empty when it has none. Closes the stream. */
    public static Map<String, String> getManifest(InputStream in) throws IOException {
        Map<String, String> attributes = new HashMap<String, String>();
        try (JarInputStream jar = new JarInputStream(in)) {
            Manifest manifest = jar.getManifest();
            if (manifest != null) {
                for (Map.Entry<Object, Object> e : manifest.getMainAttributes().entrySet()) {
                    attributes.put(e.getKey().toString(), (String) e.getValue());
                }
            }
        }
        return attributes;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
