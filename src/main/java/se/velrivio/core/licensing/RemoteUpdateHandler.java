/*
 * Base for the per-file update handlers. It drives Android's DownloadManager and records each
 * download in the PMC_Remote_Update_Cache table, keyed by file name with Etag, DownloadManagerId
 * and PackageName. It finishes downloads either by copying them into the internal directory or by
 * queuing packages for the user to install. The managers, the three broadcast receivers and the
 * pending-package list are static, so every handler shares them and each receiver is registered at
 * most once. A finished download reaches install or update through the download receiver, and
 * installed packages are cleared by the package receiver.
 */
package se.velrivio.core.licensing;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.velrivio.R;
import se.velrivio.core.log.LogBase;
import se.velrivio.core.log.LogItem;
import se.velrivio.core.log.LogLevel;
import se.velrivio.core.storage.StorageBase;
import se.velrivio.core.util.FileHelper;

abstract class RemoteUpdateHandler {
	/**
	 * Action of the broadcast that the notification's PendingIntent sends and the install receiver
	 * catches.
	 */
	protected static final String INSTALL_ACTION = "se.velrivio.licensing.install";
	protected static final String LOG_TAG = "RemoteUpdate";
	/**
	 * Marks both "no download id" and "no DownloadManager row"; -1 differs from every
	 * DownloadManager status constant.
	 */
	protected static final int INVALID_ID = -1;
	protected static final String LOG_CATEGORY = "PF_REMOTE_UPDATE";
	private final Context context;
	private final StorageBase storage;
	private final Licensing licensing;
	private final LogBase log;
	/**
	 * Each constructor overwrites the two managers; the receivers stay null until their first
	 * registration.
	 */
	private static DownloadManager downloadManager;
	private static NotificationManager notificationManager;
	private static BroadcastReceiver packageReceiver;
	private static BroadcastReceiver downloadReceiver;
	private static BroadcastReceiver installReceiver;
	/**
	 * Archives waiting for the user to install; its size drives the notification text, and the
	 * package receiver trims it.
	 */
	private static List<File> pendingFiles = new ArrayList<File>();
	protected ManagementFile managementFile;
	/**
	 * Cached DownloadManagerId read at construction, or INVALID_ID; startDownload records its new
	 * id only in the cache, not in this field.
	 */
	protected long downloadId;

