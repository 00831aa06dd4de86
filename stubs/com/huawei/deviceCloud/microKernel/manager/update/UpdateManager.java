package com.huawei.deviceCloud.microKernel.manager.update;

import android.content.Context;

import com.huawei.deviceCloud.microKernel.manager.update.info.DownloadProgress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in (push SDK): downloads plug-in files one after another on a worker thread. A file is
 * written beside its destination and moved there when complete.
 */
public final class UpdateManager {
    public static final int FAILED = 1;
    public static final int CANCELLED = 2;

    private ExecutorService worker = Executors.newSingleThreadExecutor();

    private UpdateManager() {
    }

    public static UpdateManager getInstance(Context context) {
        return new UpdateManager();
    }

    public synchronized void download(String url, String destPath, UpdateCallback callback) {
        worker.execute(new UpdateTask(this, url, destPath, callback));
    }

    /** Stops the running download (reported as CANCELLED) and drops the queued ones. */
    public synchronized void cancel() {
        worker.shutdownNow();
        worker = Executors.newSingleThreadExecutor();
    }

    static void performUpdate(UpdateManager owner, String url, String destPath, UpdateCallback callback) {
        File part = new File(destPath + ".part");
        try {
            URLConnection connection = new URL(url).openConnection();
            long total = connection.getContentLengthLong();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    callback.onDownloading(new DownloadProgress(done, total));
                }
            }
            Files.move(part.toPath(), new File(destPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            part.delete();
            callback.onDownloadFailed(FAILED);
            return;
        } catch (InterruptedException e) {
            part.delete();
            callback.onDownloadFailed(CANCELLED);
            return;
        }
        callback.onDownloaded();
    }
}
