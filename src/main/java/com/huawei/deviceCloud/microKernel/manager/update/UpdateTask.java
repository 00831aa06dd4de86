package com.huawei.deviceCloud.microKernel.manager.update;

/**
 * Holds one update request so UpdateManager.performUpdate can run later on whichever thread
 * executes this.
 */
final class UpdateTask implements Runnable {

    final UpdateManager owner;
    final String name;
    final String value;
    final UpdateCallback callback;

    UpdateTask(UpdateManager owner, String name, String value, UpdateCallback callback) {
        this.owner = owner;
        this.name = name;
        this.value = value;
        this.callback = callback;
    }

    @Override
    public final void run() {
        UpdateManager.performUpdate(this.owner, this.name, this.value, this.callback);
    }
}
