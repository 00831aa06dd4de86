/*
 * Bundles an owner, URL, destination path and callback into a Runnable whose run method forwards
 * them to UpdateManager.performUpdate.
 */
package com.huawei.deviceCloud.microKernel.manager.update;

final class UpdateTask implements Runnable {

    final UpdateManager owner;
    final String url;
    final String destPath;
    final UpdateCallback callback;

    UpdateTask(UpdateManager owner, String url, String destPath, UpdateCallback callback) {
        this.owner = owner;
        this.url = url;
        this.destPath = destPath;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Holds no logic of its own, so its behaviour depends entirely on performUpdate.
        UpdateManager.performUpdate(this.owner, this.url, this.destPath, this.callback);
    }
}
