/*
 * Drives PluginManager against a temporary "server" folder read through file: URLs and an asset
 * APK built on the fly. Each test builds the asset plugin with asset() and publishes a version
 * with serve(). It then calls checkAssetPlugins, loadPlugin or checkSinglePlugin and reads back
 * the installed jar manifests and the update-info file. The notifier appends every callback to
 * events and counts down finished when a download ends, so a test can run the captured trigger and
 * wait for the result. setUp clears the singleton first, so getInstance binds each test's manager
 * to that test's context and framework.
 */
package com.huawei.deviceCloud.microKernel.manager;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.huawei.deviceCloud.microKernel.core.MicroKernelFramework;
import com.huawei.deviceCloud.microKernel.manager.update.IUpdateNotifier;
import com.huawei.deviceCloud.microKernel.manager.update.UpdateManager;
import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    private static final String PKG = "com.example.demo";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final MicroKernelFramework framework = new MicroKernelFramework();
    /**
     * A CopyOnWriteArrayList, the volatile progress and the latch let callbacks write from a
     * thread other than the test's while the test reads.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    /**
     * A count of one: either downloaded or downloadFailed releases it, whichever comes first.
     */
    private final CountDownLatch finished = new CountDownLatch(1);
    private volatile String progress;
    /**
     * Set only by thereAreNewVersion; tests run it to start the download, so it is null unless a
     * newer version was reported.
     */
    private Runnable download;
    private File server; // the update folder, read through file: URLs
    /**
     * Read by the context wrapper on every getAssets call, so asset() can swap the APK after the
     * manager exists.
     */
    private AssetManager assets;
    private PluginManager manager;

    private final IUpdateNotifier notifier = new IUpdateNotifier() {
        public void thereAreNewVersion(ComponentInfo info, Runnable trigger, boolean localFileExists) {
            download = trigger;
            events.add("new " + info.getVersionCode() + " " + localFileExists);
        }

        public void localIsRecent(ComponentInfo info) {
            events.add("recent " + info.getVersionCode());
        }

        public void startDownload(ComponentInfo info) {
            events.add("start " + info.getVersionCode());
        }

        public void downloading(ComponentInfo info, long downloaded, long total) {
            // Only the latest report is kept; after a complete download it reads length/length.
            progress = downloaded + "/" + total;
        }

        public void downloaded(ComponentInfo info) {
            events.add("downloaded " + info.getVersionCode());
            finished.countDown();
        }

        public void downloadFailed(ComponentInfo info, boolean localFileExists, int reason) {
            events.add("failed " + localFileExists + " " + reason);
            finished.countDown();
        }
    };

    @Before
    public void setUp() throws Exception {
        // PluginManager keeps its instance in a static field; nulling it makes the following
        // getInstance build a manager for this test instead of returning the last test's.
        Field instance = PluginManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = tmp.newFolder("server");
        // The anonymous wrapper returns whatever the assets field holds at call time instead of
        // the application's own assets.
        manager = PluginManager.getInstance(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        }, framework);
    }

    /** A .plugin (a jar) of PKG in the given version, updated from server/. */
    private byte[] plugin(int version) throws IOException {
        // Only a manifest: closing the JarOutputStream at once writes the manifest entry and
        // nothing else, which is all the tests read back.
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Plugin-Package", PKG);
        attributes.putValue("Plugin-Version-Code", String.valueOf(version));
        // Points update checks and downloads of this plugin at the server folder.
        attributes.putValue("Plugin-Download-URL", server.toURI().toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new JarOutputStream(out, manifest).close();
        return out.toByteArray();
    }

    /** The context's assets become one demo.plugin in the given version. */
    private void asset(int version) throws IOException {
        File apk = tmp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The zip is laid out like an APK, so its assets/demo.plugin entry is listed by the
            // AssetManager as the asset demo.plugin.
            zip.putNextEntry(new ZipEntry("assets/demo.plugin"));
            zip.write(plugin(version));
        }
        // A new AssetManager on each call, so only the latest asset version is visible.
        assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
    }

    /** The server offers the given version. */
    private void serve(int version) throws IOException {
        // The json carries the version the update check compares against; the .plugin beside it is
        // what the download fetches.
        Files.write(new File(server, PKG + ".json").toPath(), ("{\"packageName\":\"" + PKG + "\",\"versionCode\":" + version
                + ",\"downloadURL\":\"" + server.toURI() + "\"}").getBytes());
        Files.write(new File(server, PKG + ".plugin").toPath(), plugin(version));
    }

    /** Version in the installed current/PKG.plugin or PKG.jar. */
    private int installed(String extension) throws IOException {
        // The .plugin is the copied asset or downloaded file; the .jar is what loadPlugin
        // installs, as the bundle location in loadPluginInstallsAndStartsBundle shows.
        try (JarFile jar = new JarFile(manager.filesPath + "/" + PKG + "_microkernel/current/" + PKG + "." + extension)) {
            return Integer.parseInt(jar.getManifest().getMainAttributes().getValue("Plugin-Version-Code"));
        }
    }

    private File updateInfo() {
        return new File(manager.updater.getInfoDirectory() + PKG + ".json");
    }

    private void checkSinglePlugin() {
        manager.checkSinglePlugin(PKG, RuntimeEnvironment.getApplication(), notifier);
    }

    @Test
    public void checkAssetPluginsInstallsAssetAndKeepsNewerUpdateInfo() throws Exception {
        asset(1);
        serve(2);
        // The v1 asset is installed even though v2 is offered, and the v2 update info is kept for
        // a later checkSinglePlugin.
        manager.checkAssetPlugins();
        assertEquals(1, installed("plugin"));
        assertTrue(updateInfo().exists());
    }

    @Test
    public void checkAssetPluginsDoesNotCheckAgainWithinInterval() throws Exception {
        asset(1);
        serve(1);
        manager.checkAssetPlugins();
        // The first check found v1 equal to the installed one and kept no info; the second check,
        // within the interval, does not fetch the v2 now served.
        serve(2);
        manager.checkAssetPlugins();
        assertFalse(updateInfo().exists());
    }

    @Test
    public void newerAssetReplacesLoadedBundleAndOlderAssetIsNotCopied() throws Exception {
        asset(1);
        manager.checkAssetPlugins();
        manager.loadPlugin(PKG);
        asset(2);
        // The v2 asset replaces v1 although v1 was loaded, and the next loadPlugin produces a v2
        // jar.
        manager.checkAssetPlugins();
        manager.loadPlugin(PKG);
        assertEquals(2, installed("jar"));
        // Going back to a v1 asset: older than the current v2, so the current .plugin stays v2.
        asset(1);
        manager.checkAssetPlugins();
        assertEquals(2, installed("plugin"));
    }

    @Test
    public void loadPluginInstallsAndStartsBundle() throws Exception {
        asset(1);
        manager.checkAssetPlugins();
        // Records the event and the bundle's file name; registered after checkAssetPlugins, so
        // only loadPlugin's events are counted.
        framework.getPluginContext().addFrameworkListener((event, bundle) -> events.add(event + " " + new File(bundle.getLocation()).getName()));
        manager.loadPlugin(PKG);
        assertEquals(Arrays.asList("INSTALLED " + PKG + ".jar", "STARTED " + PKG + ".jar"), events);
    }

    @Test
    public void checkSinglePluginWithoutLocalPluginReportsNothing() throws Exception {
        // No checkAssetPlugins ran, so the info directory is created by hand; v2 is offered but
        // nothing is installed to compare it with.
        updateInfo().getParentFile().mkdirs();
        Files.write(updateInfo().toPath(), ("{\"packageName\":\"" + PKG + "\",\"versionCode\":2}").getBytes());
        checkSinglePlugin();
        assertTrue(events.isEmpty());
    }

    @Test
    public void checkSinglePluginRemovesInvalidUpdateInfo() throws Exception {
        asset(1);
        manager.checkAssetPlugins();
        // An object with neither package nor version.
        Files.write(updateInfo().toPath(), "{}".getBytes());
        checkSinglePlugin();
        assertFalse(updateInfo().exists());
        // The invalid file is deleted and the installed v1 is reported as recent.
        assertEquals(Arrays.asList("recent 1"), events);
    }

    @Test
    public void downloadReplacesPluginAndRecordsVersion() throws Exception {
        asset(1);
        serve(2);
        manager.checkAssetPlugins();
        // Asset v1 against server v2: thereAreNewVersion fires with localFileExists true and hands
        // over the trigger.
        checkSinglePlugin();
        // The trigger runs on the test thread; the latch then waits up to 10 s for the download's
        // end.
        download.run();
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertEquals(2, installed("plugin"));
        // Once v2 is installed the info file is gone, so the second check reports recent 2.
        assertFalse(updateInfo().exists());
        assertEquals(plugin(2).length + "/" + plugin(2).length, progress);
        checkSinglePlugin();
        assertEquals(Arrays.asList("new 2 true", "start 2", "downloaded 2", "recent 2"), events);
    }

    @Test
    public void downloadFailureIsReported() throws Exception {
        asset(1);
        serve(2);
        manager.checkAssetPlugins();
        // checkAssetPlugins already fetched the json, so the update is still announced but its
        // download fails.
        new File(server, PKG + ".plugin").delete();
        checkSinglePlugin();
        download.run();
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("new 2 true", "start 2", "failed true " + UpdateManager.FAILED), events);
        // The failure leaves the installed v1 in place.
        assertEquals(1, installed("plugin"));
    }
}
