/*
 * Checks application start with only the default UI module added by App. Every module must be
 * initialized and listed in a fixed order, with the core modules before DefaultUIModule. Start
 * must also write a settings file naming the database and create the PMC_Log table. It must launch
 * the login activity and bring communication to CONNECTED.
 */
package se.velrivio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.velrivio.core.communication.ConnectionStatus;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartTest.App.class)
public class StartTest {

	public static class App extends TestApplication {
		@Override
		protected String[] modules() {
			return new String[] { "se.velrivio.ui.DefaultUIModule" };
		}
	}

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void startInitializesCoreThenLicensedModulesAndOpensTheLauncher() throws Exception {
		VelriVioApplication app = Application.getInstance();
		List<String> names = new ArrayList<String>();
		for (VelriVioBase module : app.getModules()) {
			assertTrue(module.getName(), module.isInitialized());
			names.add(module.getName());
		}
		// The core modules come first, in this exact order, followed by the one module named in
		// App.modules.
		assertEquals(Arrays.asList("SettingsXml", "StorageSqlite", "LogDifferential", "Communication", "Licensing",
				"UIManager", "Authorization", "UserInteraction", "DefaultUIModule"), names);

		File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
		// The settings file is read from the files directory as text, and the check is a plain
		// substring match, not XML parsing.
		String settings = new String(Files.readAllBytes(new File(filesDir, "VelriVio.settings").toPath()));
		assertTrue(settings, settings.contains("<Name>VelriVio.data</Name>"));
		Cursor tables = app.getStorage().rawQuery("SELECT name FROM sqlite_master WHERE name = 'PMC_Log'", null);
		assertEquals(1, tables.getCount());
		tables.close();

		// The first started activity is the login screen, checked by its class name string.
		Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("dk.albedex.mwl.login.LoginActivity", launched.getComponent().getClassName());
		// The connection is awaited because it may reach CONNECTED only after start has returned.
		TestApplication.await("connected", () -> app.getCommunication().getConnectionStatus() == ConnectionStatus.CONNECTED);
	}
}
