package com.velravik.ipcpad;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
