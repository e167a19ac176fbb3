/*
 * Checks that permission checks fail before login, and that once the user's tokens have arrived
 * from the server they answer Granted or Denied for each permission class. Each test logs in
 * through TestApplication and then polls with await, because the tokens arrive after logIn
 * returns. tearDown shuts the application down between tests.
 */
package se.velrivio.core.authorization;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.velrivio.core.Application;
import se.velrivio.core.communication.NotLoggedInException;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AuthorizationTest {

	/**
	 * These subclasses are empty because checkPermission takes only the class, so each one stands
	 * for a distinct permission.
	 */
	static class ViewReportsPermission extends Permission {
	}

	static class EditRoutesPermission extends Permission {
	}

	static class ExpiredPermission extends Permission {
	}

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void permissionsAreAnsweredFromTheTokensTheServerGrantsTheUser() throws Exception {
		final AuthorizationBase authorization = Application.getInstance().getModules().get(AuthorizationBase.class);
		try {
			authorization.checkPermission(ViewReportsPermission.class);
			// This is thrown outside the catch, so reaching it fails the test.
			throw new AssertionError("a check needs a logged in user");
		} catch (NotLoggedInException expected) {
		}

		TestApplication.logIn("driver", "secret");
		// Polls instead of asserting once, since the tokens come in after logIn returns; a
		// NotLoggedInException here is turned into a test failure.
		TestApplication.await("the tokens", () -> {
			try {
				return authorization.checkPermission(ViewReportsPermission.class) == PermissionResult.Granted;
			} catch (NotLoggedInException e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(PermissionResult.Denied, authorization.checkPermission(EditRoutesPermission.class));
		assertEquals(PermissionResult.Denied, authorization.checkPermission(ExpiredPermission.class));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void aSuperAdminTokenGrantsEveryPermission() throws Exception {
		final AuthorizationBase authorization = Application.getInstance().getModules().get(AuthorizationBase.class);
		// This user's tokens are expected to grant any permission, so EditRoutesPermission, which
		// is denied to the driver in the test above, must come back Granted here.
		TestApplication.logIn("helper", "helper1");
		TestApplication.await("the tokens", () -> {
			try {
				return authorization.checkPermission(EditRoutesPermission.class) == PermissionResult.Granted;
			} catch (NotLoggedInException e) {
				throw new AssertionError(e);
			}
		});
	}
}
