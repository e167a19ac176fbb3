/*
 * Extends ILogin with typed progress dialogs, a callback for when the framework login finishes,
 * and logout. Dialogs are started and stopped by ProgressDialogType, so a stop call names the type
 * its start used.
 */
package dk.albedex.mwl.login;

import android.content.Context;

import se.calvedor.mwl.interfaces.ILogin;

public interface IExtendedLogin extends ILogin {

	public enum LoginDoneStatus {
		NEW_SUCCESSFUL_LOGIN, ALREADY_LOGGED_IN
	}
	
	public enum ProgressDialogType {
		FRAMEWORK_LOGIN, FRAMEWORK_LOGOUT, USERSETTINGS_LOGIN, WAITING_FOR_RESOURCES
	}
	
	void startProgressDialog(final Context context, final String message, final ProgressDialogType type);
	void stopProgressDialog(final ProgressDialogType type);
	void frameworkLoginDone(Context context, LoginDoneStatus result);
	void doLogout(final Context context);
}
