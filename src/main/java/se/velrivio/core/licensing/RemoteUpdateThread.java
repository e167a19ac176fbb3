/*
 * Runs one remote update pass on its own thread over a list of management files. The constructor
 * stores the app's files directory and an external remote_update directory in static fields. It
 * also creates the cache table, which maps each file name to a DownloadManager id, an Etag and a
 * package name. run logs the cached rows and then validates the list in place; any error aborts
 * the pass. Otherwise it removes cache rows for files no longer listed, clears the notification,
 * and hands each file in list order to a handler from RemoteUpdateFactory.
 */
package se.velrivio.core.licensing;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import se.velrivio.R;
import se.velrivio.core.log.LogBase;
import se.velrivio.core.log.LogItem;
import se.velrivio.core.log.LogLevel;
import se.velrivio.core.storage.ObjectType;
import se.velrivio.core.storage.StorageBase;

class RemoteUpdateThread extends Thread {
	static final String logTag = "RemoteUpdate";
	static final String logId = "PF_REMOTE_UPDATE";
	static final String cacheTableName = "PMC_Remote_Update_Cache";
	static final String columnFileName = "fileName";
	static final String columnDownloadManagerId = "DownloadManagerId";
	static final String columnEtag = "Etag";
	static final String columnPackageName = "PackageName";
	private final Context context;
	/**
	 * Static, so each new instance overwrites the directories read through the static getters.
	 */
	private static File internalDir;
	private static File externalDir;
	private List<ManagementFile> managementFiles;
	private final StorageBase storage;
	private final Licensing licensing;
	private static final String remoteUpdateDirName = "remote_update";
	private final LogBase log;


	RemoteUpdateThread(Context context, StorageBase storage, Licensing licensing, LogBase log, List<ManagementFile> managementFiles) {
		this.context = context;
		this.managementFiles = managementFiles;
		this.storage = storage;
		this.licensing = licensing;
		this.log = log;
		setInternalDir(context.getFilesDir());
		setExternalDir(new File(context.getExternalFilesDir(null) + File.separator + remoteUpdateDirName));

		if (!getExternalDir().exists()) {
			getExternalDir().mkdir();
		}

		// Create the cache table if it does not exist
		if (!storage.objectExists(cacheTableName, ObjectType.Table)) {
			storage.execSQL("CREATE TABLE " + cacheTableName + " (" + columnFileName + " TEXT PRIMARY KEY, " +
					columnDownloadManagerId + " INTEGER NOT NULL, " +
					columnEtag + " TEXT NOT NULL, " +
					columnPackageName + " TEXT)");
			String logMessage = "CREATE TABLE " + cacheTableName + " (" + columnFileName + " TEXT PRIMARY KEY, " +
					columnDownloadManagerId + " INTEGER NOT NULL, " +
					columnEtag + " TEXT NOT NULL, " +
					columnPackageName + " TEXT)";
			log.write(new LogItem(logTag, LogLevel.DEBUG, logId, "Creating " + cacheTableName, logMessage, ""));
		}
	}

	@Override
	public void run() {


		// Every cached row is logged at DEBUG before anything changes, recording the state at the
		// start of the pass.
		Cursor cursor = storage.query(false, cacheTableName, null, null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				String logMessage = "ID = " + cursor.getString(cursor.getColumnIndex(columnDownloadManagerId));
				logMessage += ", Etag = " + cursor.getString(cursor.getColumnIndex(columnEtag));
				logMessage += ", Packagename = " + cursor.getString(cursor.getColumnIndex(columnPackageName));
				String logTitle = "Cached data for " + cursor.getString(cursor.getColumnIndex(columnFileName));
				log.write(new LogItem(logTag, LogLevel.DEBUG, logId, logTitle, logMessage, ""));
			} while (cursor.moveToNext());
		}
		cursor.close();

