package com.huawei.deviceCloud.microKernel.core;

import com.huawei.deviceCloud.microKernel.core.bundle.SourceBundle;
import com.huawei.deviceCloud.microKernel.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;

/**
 * Stand-in for a bundle of the push SDK's host. The bundle's .jar is made once from the .plugin
 * beside it and reused while it exists.
 */
public class PluginBundle {
    private final String location;

    public PluginBundle(MicroKernelFramework framework, SourceBundle source) throws IOException {
        location = source.getPath();
        File jar = new File(location);
        if (!jar.exists()) {
            try (InputStream in = new FileInputStream(FileUtil.changeExtensionName(location, "plugin"))) {
                FileUtil.copyFile(in, location);
            }
        }
        try (JarFile file = new JarFile(jar)) {
            if (file.getManifest() == null) {
                throw new IOException("No manifest in " + location);
            }
        }
    }

    /** Path of the bundle's .jar. */
    public String getLocation() {
        return location;
    }
}
