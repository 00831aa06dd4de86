/*
 * Keeps one process-wide plugin manager that installs plugins bundled in the app assets into
 * private storage, tracks their versions through PluginUpdater and loads them into the
 * MicroKernelFramework. checkAssetPlugins runs first: it compares asset plugins with the installed
 * list and copies new or newer ones into each package's current directory. At most once per
 * configured interval, and only with a network, it also asks the updater to check for updates.
 * checkSinglePlugin reads a per-plugin json in the updater's info directory and either offers a
 * newer version with a DownloadTrigger or reports the local copy as recent. downloadPlugin starts
 * a download whose events a DownloadCallback handles, and loadPlugin installs and starts the
 * stored jar; all paths build on the files directory captured at construction.
 */
package com.huawei.deviceCloud.microKernel.manager;

import android.content.Context;
import android.content.res.AssetManager;

import com.huawei.deviceCloud.microKernel.PluginException;
import com.huawei.deviceCloud.microKernel.config.Configuration;
import com.huawei.deviceCloud.microKernel.core.MicroKernelFramework;
import com.huawei.deviceCloud.microKernel.core.PluginBundle;
import com.huawei.deviceCloud.microKernel.core.bundle.SourceBundle;
import com.huawei.deviceCloud.microKernel.manager.update.PluginUpdater;
import com.huawei.deviceCloud.microKernel.manager.update.UpdateManager;
import com.huawei.deviceCloud.microKernel.manager.update.IUpdateNotifier;
import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;
import com.huawei.deviceCloud.microKernel.util.EXLogger;
import com.huawei.deviceCloud.microKernel.util.FileUtil;
import com.huawei.deviceCloud.microKernel.util.JsonUtil;
import com.huawei.deviceCloud.microKernel.util.PreferencesUtil;
import com.huawei.deviceCloud.microKernel.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Plugin manager
 */
public final class PluginManager {
	/**
	 * Shared with DownloadCallback, which logs through this field.
	 */
	static final EXLogger logger = EXLogger.getInstance();
	/**
	 * Created once under lock by getInstance and never replaced.
	 */
	private static PluginManager instance = null;
	private static Object lock = new Object();
	private MicroKernelFramework framework;
	private Context context;
	/** File path */
	protected String	filesPath;
	/** Information updater */
	PluginUpdater			updater			= null;
	/** Plug-in file downloader */
	UpdateManager			downloader		= null;

	/**
	 * 
	 * @param context
	 *            Android system context
	 */
	private PluginManager(Context context, MicroKernelFramework framework) {
		this.context = context;
		this.framework = framework;
		// getFilePath values are appended to this path directly, with no separator added.
		filesPath = context.getFilesDir().getAbsolutePath();
		updater = PluginUpdater.getInstance(this.context);
		downloader = UpdateManager.getInstance(this.context);
	}

	/**
	 * Get plugin manager
	 * 
	 * @param context
	 *            Android system context
	 * @return plugin manager
	 */

	public static PluginManager getInstance(Context context, MicroKernelFramework framework) {
		// Only the first call's context and framework are used; later calls return the same
		// instance and ignore their arguments.
		synchronized (lock) {
			if (instance == null) {
				instance = new PluginManager(context, framework);
			}
			return instance;
		}
	}

	/**
	 * Start downloading a new plugin version
	 */
	static void downloadPlugin(PluginManager manager, ComponentInfo info, File file, IUpdateNotifier notifier) {
		DownloadCallback callback = new DownloadCallback(manager, notifier, info, file);
		// The listener hears startDownload before the download request is issued.
		notifier.startDownload(info);
		// The source is the download URL followed by the package name and '.plugin', e.g. base
		// 'u/' and package 'p' give 'u/p.plugin'; the target is filesPath plus the info's file
		// path.
		manager.downloader.download(info.getDownloadURL() + info.getPackageName() + ".plugin", manager.filesPath + info.getFilePath(), callback);
	}

