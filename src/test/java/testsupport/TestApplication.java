package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.velrivio.core.Application;
import se.velrivio.core.communication.CommunicationBase;
import standin.StandInServer;

/**
 * The app as the tests start it: before the platform starts, test code writes a client licence
 * naming the modules under test and points the app's settings at the stand-in server.
 */
public class TestApplication extends Application {

	private static StandInServer server;

	public static StandInServer server() {
		if (server == null) {
			try {
				server = new StandInServer(0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	/** The modules of the client licence, in load order; none writes no licence. */
	protected String[] modules() {
		return new String[0];
	}

	/** Extra settings as module/name/value triples. */
	protected String[] settings() {
		return new String[0];
	}

	@Override
	public void onCreate() {
		try {
			server().reset();
			// The shipped settings, pointed at the stand-in server, with the test's own settings.
			Document settings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(getAssets().open("VelriVio.settings"));
			set(settings, "Communication", "ServerUri", server().uri());
			String[] extra = settings();
			for (int i = 0; i < extra.length; i += 3) {
				set(settings, extra[i], extra[i + 1], extra[i + 2]);
			}
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(settings),
					new StreamResult(new File(getFilesDir(), "VelriVio.settings")));
			if (modules().length > 0) {
				StringBuilder licence = new StringBuilder("<clientlicense><modules>");
				for (String module : modules()) {
					licence.append("<module><name>").append(module).append("</name></module>");
				}
				write("VelriVio.lic", licence.append("</modules></clientlicense>").toString());
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// The app hands every crash on to the handler it finds; in a test that reports it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
		super.onCreate();
	}

	private static void set(Document settings, String module, String name, String value) {
		Element root = settings.getDocumentElement();
		NodeList modules = root.getElementsByTagName(module);
		Element moduleElement = modules.getLength() > 0 ? (Element) modules.item(0) : (Element) root.appendChild(settings.createElement(module));
		NodeList names = moduleElement.getElementsByTagName(name);
		Element setting = names.getLength() > 0 ? (Element) names.item(0) : (Element) moduleElement.appendChild(settings.createElement(name));
		setting.setTextContent(value);
	}

	private void write(String name, String text) throws IOException {
		try (FileWriter writer = new FileWriter(new File(getFilesDir(), name))) {
			writer.write(text);
		}
	}

	/** Runs the main looper until the condition holds. */
	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs the user in once the app has connected. */
	@SuppressWarnings("deprecation")
	public static void logIn(String user, String password) {
		final CommunicationBase communication = getInstance().getCommunication();
		await("connected", () -> communication.isConnected());
		communication.login(user, password);
		await("logged in", () -> communication.isLoggedIn());
	}

	/** Stops the app's network threads so that they do not outlive the test. */
	@SuppressWarnings("deprecation")
	public static void shutDown() {
		CommunicationBase communication = getInstance().getCommunication();
		if (communication != null) {
			communication.dispose();
		}
	}
}
