/*
 * Updates the running app itself when the management file names a version other than this app's
 * installed versionName. No Etag is consulted here. A version mismatch moves the download through
 * retry, first download or install, and a match removes any leftover download entry.
 */
package se.velrivio.core.licensing;

import android.app.DownloadManager;
import android.content.Context;

import java.io.File;
import java.net.URI;

import se.velrivio.core.log.LogBase;
import se.velrivio.core.log.LogItem;
import se.velrivio.core.log.LogLevel;
import se.velrivio.core.storage.StorageBase;

class LicensedUpdate extends RemoteUpdateHandler {

	LicensedUpdate(ManagementFile managementFile, Context context, StorageBase storage, Licensing licensing, LogBase log) {
		super(managementFile, context, storage, licensing, log);
		String shortMsg = "Creating " + this.getClass().getCanonicalName();
		String longMsg = managementFile.FileName + ", " + managementFile.Version + ", " + managementFile.DownloadPath;
		getLog().write(new LogItem(LOG_TAG, LogLevel.DEBUG, LOG_CATEGORY, shortMsg, longMsg));
	}

	@Override
	void process() {
		// This is an exact string comparison: "1.2" against an installed "1.2.0" still counts as
		// different and triggers a download.
		if (!managementFile.Version.equals(getPackageVersion(getContext().getPackageName()))) {
			int status = checkStatus(downloadId);
			switch (status) {
			case DownloadManager.STATUS_FAILED: {
				removeDownload(downloadId);
				startDownload(managementFile);
				break;
			}
			case RemoteUpdateHandler.INVALID_ID: {
				startDownload(managementFile);
				break;
			}
			case DownloadManager.STATUS_SUCCESSFUL: {
				try {
					install(new File(URI.create(getLocalUri(downloadId))));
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
			getLog().write(new LogItem(LOG_TAG, LogLevel.DEBUG, LOG_CATEGORY, "Framework is up to date"));
			// removeDownload does nothing when downloadId is INVALID_ID, as it is when the file
			// has no cache row.
			removeDownload(downloadId);
		}
	}

}
