/*
 * Drives a plug-in manager through its jobs and prints what it reports. run first makes two
 * manifest-only jars with plugin. Version 2 goes into a temporary update folder, next to a JSON
 * description of it. Version 1 goes into a temporary apk as assets/demo.plugin, and an
 * AssetManager serves that apk through the context handed to PluginManager. The calls then go
 * checkAssetPlugins, loadPlugin, checkSinglePlugin. Only if the notifier is offered a newer
 * version does run fire the download, wait on the latch and then load and check again. main runs
 * run as one JUnit method and exits 1 if there is any failure.
 */
package com.huawei.example;

import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.huawei.deviceCloud.microKernel.core.MicroKernelFramework;
import com.huawei.deviceCloud.microKernel.manager.PluginManager;
import com.huawei.deviceCloud.microKernel.manager.update.IUpdateNotifier;
import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Example caller of the push SDK's plug-in manager, hosted by Robolectric like Start: gives
 * PluginManager a context whose assets hold demo.plugin (version 1), with version 2 offered in a
 * local update folder (file: URLs), and drives its jobs: checkAssetPlugins, checkSinglePlugin,
 * the download it offers, and loadPlugin. Prints what the manager reports. Not a test: JUnit is
 * only how Robolectric is hosted.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    /**
     * Used in both manifests, in the update file names and in every manager call, so all of them
     * refer to one plug-in.
     */
    private static final String PKG = "com.example.demo";

    /**
     * Each failure's trace goes to stderr. The exit code is 0 only when run had no failure.
     */
    public static void main(String[] args) {
        int failures = 0;
        for (Failure failure : new JUnitCore().run(Request.method(PluginExample.class, "run")).getFailures()) {
            System.err.println(failure.getTrace());
            failures++;
        }
        System.exit(failures == 0 ? 0 : 1);
    }

    /**
     * Builds an empty jar whose manifest alone carries the package, the version code and the
     * download URL. The URL is the update folder as a file: URI, so versions 1 and 2 both point at
     * the same folder.
     */
    private static byte[] plugin(int version, File updates) throws IOException {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Plugin-Package", PKG);
        attributes.putValue("Plugin-Version-Code", String.valueOf(version));
        attributes.putValue("Plugin-Download-URL", updates.toURI().toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing at once writes only the manifest entry. The stream wraps a memory buffer, so the
        // bytes are complete after close.
        new JarOutputStream(out, manifest).close();
        return out.toByteArray();
    }

    @Test
    public void run() throws Exception {
        // The update folder is made first, because both plug-in manifests embed its URI.
        File updates = Files.createTempDirectory("plugin-updates").toFile();
        Files.write(new File(updates, PKG + ".plugin").toPath(), plugin(2, updates));
        // The JSON mirrors the version 2 manifest: the same package, version code 2 and the same
        // folder URI.
        Files.write(new File(updates, PKG + ".json").toPath(), ("{\"packageName\":\"" + PKG + "\",\"versionCode\":2,\"downloadURL\":\""
                + updates.toURI() + "\"}").getBytes());
        File apk = File.createTempFile("plugin-assets", ".apk");
        // deleteOnExit deletes in reverse order of registration, so the two files go before the
        // folder that holds them.
        for (File file : new File[] {updates, new File(updates, PKG + ".plugin"), new File(updates, PKG + ".json"), apk}) {
            file.deleteOnExit();
        }
        // The apk is just a zip holding assets/demo.plugin at version 1. try-with-resources closes
        // it, so the zip is complete before AssetManager reads it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/demo.plugin"));
            zip.write(plugin(1, updates));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());

        MicroKernelFramework framework = new MicroKernelFramework();
        framework.getPluginContext().addFrameworkListener((event, bundle) -> System.out.println("framework: " + event + " " + bundle.getLocation()));
        // The wrapper overrides only getAssets; everything else comes from the Robolectric
        // application.
        PluginManager manager = PluginManager.getInstance(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        }, framework);
        // Counted down by downloaded or by downloadFailed, whichever ends the download.
        CountDownLatch finished = new CountDownLatch(1);
        // A one-element array lets the anonymous notifier hand the trigger out. It stays null
        // unless thereAreNewVersion is called.
        Runnable[] download = new Runnable[1];
        IUpdateNotifier notifier = new IUpdateNotifier() {
            public void thereAreNewVersion(ComponentInfo info, Runnable trigger, boolean localFileExists) {
                System.out.println("notifier: new version " + info.getVersionCode() + " (local file: " + localFileExists + ")");
                // The trigger is kept, not run, so the download starts only when run calls it
                // below.
                download[0] = trigger;
            }

            public void localIsRecent(ComponentInfo info) {
                System.out.println("notifier: local version " + info.getVersionCode() + " is recent");
            }

            public void startDownload(ComponentInfo info) {
                System.out.println("notifier: download of " + info.getVersionCode() + " started");
            }

            public void downloading(ComponentInfo info, long downloaded, long total) {
                System.out.println("notifier: " + downloaded + " of " + total + " bytes");
            }

            public void downloaded(ComponentInfo info) {
                System.out.println("notifier: version " + info.getVersionCode() + " downloaded");
                finished.countDown();
            }

            // Both ends count the latch down, so the wait also ends on a failure.
            public void downloadFailed(ComponentInfo info, boolean localFileExists, int reason) {
                System.out.println("notifier: download failed, reason " + reason);
                finished.countDown();
            }
        };

        System.out.println("== checkAssetPlugins (asset demo.plugin version 1, update folder " + updates + ")");
        manager.checkAssetPlugins();
        System.out.println("== loadPlugin");
        manager.loadPlugin(PKG);
        System.out.println("== checkSinglePlugin");
        manager.checkSinglePlugin(PKG, RuntimeEnvironment.getApplication(), notifier);
        // With no trigger, no newer version was offered, and the run ends after the first check.
        if (download[0] != null) {
            System.out.println("== download");
            download[0].run();
            // Waits at most 10 seconds. The result of await is not checked, so a timeout also goes
            // on to loadPlugin.
            finished.await(10, TimeUnit.SECONDS);
            System.out.println("== loadPlugin");
            // Loading and checking again print what the manager reports after the download.
            manager.loadPlugin(PKG);
            System.out.println("== checkSinglePlugin");
            manager.checkSinglePlugin(PKG, RuntimeEnvironment.getApplication(), notifier);
        }
    }
}
