package com.huawei.deviceCloud.microKernel.core.bundle;

/** Stand-in for the push SDK's bundle source: the path of a plug-in's .jar (the folder is not used). */
public class SourceBundle {
    private final String path;

    public SourceBundle(String path, String dir) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
