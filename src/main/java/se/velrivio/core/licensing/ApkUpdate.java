/*
 * Keeps one downloaded Android package in step with its server copy. process first compares the
 * Etag cached at download time with the one the server reports now, and a mismatch drops the old
 * DownloadManager entry and enqueues a fresh one. On a match, the status of the cached download id
 * picks the next step: retry a failed download, start one when none is known and the package is
 * absent, or send a finished archive to install unless its versionName already matches the
 * installed package.
 */
package se.velrivio.core.licensing;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;

import java.io.File;
import java.net.URI;

import se.velrivio.core.log.LogBase;
import se.velrivio.core.log.LogItem;
import se.velrivio.core.log.LogLevel;
import se.velrivio.core.storage.StorageBase;

class ApkUpdate extends RemoteUpdateHandler {

	ApkUpdate(ManagementFile managementFile, Context context, StorageBase storage, Licensing licensing, LogBase log) {
		super(managementFile, context, storage, licensing, log);
		String shortMsg = "Creating " + this.getClass().getCanonicalName();
		String longMsg = managementFile.FileName + ", " + managementFile.Version + ", " + managementFile.DownloadPath;
		getLog().write(new LogItem(LOG_TAG, LogLevel.DEBUG, LOG_CATEGORY, shortMsg, longMsg));
	}

	@Override
	void process() {
		// getEtag reads the value startDownload stored, and fetchEtag asks the server again, so a
		// changed remote file takes the else branch.
		if (getEtag(managementFile).equals(fetchEtag(managementFile))) {
			int status = checkStatus(downloadId);
			switch (status) {
			case DownloadManager.STATUS_FAILED: {
				removeDownload(downloadId);
				startDownload(managementFile);
				break;
			}
			// checkStatus returns INVALID_ID when DownloadManager has no row for downloadId, which
			// includes a downloadId of -1 because the file has no cache row.
			case RemoteUpdateHandler.INVALID_ID: {
				// if the apk is not installed start the download
				if (getPackageVersion(getCachedPackageName(managementFile)).isEmpty()) {
					startDownload(managementFile);
				} else {
					String shortMsg = managementFile.FileName + " is installed and apk is removed.";
					getLog().write(new LogItem(LOG_TAG, LogLevel.DEBUG, LOG_CATEGORY, shortMsg));
				}
				break;
			}
			case DownloadManager.STATUS_SUCCESSFUL: {
				try {
					// getLocalUri returns null when the row is gone; URI.create then throws, and
					// the catch below restarts the download.
					File downloadedFile = new File(URI.create(getLocalUri(downloadId)));
					PackageInfo pkgInfo = getArchiveInfo(downloadedFile);
					// Equal versionName strings mean the archive is already installed, so only the
					// download entry is dropped; a missing package gives an empty installed
					// version and goes to install.
					if (getArchiveVersion(downloadedFile).equals(getPackageVersion(pkgInfo.packageName))) {
						getLog().write(new LogItem(LOG_TAG, LogLevel.DEBUG, LOG_CATEGORY, "Apk is installed"));
						removeDownload(downloadId);
					} else {
						install(downloadedFile);
					}
				} catch (Exception e) {
					getLog().write(new LogItem(LOG_TAG, LogLevel.ERROR, LOG_CATEGORY,
							"Exception opening " + getLocalUri(downloadId), e.getMessage(),
							e));
					removeDownload(downloadId);
					startDownload(managementFile);
				}
			}
			default:
				break;
			}
		} else {
			removeDownload(downloadId);
			startDownload(managementFile);
		}
	}

	/**
	 * Reads the PackageName that install stored after parsing the archive; returns an empty string
	 * when the file has no cache row.
	 */
	private String getCachedPackageName(ManagementFile managementFile) {
		String packageName = "";
		Cursor cacheCursor = queryCache(managementFile.FileName);
		if (cacheCursor.moveToFirst()) {
			packageName = cacheCursor.getString(cacheCursor.getColumnIndex("PackageName"));
		}
		cacheCursor.close();

		return packageName;
	}

	/**
	 * Returns the parsed archive's versionName; the empty initial value is always replaced.
	 */
	private String getArchiveVersion(File downloadedFile) {
		String version = "";
		PackageInfo pkgInfo = getArchiveInfo(downloadedFile);
		version = pkgInfo.versionName;

		return version;
	}
}