	RemoteUpdateHandler(ManagementFile managementFile, Context context, StorageBase storage, Licensing licensing, LogBase log) {
		this.managementFile = managementFile;
		this.context = context;
		this.storage = storage;
		this.licensing = licensing;
		this.log = log;

		// Must run after storage is assigned, since the lookup queries the cache.
		downloadId = getDownloadManagerId(managementFile);

		setDownloadManager((DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE));
		setNotificationManager((NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	protected Context getContext() {
		return context;
	}

	protected StorageBase getStorage() {
		return storage;
	}

	protected Licensing getLicensing() {
		return licensing;
	}

	protected LogBase getLog() {
		return log;
	}

	/**
	 * Enqueues the file into the external directory under its own name, then upserts the cache row
	 * with the server's current Etag and the new id, and makes sure the download receiver is
	 * listening. An IllegalArgumentException from the Request constructor or the path check is
	 * logged, and nothing is cached.
	 */
	protected void startDownload(ManagementFile managementFile) {
		try {
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(managementFile.DownloadPath));
			request.setTitle("VelriVio Remote Update");
			request.setVisibleInDownloadsUi(false);
			request.setAllowedOverRoaming(true);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
			request.setDescription(managementFile.FileName);
			File destination = new File(RemoteUpdateThread.getExternalDir(), managementFile.FileName);
			// A name such as "../x.apk" canonicalises to a path outside the external directory and
			// is rejected before anything is enqueued.
			if (!isInsideDirectory(new File(RemoteUpdateThread.getExternalDir(), ""), destination)) {
				throw new IllegalArgumentException("Invalid file name " + managementFile.FileName);
			}
			request.setDestinationUri(Uri.fromFile(destination));

			long downloadId = getDownloadManager().enqueue(request);
			log.write(new LogItem(LOG_TAG, LogLevel.DEBUG, LOG_CATEGORY, "Adding " + managementFile.FileName + " to Downloadmanager with id = " + downloadId));

			// The Etag is fetched with a second request after enqueueing; process later compares
			// the server's value against this stored one.
			String etag = fetchEtag(managementFile);
			ContentValues cv = new ContentValues();
			cv.put("fileName", managementFile.FileName);
			cv.put("Etag", etag);
			cv.put("DownloadManagerId", downloadId);
			upsertCache(cv);
			registerDownloadReceiver();
		} catch (IllegalArgumentException ex) {
			log.write(new LogItem(LOG_TAG, LogLevel.ERROR, LOG_CATEGORY, "Exception caught while trying to start download for " + managementFile.FileName + ".", ex.getMessage(),
					ex));
		}
	}

	/**
	 * Handle installation of .apk package
	 *
	 * @param downloadedFile
	 *            the location of the downloaded .apk file
	 */
	protected void install(File downloadedFile) {
		log.write(new LogItem(LOG_TAG, LogLevel.DEBUG, LOG_CATEGORY, "Installing " + downloadedFile.getName()));

		// The package name goes into the cache row named after the file so the package receiver
		// can later find the download id; the names match because startDownload saved the download
		// under the management file's name.
		PackageInfo pkgInfo = getArchiveInfo(downloadedFile);

		ContentValues cv = new ContentValues();
		cv.put("PackageName", pkgInfo.packageName);
		String selection = "fileName = ?";
		storage.update("PMC_Remote_Update_Cache", cv, selection, new String[] { downloadedFile.getName() });

		// Each archive is listed only once, so repeated process calls do not inflate the
		// notification count.
		if (getPendingFiles().contains(downloadedFile) == false) {
			getPendingFiles().add(downloadedFile);
		}
		updateNotification();
	}

	/**
	 * Copy downloaded file to internalDirectory. To be used by files not handled
	 * by the android package manager.
	 *
	 * @param downloadedfile
	 *            The downloaded file
	 */
	protected void update(final File downloadedfile) {
		// completeListener is registered before the copy thread starts, so it is in place when the
		// copy reports completion.
		log.write(new LogItem(LOG_TAG, LogLevel.DEBUG, LOG_CATEGORY, "Updating " + downloadedfile.getName()));
		final File target = new File(RemoteUpdateThread.getInternalDir(), downloadedfile.getName());

		licensing.notifyBeginRemoteUpdateFile(target);
		licensing.addOnRemoteUpdateFileCompleteListener(completeListener);

		// Copy on a separate thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					FileHelper.copyFile(downloadedfile, target);
					// completeListener clears the download only on true, so after a failed copy
					// both the download entry and the listener remain.
					licensing.notifyRemoteUpdateFileComplete(target, true);
				} catch (IOException ex) {
					licensing.notifyRemoteUpdateFileComplete(target, false);
				}
			}

		}).start();
	}

	/**
	 * With pending archives, shows one notification whose text counts them, so three pending gives
	 * "3 " followed by the plural string, and tapping it broadcasts INSTALL_ACTION. It also
	 * registers the package and install receivers. With none pending, it cancels the notification.
	 */
	private void updateNotification() {
		if (getPendingFiles().size() > 0) {
			String notificationText;
			if (getPendingFiles().size() == 1) {
				notificationText = context.getResources().getString(R.string.velrivio_remote_update_update_to_install);
			} else {
				notificationText = getPendingFiles().size()
						+ " " + context.getResources().getString(R.string.velrivio_remote_update_updates_to_install);
			}
			Notification notification = new Notification(android.R.drawable.ic_menu_info_details,
					notificationText,
					System.currentTimeMillis());
			// The notification cannot be cleared by the user
			notification.flags |= Notification.FLAG_NO_CLEAR;

			Intent intent = new Intent(INSTALL_ACTION);
			String notificationTitle = context.getResources().getString(R.string.velrivio_remote_update_notification_title);
			// Request code 0 with flags 0 gives back the same PendingIntent on each refresh.
			PendingIntent launchIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			notification.setLatestEventInfo(context,
					notificationTitle,
					notificationText,
					launchIntent);
			getNotificationManager().notify(R.id.velrivio_notification_remote_update, notification);
			registerPackageReceiver();
			registerInstallReceiver();
		} else {
			getNotificationManager().cancel(R.id.velrivio_notification_remote_update);
		}
	}

	/**
	 * Registered on this handler's context the first time a download starts; the static reference
	 * keeps later handlers from adding a second receiver.
	 */
	private void registerDownloadReceiver() {
		if (getDownloadReceiver() == null) {
			setDownloadReceiver(createDownloadReceiver());

			context.registerReceiver(getDownloadReceiver(), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
	}

	private BroadcastReceiver createDownloadReceiver() {
		BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
					DownloadManager.Query query = new DownloadManager.Query();
					Long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
					query.setFilterById(id);
					log.write(new LogItem(LOG_TAG, LogLevel.DEBUG, LOG_CATEGORY, "Download complete for id = " + id));

					Cursor queueCursor = getDownloadManager().query(query);

					// Only successful downloads are acted on; failed ones wait for process to see
					// STATUS_FAILED and retry.
					if (queueCursor.moveToFirst() && queueCursor.getInt(
							queueCursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
						try {
							File downloadedFile = new File(URI.create(
									queueCursor.getString(queueCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))));
							// Dispatch here ignores the Licensed flag; only the .apk suffix of the
							// downloaded file decides.
							if (downloadedFile.getName().endsWith(".apk")) {
								install(downloadedFile);
							} else {
								update(downloadedFile);
							}
						} catch (Exception e) {
							log.write(new LogItem(LOG_TAG, LogLevel.ERROR, LOG_CATEGORY,
									"Exception opening " + queueCursor.getString(queueCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)),
									e.getMessage(), e));
						}
					}
					queueCursor.close();
				}
			}
		};

		return downloadReceiver;
	}

	/**
	 * Listens for added, replaced and changed packages; the "package" data scheme is needed
	 * because these broadcasts carry a package: URI, which a filter without a scheme would not
	 * match.
	 */
	private void registerPackageReceiver() {
		if (getPackageReceiver() == null) {
			setPackageReceiver(createPackageReceiver());

			IntentFilter pkgAddedfilter = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
			pkgAddedfilter.addAction(Intent.ACTION_PACKAGE_ADDED);
			pkgAddedfilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
			pkgAddedfilter.addDataScheme("package");
			context.registerReceiver(getPackageReceiver(), pkgAddedfilter);
		}
	}

	private BroadcastReceiver createPackageReceiver() {
		BroadcastReceiver packageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Each pending archive is parsed and its package name compared with the
				// broadcast's; a match drops it from the list, refreshes the notification and
				// removes the download whose id the cache stores under that PackageName.
				Iterator<File> fileIter = getPendingFiles().iterator();
				while (fileIter.hasNext()) {
					File downloadedFile = fileIter.next();

					// For "package:com.example.app" the scheme-specific part is "com.example.app".
					String packagename = getPackageNameFromIntent(intent);
					String pendingPackage = getArchiveInfo(downloadedFile).packageName;

					if (pendingPackage.equals(packagename)) {
						log.write(new LogItem(LOG_TAG, LogLevel.DEBUG, LOG_CATEGORY, "Package " + packagename + " has been installed"));
						// Removing through the iterator keeps the loop valid while the list
						// shrinks.
						fileIter.remove();
						updateNotification();
						removeDownload(getPackageRowId(packagename));
					}
				}
			}
		};
		return packageReceiver;
	}

	private void registerInstallReceiver() {
		if (getInstallReceiver() == null) {
			setInstallReceiver(createInstallReceiver());

			IntentFilter filter = new IntentFilter(INSTALL_ACTION);
			context.registerReceiver(getInstallReceiver(), filter);
		}
	}

	/**
	 * On a notification tap, opens the system install screen for every pending archive, one
	 * activity per file; FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an
	 * activity.
	 */
	private BroadcastReceiver createInstallReceiver() {
		BroadcastReceiver installReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Iterator<File> iter = getPendingFiles().iterator();
				while (iter.hasNext()) {
					File downloadedFile = iter.next();
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(downloadedFile), "application/vnd.android.package-archive");
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					RemoteUpdateHandler.this.context.startActivity(install);
				}
			}
		};
		return installReceiver;
	}

	/**
	 * Returns the DownloadManager status for the id and logs pending, paused, running, failed or
	 * complete states, with reasons for paused and failed. Returns INVALID_ID when no row exists,
	 * for example after the entry was removed.
	 */
	protected int checkStatus(long downloadId) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);

		Cursor queueCursor = getDownloadManager().query(query);
		int status = INVALID_ID;
		if (queueCursor.moveToFirst()) {
			status = queueCursor.getInt(queueCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			switch (status) {
			case DownloadManager.STATUS_PENDING:
				log.write(new LogItem(LOG_TAG, LogLevel.DEBUG, LOG_CATEGORY, "Download with id = " + downloadId + " is pending"));
				break;
			case DownloadManager.STATUS_PAUSED:
				String shortMsg = "Download with id = " + downloadId + " is paused";
				String longMsg = "Reason = " + reasonText(queueCursor.getInt(queueCursor.getColumnIndex(DownloadManager.COLUMN_REASON)));
				log.write(new LogItem(LOG_TAG, LogLevel.DEBUG, LOG_CATEGORY, shortMsg, longMsg));
				break;
			case DownloadManager.STATUS_FAILED:
				shortMsg = "Error for download with id = " + downloadId;
				longMsg = "Reason = " + reasonText(queueCursor.getInt(queueCursor.getColumnIndex(DownloadManager.COLUMN_REASON)));
				log.write(new LogItem(LOG_TAG, LogLevel.ERROR, LOG_CATEGORY, shortMsg, longMsg));
				break;
			case DownloadManager.STATUS_RUNNING:
				log.write(new LogItem(LOG_TAG, LogLevel.DEBUG, LOG_CATEGORY, "Download with id = " + downloadId + " is running"));
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				log.write(new LogItem(LOG_TAG, LogLevel.DEBUG, LOG_CATEGORY, "Download with id = " + downloadId + " is complete"));
				break;
			default:
				break;
			}
		}
		queueCursor.close();

		return status;
	}

	/**
	 * Returns null when DownloadManager has no row for the id; callers catch the resulting
	 * exception and restart the download.
	 */
	protected String getLocalUri(long downloadId) {
		String uri = null;
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);

		Cursor queueCursor = getDownloadManager().query(query);
		if (queueCursor.moveToFirst()) {
			uri = queueCursor.getString(queueCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
		}
		queueCursor.close();

		return uri;
	}

	// from android.app.DownloadManager
	protected String reasonText(int reason) {
		// Unmatched reasons fall to the default, so 404 becomes "HTTP errorcode: 404".
		String textError = "";
		switch (reason) {
		case DownloadManager.ERROR_CANNOT_RESUME:
			textError = "ERROR_CANNOT_RESUME";
			break;
		case DownloadManager.ERROR_DEVICE_NOT_FOUND:
			textError = "ERROR_DEVICE_NOT_FOUND";
			break;
		case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
			textError = "ERROR_FILE_ALREADY_EXISTS";
			break;
		case DownloadManager.ERROR_FILE_ERROR:
			textError = "ERROR_FILE_ERROR";
			break;
		case DownloadManager.ERROR_HTTP_DATA_ERROR:
			textError = "ERROR_HTTP_DATA_ERROR";
			break;
		case DownloadManager.ERROR_INSUFFICIENT_SPACE:
			textError = "ERROR_INSUFFICIENT_SPACE";
			break;
		case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
			textError = "ERROR_TOO_MANY_REDIRECTS";
			break;
		case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
			textError = "ERROR_UNHANDLED_HTTP_CODE";
			break;
		case DownloadManager.ERROR_UNKNOWN:
			textError = "ERROR_UNKNOWN";
			break;
		case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
			textError = "PAUSED_QUEUED_FOR_WIFI";
			break;
		case DownloadManager.PAUSED_UNKNOWN:
			textError = "PAUSED_UNKNOWN";
			break;
		case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
			textError = "PAUSED_WAITING_FOR_NETWORK";
			break;
		case DownloadManager.PAUSED_WAITING_TO_RETRY:
			textError = "PAUSED_WAITING_TO_RETRY";
			break;
		default:
			textError = "HTTP errorcode: " + String.valueOf(reason);
			break;
		}
		return textError;
	}

	/**
	 * Skips INVALID_ID so callers can pass a lookup result directly. Returns the number of entries
	 * removed, 0 when skipped. DownloadManager also deletes the downloaded file, so removal after
	 * install or copy drops the external copy.
	 */
	protected int removeDownload(long downloadId) {
		int rowsDeleted = 0;
		if (downloadId != RemoteUpdateHandler.INVALID_ID) {
			log.write(new LogItem(LOG_TAG, LogLevel.DEBUG, LOG_CATEGORY, "Removing file with id = " + downloadId + " from DownloadManager"));
			rowsDeleted = getDownloadManager().remove(downloadId);
		}
		return rowsDeleted;
	}

	/**
	 * Updates the row for cv's fileName when one exists and inserts otherwise, inside one
	 * transaction so the check and the write happen together. The result is the affected-row count
	 * on update or the insert result, and only -1 is logged.
	 */
	private long upsertCache(ContentValues cv) {
		long cacheId = -1;
		String selection = "fileName = ?";
		String[] selectionArgs = new String[] { cv.getAsString("fileName") };

		storage.beginTransaction();
		try {
			Cursor cacheCursor = storage.query(true, "PMC_Remote_Update_Cache", null, selection, selectionArgs, null, null, null, null);
			if (cacheCursor.moveToFirst()) {
				cacheId = storage.update("PMC_Remote_Update_Cache", cv, selection, selectionArgs);
			} else {
				cacheId = storage.insert("PMC_Remote_Update_Cache", cv);
			}
			storage.setTransactionSuccessful();
			cacheCursor.close();
		} finally {
			storage.endTransaction();
		}

		if (cacheId == -1) {
			log.write(new LogItem(LOG_TAG, LogLevel.ERROR, LOG_CATEGORY, "Error writing to PMC_Remote_Update_Cache", cv.toString()));
		}

		return cacheId;
	}

	/**
	 * The caller must close the returned cursor, as getCachedPackageName and getDownloadManagerId
	 * do.
	 */
	protected Cursor queryCache(String fileName) {
		String selection = "fileName = ?";

		return storage.query(true, "PMC_Remote_Update_Cache", null, selection, new String[] { fileName }, null, null, null, null);
	}

	/**
	 * Returns an empty string when the file has no cache row.
	 */
	protected String getEtag(ManagementFile managementFile) {
		String query = "fileName = ?";
		Cursor cursor = storage.query(true, "PMC_Remote_Update_Cache", null, query, new String[] { managementFile.FileName }, null, null, null, null);
		String etag = "";
		if (cursor.moveToFirst()) {
			etag = cursor.getString(cursor.getColumnIndex("Etag"));
		}
		cursor.close();

		return etag;
	}

	/**
	 * Looks up the download id through the PackageName column that install fills; returns
	 * INVALID_ID when no row has it, which makes removeDownload do nothing.
	 */
	private long getPackageRowId(String packageName) {
		String query = "PackageName = ?";
		Cursor packageCursor = storage.query(true, "PMC_Remote_Update_Cache", null, query, new String[] { packageName }, null, null, null, null);
		long rowId = RemoteUpdateHandler.INVALID_ID;
		if (packageCursor.moveToFirst()) {
			rowId = packageCursor.getLong(packageCursor.getColumnIndex("DownloadManagerId"));
		}
		packageCursor.close();

		return rowId;
	}

	private long getDownloadManagerId(ManagementFile managementFile) {
		long id = RemoteUpdateHandler.INVALID_ID;
		Cursor cacheCursor = queryCache(managementFile.FileName);
		if (cacheCursor.moveToFirst()) {
			id = cacheCursor.getLong(cacheCursor.getColumnIndex("DownloadManagerId"));
		}
		cacheCursor.close();

		return id;
	}

	/**
	 * Same lookup as getDownloadManagerId, keyed by the file's name, which equals the management
	 * file name for downloads made by startDownload.
	 */
	private long getDownloadManagerIdForFile(File downloadedFile) {
		long id = RemoteUpdateHandler.INVALID_ID;
		Cursor cacheCursor = queryCache(downloadedFile.getName());
		if (cacheCursor.moveToFirst()) {
			id = cacheCursor.getLong(cacheCursor.getColumnIndex("DownloadManagerId"));
		}
		cacheCursor.close();

		return id;
	}

	/**
	 * Returns the installed versionName, or an empty string when the package manager has no such
	 * package; callers treat empty as not installed.
	 */
	protected String getPackageVersion(String packagename) {
		String version = "";
		try {
			PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(packagename, 0);
			version = pkgInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			log.write(new LogItem(LOG_TAG, LogLevel.WARNING, LOG_CATEGORY, "Could not get version for package", packagename, e));
		}
		return version;
	}

	/**
	 * Parses the archive at the path without installing it.
	 */
	protected PackageInfo getArchiveInfo(File file) {
		PackageInfo pkgInfo = context.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
		return pkgInfo;
	}

	/**
	 * Opens a connection to DownloadPath and reads its ETag header, which is null when the server
	 * sends none. On IOException a fixed text is returned in place of a header value.
	 */
	protected String fetchEtag(ManagementFile managementFile) {
		String etag;
		try {
			URL url = new URL(managementFile.DownloadPath);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			con.connect();
			etag = con.getHeaderField("ETag");
		} catch (IOException e) {
			String logMessage = "DownloadPath = " + managementFile.DownloadPath;
			log.write(new LogItem(LOG_TAG, LogLevel.WARNING, LOG_CATEGORY, "Could not get Etag from server", logMessage, e));
			etag = "Could not get Etag from server";
		}

		return etag;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
	 * separator stops "/base2/a" from passing as inside "/base". Any IOException counts as
	 * outside.
	 */
	private static boolean isInsideDirectory(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns null when the intent carries no data.
	 */
	private String getPackageNameFromIntent(Intent intent) {
		Uri intentUri = intent.getData();
		return intentUri != null ? intentUri.getSchemeSpecificPart() : null;
	}

	/**
	 * One listener per handler, added in update. On a successful copy it removes the download
	 * found by file name and unregisters itself; on failure it stays registered.
	 */
	private LicensingBase.OnRemoteUpdateFileCompleteListener completeListener = new LicensingBase.OnRemoteUpdateFileCompleteListener() {

		@Override
		public void onRemoteUpdateFileComplete(File file, boolean status) {
			if (status) {
				removeDownload(getDownloadManagerIdForFile(file));
				licensing.removeOnRemoteUpdateFileCompleteListener(completeListener);
			}
		}
	};

	/**
	 * Each subclass uses the cache, the server and DownloadManager state to decide the next step
	 * for its file.
	 */
	abstract void process();

	protected DownloadManager getDownloadManager() {
		return downloadManager;
	}

	/**
	 * Writes the static field, so every handler uses the service from the most recently built
	 * handler.
	 */
	private void setDownloadManager(DownloadManager downloadManager) {
		RemoteUpdateHandler.downloadManager = downloadManager;
	}

	private NotificationManager getNotificationManager() {
		return notificationManager;
	}

	private void setNotificationManager(NotificationManager notificationManager) {
		RemoteUpdateHandler.notificationManager = notificationManager;
	}

	private BroadcastReceiver getPackageReceiver() {
		return packageReceiver;
	}

	private void setPackageReceiver(BroadcastReceiver packageReceiver) {
		RemoteUpdateHandler.packageReceiver = packageReceiver;
	}

	private BroadcastReceiver getDownloadReceiver() {
		return downloadReceiver;
	}

	private void setDownloadReceiver(BroadcastReceiver downloadReceiver) {
		RemoteUpdateHandler.downloadReceiver = downloadReceiver;
	}

	private BroadcastReceiver getInstallReceiver() {
		return installReceiver;
	}

	private void setInstallReceiver(BroadcastReceiver installReceiver) {
		RemoteUpdateHandler.installReceiver = installReceiver;
	}

	/**
	 * Returns the shared static list itself, so changes made through it reach every handler.
	 */
	protected List<File> getPendingFiles() {
		return pendingFiles;
	}

}
