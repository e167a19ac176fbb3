/*
 * Runs RemoteUpdateThread on two management files, one licensed package and one data file, and
 * finishes by hand the downloads the thread enqueues. The test checks that both files are
 * requested and that the data file is copied into the app's files directory with its download
 * cleared. It also checks that no uncaught exception was logged, that the package is offered
 * through a notification, and that a second run requests nothing new. completeDownloads reads the
 * download ids from the cache table the thread fills, so it must run after the thread.
 */
package se.velrivio.core.licensing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import se.velrivio.core.Application;
import se.velrivio.core.VelriVioApplication;
import standin.StandInServer;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class RemoteUpdateTest {

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	/**
	 * Builds an active management file with a fixed version, module name and license type; only
	 * the name, download path and licensed flag vary.
	 */
	private static ManagementFile file(String name, String path, boolean licensed) {
		ManagementFile file = new ManagementFile();
		file.FileName = name;
		file.DownloadPath = path;
		file.Version = "9.0.0";
		file.Active = true;
		file.Licensed = licensed;
		file.AssemblyName = "se.velrivio.ui.DefaultUIModule";
		file.LicenseType = 1;
		return file;
	}

	/** Plays the download service: fetches each file the app enqueued and reports it complete. */
	@SuppressWarnings("deprecation")
	private static void completeDownloads(Context context, DownloadManager downloads) throws Exception {
		ShadowDownloadManager shadow = shadowOf(downloads);
		List<Long> ids = new ArrayList<Long>();
		// The ids to finish are read from PMC_Remote_Update_Cache, where the update thread keeps
		// the DownloadManager ids of what it enqueued.
		Cursor cache = Application.getInstance().getStorage().rawQuery("SELECT DownloadManagerId FROM PMC_Remote_Update_Cache", null);
		while (cache.moveToNext()) {
			ids.add(cache.getLong(0));
		}
		cache.close();
		for (long id : ids) {
			DownloadManager.Request request = shadow.getRequest(id);
			ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
			// Fetches the bytes from the request's URI and writes them to its destination, then
			// marks the request successful and broadcasts completion for that id.
			try (InputStream in = new URL(shadowRequest.getUri().toString()).openStream()) {
				Files.write(Paths.get(shadowRequest.getDestination().getPath()), in.readAllBytes());
			}
			shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
			context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		}
		TestApplication.await("the broadcasts", () -> true);
	}

	@SuppressWarnings("deprecation")
	@Test
	public void licensedFilesAreDownloadedOnceAndTheAppsOwnPackageIsOfferedForInstall() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		VelriVioApplication app = Application.getInstance();
		StandInServer server = TestApplication.server();
		byte[] routes = "route 7: depot, harbour".getBytes("UTF-8");
		List<ManagementFile> files = new ArrayList<ManagementFile>();
		// The package bytes are taken from the built resources file; putFile stores the bytes on
		// the server and returns the path they are downloaded from.
		files.add(file("app.apk", server.putFile("app.apk", Files.readAllBytes(Paths.get("target/resources.ap_"))), true));
		files.add(file("routes.dat", server.putFile("routes.dat", routes), false));

		// run() is called directly, so the thread's work finishes on this thread before the
		// request count is checked.
		new RemoteUpdateThread(context, app.getStorage(), app.getLicensing(), app.getLog(), files).run();
		DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(2, shadowOf(downloads).getRequestCount());
		completeDownloads(context, downloads);

		File copied = new File(context.getFilesDir(), "routes.dat");
		TestApplication.await("the data file", () -> copied.exists() && copied.length() == routes.length);
		assertArrayEquals(routes, Files.readAllBytes(copied.toPath()));
		// Once the data file is copied its request must be removed, which leaves only the
		// package's request.
		TestApplication.await("the copied download cleared", () -> shadowOf(downloads).getRequestCount() == 1);
		Thread.sleep(300);
		// The assertion below counts rows with LogID PF_APP as uncaught exceptions; the sleep
		// before it gives late failures time to be logged.
		Cursor crashes = app.getStorage().rawQuery("SELECT * FROM PMC_Log WHERE LogID = 'PF_APP'", null);
		assertEquals("uncaught exceptions", 0, crashes.getCount());
		crashes.close();
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification offer = shadowOf(notifications).getNotification(dk.albedex.mwl.app.R.id.velrivio_notification_remote_update);
		assertNotNull(offer);
		assertEquals("update to install", String.valueOf(offer.extras.getCharSequence(Notification.EXTRA_TEXT)));

		int requests = shadowOf(downloads).getRequestCount();
		// A second run with the same list must not add any download request.
		new RemoteUpdateThread(context, app.getStorage(), app.getLicensing(), app.getLog(), files).run();
		assertEquals(requests, shadowOf(downloads).getRequestCount());
	}
}
