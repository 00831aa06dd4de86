/*
 * Relays the events of one plugin download to an IUpdateNotifier. On success it deletes the given
 * file and every .dex or .jar in the plugin's directory, records the new ComponentInfo through the
 * manager's updater and removes the package's pending .json before notifying. All state is fixed
 * at construction.
 */
package com.huawei.deviceCloud.microKernel.manager;

import com.huawei.deviceCloud.microKernel.manager.update.IUpdateNotifier;
import com.huawei.deviceCloud.microKernel.manager.update.UpdateCallback;
import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;
import com.huawei.deviceCloud.microKernel.manager.update.info.DownloadProgress;
import com.huawei.deviceCloud.microKernel.util.FileUtil;

import java.io.File;

final class DownloadCallback implements UpdateCallback {
	final PluginManager		manager;
	final IUpdateNotifier	notifier;
	final ComponentInfo		info;
	final File				file;

	DownloadCallback(PluginManager mgr, IUpdateNotifier notifier, ComponentInfo info, File file) {
		this.manager = mgr;
		this.notifier = notifier;
		this.info = info;
		this.file = file;
	}

	@Override
	public void onDownloaded() {
		// A failed delete is only logged; the remaining completion steps still run.
		if (file.delete()) {
			PluginManager.logger.d("Susccess to delete file ", file.getAbsolutePath());
		} else {
			PluginManager.logger.w("Fail to delete file ", file.getAbsolutePath());
		}
		// The directory is filesPath plus the info's file path up to its last '/', e.g.
		// '/p_microkernel/current/p.plugin' gives filesPath + '/p_microkernel/current'.
		File dir = new File(this.manager.filesPath
				+ this.info.getFilePath().substring(0, this.info.getFilePath().lastIndexOf("/")));
		File[] files = dir.listFiles();
		if ((files != null) && (files.length > 0)) {
			for (File f : files) {
				String name = f.getName();
				// The type is the text after the last '.', or the whole name when there is none,
				// and is compared ignoring case.
				String fileType = name.substring(name.lastIndexOf(".") + 1);
				if ("dex".equalsIgnoreCase(fileType) || "jar"
						.equalsIgnoreCase(fileType)) {
					if (f.delete()) {
						PluginManager.logger.d("Success to delete dex file ", name);
					} else {
						PluginManager.logger.w("Fail to delete dex file ", name);
					}
				}
			}
		}
		this.manager.updater.savePluginInfo(this.info);
		new File(this.manager.updater.getInfoDirectory() + this.info.getPackageName()
				+ ".json").delete();
		this.notifier.downloaded(this.info);
	}

	@Override
	public void onDownloadFailed(int reason) {
		// The flag tells the listener whether a file is still present at the download target.
		this.notifier.downloadFailed(this.info, FileUtil.checkFileExist(this.manager.filesPath + this.info.getFilePath()), reason);
	}

	@Override
	public void onDownloading(DownloadProgress progress) {
		this.notifier.downloading(this.info, progress.downloaded, progress.total);
	}
}
