/*
 * Picks the handler class for one management file from its Licensed flag and file name.
 */
package se.velrivio.core.licensing;

import android.content.Context;

import se.velrivio.core.log.LogBase;
import se.velrivio.core.storage.StorageBase;

class RemoteUpdateFactory {

	static RemoteUpdateHandler create(ManagementFile managementFile, Context context, StorageBase storage, Licensing licensing, LogBase log) {
		// Licensed is tested first, so a licensed "app.apk" becomes a LicensedUpdate; endsWith is
		// case-sensitive, so "APP.APK" becomes a FileUpdate.
		RemoteUpdateHandler handler = managementFile.Licensed ? new LicensedUpdate(managementFile, context, storage, licensing, log) :
				managementFile.FileName.endsWith(".apk") ? new ApkUpdate(managementFile, context, storage, licensing, log) :
						new FileUpdate(managementFile, context, storage, licensing, log);
		return handler;
	}

}
