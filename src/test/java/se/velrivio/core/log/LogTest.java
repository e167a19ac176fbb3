/*
 * Checks that a log item reaches each destination the settings list for its level. It also checks
 * that an item written to the temporary log file before the application starts is moved into the
 * database at startup. The App subclass writes that file in onCreate before calling super, which
 * is why it exists before the log starts.
 */
package se.velrivio.core.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import se.velrivio.core.Application;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = LogTest.App.class)
public class LogTest {

	public static class App extends TestApplication {
		@Override
		protected String[] settings() {
			// Warning and above go to the local database, the local file, logcat and the server;
			// the debug entry at the end checks that lower levels are not stored.
			return new String[] { "LogDifferential", "Warning", "LocalDb;LocalFile;LogCat;Remote" };
		}

		@Override
		public void onCreate() {
			// This must come before super.onCreate(). The test then expects the entry in PMC_Log
			// with level Error and the file deleted.
			LogDifferential.writeLog(new File(getFilesDir(), "PF_TemporaryLog.log"),
					new LogItem("Startup", LogLevel.ERROR, "PF_APP", "Written before the log started"));
			super.onCreate();
		}
	}

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void eachLevelGoesWhereTheSettingsSendItAndTheTemporaryLogIsMovedIn() throws Exception {
		Application app = (Application) RuntimeEnvironment.getApplication();
		Cursor moved = Application.getInstance().getStorage().rawQuery(
				"SELECT LogLevel FROM PMC_Log WHERE LogCaption = 'Written before the log started'", null);
		assertTrue(moved.moveToFirst());
		assertEquals("Error", moved.getString(0));
		moved.close();
		assertFalse(new File(app.getFilesDir(), "PF_TemporaryLog.log").exists());

		TestApplication.logIn("driver", "secret");
		// This warning is written after login and must appear in the database, in VelriVio.log, in
		// logcat and on the server.
		Application.getInstance().getLog().w("Test", "PF_TEST", "Low on fuel", "12 litres left");

		Cursor stored = Application.getInstance().getStorage().rawQuery(
				"SELECT LogDescription FROM PMC_Log WHERE LogCaption = 'Low on fuel'", null);
		assertTrue(stored.moveToFirst());
		assertEquals("12 litres left", stored.getString(0));
		stored.close();
		String file = new String(Files.readAllBytes(new File(app.getFilesDir(), "VelriVio.log").toPath()));
		assertTrue(file, file.contains("Low on fuel"));
		boolean inLogcat = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			inLogcat |= item.msg != null && item.msg.contains("Low on fuel");
		}
		assertTrue(inLogcat);
		// Remote entries carry the caption as Header and the level as a number, and a warning is
		// expected to arrive as 1.
		TestApplication.await("the remote entry", () -> TestApplication.server().held("LogEntity").stream()
				.anyMatch(e -> e.get("Header").getAsString().equals("Low on fuel") && e.get("Level").getAsInt() == 1));

		// Debug is below the Warning threshold, so nothing may be stored for it.
		Application.getInstance().getLog().d("Test", "PF_TEST", "Debug detail", "ignored");
		Cursor debug = Application.getInstance().getStorage().rawQuery(
				"SELECT * FROM PMC_Log WHERE LogCaption = 'Debug detail'", null);
		assertEquals(0, debug.getCount());
		debug.close();
	}
}
