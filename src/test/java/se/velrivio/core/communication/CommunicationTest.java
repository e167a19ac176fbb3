/*
 * Tests the communication layer against the test server: login and logout, offline login for a
 * cached user, sending, querying and queued pushes of entities, and resumable uploads and
 * downloads. setUp registers a login status listener that records every status in order, then
 * waits until the connection is up. The awaitLogin and logIn helpers read that record, so each
 * test sees every login status since it began. Results arrive asynchronously and are awaited by
 * polling conditions; tearDown shuts the application down.
 */
package se.velrivio.core.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import se.velrivio.core.Application;
import standin.StandInServer;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = CommunicationTest.App.class)
public class CommunicationTest {

	/**
	 * Overrides the Communication setting QueuePollPeriod with 1 for every test in this class.
	 */
	public static class App extends TestApplication {
		@Override
		protected String[] settings() {
			return new String[] { "Communication", "QueuePollPeriod", "1" };
		}
	}

	public static class Note extends EntityBase {
		public String Text;
	}

	private CommunicationBase communication;
	/**
	 * The listener writes this list while await conditions read it; a copy-on-write list lets
	 * those reads run while entries are being appended.
	 */
	private final List<LoginStatusDetails> logins = new CopyOnWriteArrayList<LoginStatusDetails>();
	private final StandInServer server = TestApplication.server();

	@SuppressWarnings("deprecation")
	@Before
	public void setUp() {
		communication = Application.getInstance().getCommunication();
		communication.addOnLoginStatusListener(new CommunicationBase.OnLoginStatusListener() {
			@Override
			public void onLoginStatus(LoginStatusDetails details) {
				logins.add(details);
			}
		});
		TestApplication.await("connected", () -> communication.getConnectionStatus() == ConnectionStatus.CONNECTED);
	}

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	private LoginStatusDetails awaitLogin(LoginStatus status) {
		// Only the latest recorded status counts, and earlier ones are ignored; once it matches,
		// that latest entry is returned.
		TestApplication.await(status.toString(), () -> !logins.isEmpty() && logins.get(logins.size() - 1).getStatus() == status);
		return logins.get(logins.size() - 1);
	}

	private void logIn() {
		communication.login("driver", "secret");
		awaitLogin(LoginStatus.LOGGED_IN);
	}

	@Test
	public void loginChecksThePasswordOnTheServerAndLogoutEndsTheSession() {
		// A wrong password must be rejected by the server with this message and must leave the
		// client logged out.
		communication.login("driver", "wrong");
		assertEquals("Wrong user name or password", awaitLogin(LoginStatus.LOGIN_ERROR).getAuthorizationInformation());
		assertFalse(communication.isLoggedIn());

		LoginStatusDetails details;
		communication.login("driver", "secret");
		details = awaitLogin(LoginStatus.LOGGED_IN);
		// 5 is the credential id the server gives this user. After logout the id falls back to -1
		// while the connection itself stays up.
		assertEquals(5, details.getCredentialId());
		assertTrue(details.isOnline());
		assertEquals(5, communication.getCredentialId());

		communication.logout();
		awaitLogin(LoginStatus.LOGGED_OUT);
		assertEquals(-1, communication.getCredentialId());
		assertEquals(ConnectionStatus.CONNECTED, communication.getConnectionStatus());
	}

	@Test
	public void withoutTheServerACachedUserLogsInOfflineUntilWrongPasswordsBlockIt() {
		// Logging in online first lets the client keep this user for offline logins. Port 1 on the
		// loopback address then makes the server unreachable.
		logIn();
		communication.logout();
		awaitLogin(LoginStatus.LOGGED_OUT);
		communication.setServerURI(URI.create("http://127.0.0.1:1/"));
		communication.disconnect();

		communication.login("driver", "secret");
		LoginStatusDetails offline = awaitLogin(LoginStatus.LOGGED_IN);
		assertFalse(offline.isOnline());
		assertEquals(5, communication.getCredentialId());
		communication.logout();
		awaitLogin(LoginStatus.LOGGED_OUT);

		// This user never logged in on this client, so an offline login fails. Then three wrong
		// passwords for the cached user make even the right password be refused with the blocking
		// message.
		communication.login("helper", "helper1");
		awaitLogin(LoginStatus.LOGIN_ERROR);
		for (int i = 0; i < 3; i++) {
			communication.login("driver", "wrong");
			awaitLogin(LoginStatus.LOGIN_ERROR);
		}
		communication.login("driver", "secret");
		assertEquals("The user is blocked from logging in for a while",
				awaitLogin(LoginStatus.LOGIN_ERROR).getAuthorizationInformation());
	}