		// validateFiles returns true on error, so even the valid files are left unprocessed when
		// any entry is bad.
		if (validateFiles(managementFiles)) {
			log.write(new LogItem(logTag, LogLevel.ERROR, logId, "Remote Update was aborted."));
		} else {
			//Remove stale entries in PMC_Remote_Update_Cache. Stale entries are entries which no longer has a license
			removeStaleCacheEntries(managementFiles);

			//Clear the remote update notification
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(R.id.velrivio_notification_remote_update);

			// process is called on this thread for one file after another, in list order.
			for (ManagementFile mgmtFile : managementFiles) {
				RemoteUpdateHandler updateFileFactory = RemoteUpdateFactory.create(mgmtFile, context, storage, licensing, log);
				updateFileFactory.process();
			}
		}
	}

	/**
	 * Mutates the list. Entries with a null or empty FileName or DownloadPath are removed, and of
	 * several entries sharing a FileName only the first is kept. Returns true if any entry was
	 * empty or if duplicates disagree on DownloadPath. Duplicates with the same path are dropped
	 * without an error.
	 */
	private boolean validateFiles(List<ManagementFile> managementFiles) {
		boolean managementFileError = false;
		Iterator<ManagementFile> iterator = managementFiles.iterator();

		while (iterator.hasNext()) {
			ManagementFile fileToCheck = iterator.next();
			boolean removed = false;
			if (fileToCheck.FileName == null || fileToCheck.FileName.isEmpty()) {
				String logMessage = "FileName cannot be null or empty";
				log.write(new LogItem(logTag, LogLevel.ERROR, logId, "Error while validating ManagmentFiles", logMessage));
				iterator.remove();
				removed = true;
				managementFileError = true;
			}
			if (fileToCheck.DownloadPath == null || fileToCheck.DownloadPath.isEmpty()) {
				String logMessage = fileToCheck.DownloadPath + ": DownloadPath cannot be null or empty";
				log.write(new LogItem(logTag, LogLevel.ERROR, logId, "Error while validating ManagmentFiles", logMessage));
				// The FileName check may already have removed this entry, and a second remove at
				// the same iterator step would throw IllegalStateException.
				if (!removed) {
					iterator.remove();
				}
				removed = true;
				managementFileError = true;
			}
			// An invalid file has been removed and is not compared against the others
			if (removed) {
				continue;
			}

			Iterator<ManagementFile> iterator2 = managementFiles.iterator();
			while (iterator2.hasNext()) {
				ManagementFile fileToCompare = iterator2.next();
				// ManagementFile does not override equals, so this is an identity check that skips
				// the entry being checked.
				if (fileToCheck.FileName.equals(fileToCompare.FileName) && !fileToCheck.equals(fileToCompare)) {

					if (!fileToCheck.DownloadPath.equals(fileToCompare.DownloadPath)) {
						String logMessage = "More then one downloadPath found for " + fileToCompare.FileName + ". All ManagmentFiles with " +
								"the same filename must have the same downloadPath.";
						log.write(new LogItem(logTag, LogLevel.ERROR, logId, "Error while validating ManagmentFiles", logMessage));
						managementFileError = true;
					}

					iterator2.remove();
					// The outer iterator would otherwise be used after a structural change made
					// through iterator2, so it is replaced and the scan restarts from the first
					// entry. Example: [A(p1), B, A(p2)] checks A(p1), removes A(p2) and logs an
					// error for the differing path. After restarting it ends as [A(p1), B] and
					// returns true.
					iterator = managementFiles.iterator();
				}
			}
		}
		return managementFileError;
	}

	/**
	 * A cache row is stale when no remaining management file has its file name; its
	 * DownloadManager download is removed and the row deleted. This runs only after validation
	 * passed, so every FileName here is non-null.
	 */
	private void removeStaleCacheEntries(List<ManagementFile> managementFiles) {
		Cursor cursor = storage.query(false, cacheTableName, null, null, null, null, null, null, null);

		if (cursor.moveToFirst()) {
			do {
				boolean stale = true;
				for (ManagementFile mf : managementFiles) {
					if (mf.FileName.equals(cursor.getString(cursor.getColumnIndex(columnFileName)))) {
						stale = false;
					}
				}
				if (stale) {
					DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
					dm.remove(cursor.getLong(cursor.getColumnIndex(columnDownloadManagerId)));
					String fileName = cursor.getString(cursor.getColumnIndex(columnFileName));
					String logTitle = fileName + " is no longer licensed";
					String logMessage = "Removing " + fileName + " from " + cacheTableName;
					log.write(new LogItem(logTag, LogLevel.DEBUG, logId, logTitle, logMessage));
					storage.delete(cacheTableName, "fileName=?", new String[]{fileName});
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * Null until the first instance is constructed; after that it holds the value set by the
	 * latest constructor.
	 */
	static File getInternalDir() {
		return internalDir;
	}

	private static void setInternalDir(File internalDir) {
		RemoteUpdateThread.internalDir = internalDir;
	}

	static File getExternalDir() {
		return externalDir;
	}

	private static void setExternalDir(File externalDir) {
		RemoteUpdateThread.externalDir = externalDir;
	}

}