	/**
	 * Copy plugin to file system
	 */
	private static boolean copyPlugin(AssetManager am, String to, String from) {
		// Returns false only when opening or copying the asset throws; a failure to close the
		// stream is logged and leaves the result true.
		boolean retValue = true;
		logger.d("copyPlugin, from ", from, " to ", to);
		InputStream in = null;
		try {
			in = am.open(from);
			FileUtil.copyFile(in, to);
		} catch (IOException e) {
			logger.e("Fail to copy ", from, " to ", to, e);
			retValue = false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				logger.e("Fail to close input stream of assets", e);
			}
		}
		return retValue;
	}

	/**
	 * Intentionally empty.
	 */
	public static void noop() {
	}

	/**
	 * Compare plug-ins under installation directory and under assets, update the plugins if necessary
	 * 
	 * @throws PluginException
	 */
	public final void checkAssetPlugins() throws PluginException {
		// Starts from the entries parsed from the bundled pluginList.json, then adds every asset
		// whose name ends in .plugin, keyed by that asset name.
		Map<String, ComponentInfo> plugins	= null;
		Map<String, ComponentInfo> installedPlugins;
		boolean					updated	= false;
		AssetManager			as		= context.getAssets();
		String					filePath;

		try {
			// List plugin files under /assets
			String[] fileNames = as.list("");

			try {
				// Any failure to open or parse the bundled list, including its absence, falls back
				// to an empty map.
				plugins = PluginUpdater.parsePluginList(context.getAssets().open("pluginList.json"));
			} catch (Exception e) {
				logger.i("There are no ", "pluginList.json", " in assets");
				plugins = new HashMap<String, ComponentInfo>();
			}

			for (String fileName : fileNames) {
				int index = fileName.lastIndexOf(".plugin");
				// A name counts only when '.plugin' is its last seven characters, e.g. 'a.plugin'
				// has index 1 = 8 - 7, while 'a.plugin.bak' is skipped.
				if ((index < 0) || (index != fileName.length() - 7)) {
					logger.d("File ", fileName, " is not a plugin file");
					continue;
				}
				logger.d("Parse information from plugin:  ", fileName);

				// A null from fromManifest marks the manifest invalid, and that asset is left out.
				Map<String, String> attributes = Utils.getManifest(as.open(fileName));
				ComponentInfo info = ComponentInfo.fromManifest(attributes);
				if (info != null) {
					logger.d(attributes);
					plugins.put(fileName, info);
				} else {
					logger.w("Invalid MANIFEST.MF file in plugin ", fileName);
				}
			}

			// load plugin list file
			filePath = updater.getInfoDirectory() + "pluginList.json";
			logger.i("Load plugin list from ", filePath);
			// Only the info directory itself is created, with mkdir, so its parent must already
			// exist; if it cannot be made the method returns before any copy or update check.
			if (!new File(filePath).exists()) {
				String dirName = updater.getInfoDirectory();
				File dirFile = new File(dirName);
				logger.d("Make directory ", dirName);
				if (!dirFile.exists() && !dirFile.mkdir()) {
					logger.e("Fail to make directory ", dirName);
					return;
				}
			}

			// load plugin installation information
			installedPlugins = updater.loadInstalledPlugins();

			for (Map.Entry<String, ComponentInfo> e : plugins.entrySet()) {
				ComponentInfo updateinfo = e.getValue();

				// Each plugin lives under filesPath/<package>_microkernel/current/, created in two
				// mkdir steps; failing either skips only that plugin.
				String pluginParentFile = this.filesPath + File.separator + updateinfo.getPackageName() + "_microkernel";

				String currentPluginParentFile = pluginParentFile + "/current/";
				logger.d("Init one plugin, name=", updateinfo.getPackageName(), ",versionCode=", updateinfo.getVersionCode());
				File currentFile = new File(currentPluginParentFile);
				if (!currentFile.exists()) {
					File pluginParentDir = new File(pluginParentFile);
					if (!pluginParentDir.exists()) {
						if (pluginParentDir.mkdir()) {
							logger.d("pluginParent mkdir success!");
						} else {
							logger.e("Fail to make dir ", pluginParentDir.getAbsolutePath());
							continue;
						}
					}
					if (currentFile.mkdir()) {
						logger.d("currentFile mkdir success!");
					} else {
						logger.e("Fail to make dir ", currentFile.getAbsolutePath());
						continue;
					}
				}

				String currentPluginPath = currentPluginParentFile + updateinfo.getPackageName() + ".plugin";
				ComponentInfo currentPlugin = installedPlugins.get(updateinfo
						.getPackageName());
				String asset = e.getKey();
				// The asset replaces the installed copy only when nothing is recorded for the
				// package or its versionCode is strictly higher, e.g. installed 3 and asset 4
				// copies, installed 4 and asset 4 does not.
				if ((currentPlugin == null) || (currentPlugin.getVersionCode() < updateinfo.getVersionCode())) {
					updated = true; // Update list file
					logger.i("Copy plugin file ", asset, ", new version = ", updateinfo.getVersionCode(), ",old version=", (currentPlugin == null ? "null" : currentPlugin.getVersionCode()));
					installedPlugins.put(updateinfo.getPackageName(), updateinfo);
					copyPlugin(as, currentPluginPath, asset);
					new File(FileUtil.changeExtensionName(currentPluginPath, "jar")).delete(); // the older version's bundle
				} else { // currentPlugin.getVersionCode() >= updateInfo.getVersionCode()
					logger.i("Check whether ", currentPluginPath, " exists or not");
					File file = new File(currentPluginPath);
					// With the same or a newer version installed, the asset is copied only to
					// restore a missing file, and the installed record is left unchanged.
					if (!file.exists()) {
						logger.i(currentPluginPath, " not exists");
						copyPlugin(as, currentPluginPath, asset);
					}
				}
			}
			// The installed list is written back only when at least one plugin was new or newer.
			if (updated) {
				updater.saveInstalledPlugins(installedPlugins);
			}

		} catch (IOException e) {
			// Any I/O failure while listing or reading assets ends the method without an update
			// check.
			logger.e("Fail to compare ", updater.getInfoDirectory(), "pluginList.json", " and assets", e);
			return;
		}

		// The time of the last check that returned 0 is kept under checkSdkTime, and a new check
		// runs only once at least Configuration.getCheckInterval() ms have passed, e.g. interval
		// 10000 with 4000 ms elapsed returns here.
		PreferencesUtil sp = new PreferencesUtil(context, "checkSdkTime", Context.MODE_PRIVATE);
		long now = (new Date()).getTime();
		long lastCheckTime = sp.getLong("checkSdkTime");
		long interval = now - lastCheckTime;
		
		long checkInterval = Configuration.getCheckInterval();
		logger.d("Manager.init:Check update, Interval = ", interval, ", check interval=", checkInterval);
		if (interval < checkInterval) {
			logger.i("Interval ", interval, " < ", checkInterval, ",needn't check");
			return;
		}

		// skip the update check without network
		if (!Utils.isNetworkAvailable(context)) {
			logger.i("Network is not abailable");
			return;
		}
		try {
			// The stored time advances only on error code 0, so any other result is retried on the
			// next call; an exception becomes a PluginException.
			int errorCode = updater.checkUpdate(installedPlugins);
			logger.d("checkUpdate returns ", errorCode);
			if(errorCode== 0){
				sp.putLong("checkSdkTime", now);
			}
		} catch (Exception e) {
			logger.e("Fail to check plugin update info", e);
			throw new PluginException("Fail to check plugin update info");
		}
	}

	/**
	 * Install and start a plugin from its current directory
	 */
	public final void loadPlugin(String pluginName) {
		// Requires recorded info for the plugin; the file loaded is the info's file path with its
		// extension changed to jar.
		ComponentInfo info = updater.getPluginInfo(pluginName);
		if (info == null) {
			logger.e("Fail to load plugin information,", pluginName);
			return;
		}
		// A new PluginFrameworkListener is added on every call.
		this.framework.getPluginContext().addFrameworkListener(new PluginFrameworkListener(this));
		String pluginPath = FileUtil.changeExtensionName(filesPath + info.getFilePath(), "jar");
		logger.d(pluginPath);
		String noticeFilsDir = filesPath
				+ File.separator
				+ info.getPackageName()
				+ "_microkernel"
				+ "/current/";
		SourceBundle sourceBundle = new SourceBundle(pluginPath,
				noticeFilsDir);
		// Install and start failures are only logged; the caller gets no result.
		try {
			PluginBundle bundle = new PluginBundle(this.framework, sourceBundle);

			this.framework.installPlugin(bundle);
			this.framework.startPlugin(bundle);
		} catch (Exception e) {
			logger.e("Fail to load plugin ", pluginName, e);

		}
	}

	/**
	 * Check plugin update information
	 * 
	 * @param pluginName
	 *            Plugin name
	 * @param notifier
	 *            Callback interface
	 */
	public final void checkSinglePlugin(String pluginName, Context appContext,
			IUpdateNotifier notifier) {
		// A pending update is described by <infoDirectory><pluginName>.json and is compared with
		// the installed record.
		String filename = updater.getInfoDirectory() + pluginName
				+ ".json";
		ComponentInfo localInfo = updater.getPluginInfo(pluginName);
		logger.i("Check plugin json file ", filename);
		File updateFile = new File(filename);
		// Without an installed record the method returns with no callback; with a record but no
		// json file it goes on to the local check.
		if (!updateFile.exists() || localInfo == null) { // no json file, or no plugin installed to update
			if (localInfo == null) {
				logger.e("Fail to get plugin info for ", pluginName);
				return;
			}
		} else {
			JSONObject jsonObj = JsonUtil.getJsonFromFile(updateFile);
			ComponentInfo updateInfo = ComponentInfo.fromJsonObject(jsonObj);

			logger.i("checkSinglePlugin, json content=", jsonObj, ",local versonCode=", localInfo.getVersionCode());
			// An unparsable json, or one not newer than the installed version, is deleted so it is
			// not offered again, e.g. local 5 and json 5 removes the file.
			if (updateInfo == null) {
				logger.e("Wrong plugin information, remove it");
				updateFile.delete();
			} else if (updateInfo.getVersionCode() > localInfo.getVersionCode()) {
				// A strictly newer version is offered with a DownloadTrigger and a flag telling
				// whether its target file already exists; no other callback follows.
				notifier.thereAreNewVersion(updateInfo,
						new DownloadTrigger(this, appContext, updateInfo,
								updateFile, notifier), FileUtil
								.checkFileExist(filesPath
										+ updateInfo.getFilePath()));
				return;
			} else {
				logger.i("Remove json file ", updateFile.getAbsoluteFile());
				updateFile.delete();
			}
		}
		// localIsRecent is sent only when the installed plugin file exists; otherwise the listener
		// gets no callback.
		if (FileUtil.checkFileExist(filesPath + localInfo.getFilePath())) {
			notifier.localIsRecent(localInfo);
		} else {
			logger.e(filesPath + localInfo.getFilePath() + " not exists");
			return;
		}
	}

	/**
	 * Cancel downloads
	 */
	public final void cancelDownloads() {
		// Cancels through the same UpdateManager that downloadPlugin uses.
		downloader.cancel();
	}
}