	@Test
	public void sentEntitiesReachTheServerAndQueriesAndQueuedMessagesReachTheirListeners() throws Exception {
		final List<Note> received = new CopyOnWriteArrayList<Note>();
		// The anonymous TypeReference subclass carries Note as its type argument at run time,
		// which both the listener registration and RequestArgs take.
		communication.addOnReceiveListener(new TypeReference<Note>() {}, new CommunicationBase.OnReceiveListener<Note>() {
			@Override
			public void receive(Note note) {
				received.add(note);
			}
		});
		try {
			// Sending before login is expected to throw NotLoggedInException, which is caught
			// here.
			communication.send(new Note(), new RequestArgs(new TypeReference<Note>() {}, QueuePriority.NORMAL, Persistence.UNTIL_DELIVERED));
		} catch (NotLoggedInException expected) {
		}
		logIn();

		Note note = new Note();
		note.Text = "on the way";
		communication.send(note, new RequestArgs(new TypeReference<Note>() {}, QueuePriority.NORMAL, Persistence.UNTIL_DELIVERED));
		TestApplication.await("the note on the server", () -> server.held("Note").size() == 1);
		assertEquals("on the way", server.held("Note").get(0).get("Text").getAsString());

		// A query filtered on Text; its reply reaches the Note receive listener registered above.
		RequestArgs query = new RequestArgs(new TypeReference<Note>() {}, QueuePriority.NORMAL, Persistence.UNTIL_DELIVERED);
		query.getQueryParameters().add("Text", "on the way");
		communication.query(query);
		TestApplication.await("the reply", () -> received.size() == 1);
		assertEquals("on the way", received.get(0).Text);

		JsonObject pushed = new JsonObject();
		pushed.addProperty("Text", "new order");
		// The server queues a message for credential 5 under the type's full server name. The
		// client must fetch it, hand it to the listener as a Note, and acknowledge the id that
		// queue returned.
		int id = server.queue(5, "Acme.Mobile.Note", pushed.toString());
		TestApplication.await("the queued note", () -> received.size() == 2);
		assertEquals("new order", received.get(1).Text);
		TestApplication.await("the acknowledgement", () -> server.acknowledged(id));
	}

	@Test
	public void uploadsArriveWholeAfterACutAndDownloadsWriteTheServersBytes() throws Exception {
		final List<TransferStatus> statuses = new CopyOnWriteArrayList<TransferStatus>();
		communication.addOnUploadStatusListener("Files", new CommunicationBase.OnTransferStatusListener() {
			@Override
			public void onProgress(long count, TransferInfo transferInfo) {
			}

			@Override
			public void onStatusChanged(TransferStatus status, TransferInfo transferInfo) {
				statuses.add(status);
			}
		});
		logIn();
		// 300000 bytes from a Random seeded with 1, so the content is the same on every run.
		byte[] bytes = new byte[300000];
		new Random(1).nextBytes(bytes);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
		Files.write(file.toPath(), bytes);

		// The server breaks off the upload after 100000 bytes. The assertion below still requires
		// the whole file on the server, so the upload has to continue past the cut.
		server.cutUpload("Files", "photo.jpg", 100000);
		communication.upload(file.getPath(), new TransferRequestArgs("Files", "photo.jpg", QueuePriority.HIGH, Persistence.UNTIL_DELIVERED));
		TestApplication.await("the upload", () -> statuses.contains(TransferStatus.TRANSFER_COMPLETED));
		assertArrayEquals(bytes, server.stream("Files", "photo.jpg"));

		server.putStream("Files", "map.bin", bytes);
		final ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
		// The listener appends whatever it reads. getResumeStartPos reports how many bytes are
		// already written, so a resumed download starts at that offset instead of writing data
		// twice.
		communication.addOnDownloadListener("Files", new CommunicationBase.OnDownloadListener() {
			@Override
			public void receive(InputStream responseStream, ResponseInfo responseInfo) throws java.io.IOException {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = responseStream.read(buffer)) > 0) {
					downloaded.write(buffer, 0, n);
				}
				responseStream.close();
			}

			@Override
			public long getResumeStartPos(String path, String resourceId) {
				return downloaded.size();
			}
		});
		communication.download(new TransferRequestArgs("Files", "map.bin", QueuePriority.HIGH, Persistence.UNTIL_DELIVERED));
		TestApplication.await("the download", () -> downloaded.size() == bytes.length);
		assertArrayEquals(bytes, downloaded.toByteArray());
	}
}
