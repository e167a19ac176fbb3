/*
 * Runs a two-stage sign-in. The first stage is a framework login handled by the injected
 * communication layer. The second is an "additional" login: the user picks a resource from a
 * server-supplied list and enters transport numbers, and these are sent to the server to fetch
 * user settings. initialize registers login, connection and receive listeners, adds logout and
 * settings items to the main menu, and starts a one-minute DsvEntity check timer; dispose removes
 * them again. Server replies arrive through the receive listeners, update the shared UserSettings
 * and resource list, and are announced with broadcast intents. One progress dialog field is shared
 * by all flows and is closed only by a stop call with the same type that opened it.
 */
package dk.albedex.mwl.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import dk.albedex.mwl.login.IExtendedLogin.ProgressDialogType;
import dk.albedex.mwl.login.velrivio.entity.UserSettingsEntity2;
import dk.albedex.util.InputValidator;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import se.velrivio.core.Application;
import se.velrivio.core.ModuleBase;
import se.velrivio.core.UIManagerBase;
import se.velrivio.core.communication.CommunicationBase;
import se.velrivio.core.communication.CommunicationBase.OnConnectionStatusListener;
import se.velrivio.core.communication.CommunicationBase.OnLoginStatusListener;
import se.velrivio.core.communication.CommunicationBase.OnReceiveListener;
import se.velrivio.core.communication.ConnectionStatus;
import se.velrivio.core.communication.EntityList;
import se.velrivio.core.communication.LoginStatus;
import se.velrivio.core.communication.LoginStatusDetails;
import se.velrivio.core.communication.NotLoggedInException;
import se.velrivio.core.communication.Persistence;
import se.velrivio.core.communication.QueuePriority;
import se.velrivio.core.communication.RequestArgs;
import se.velrivio.core.communication.TypeReference;
import se.velrivio.core.communication.UriHelper;
import se.velrivio.ui.MainMenuItem;
import se.velrivio.ui.MainMenuItem.OnMainMenuItemClickListener;

/**
 * Works both as a framework module (initialize/dispose) and as the login interface used by the
 * login and user-settings screens.
 */
public class LoginModule extends ModuleBase implements IAdditionalLogin {
	// Instances with scope limitations
	private final Context _context;
	private final CommunicationBase _communication;
	private final UIManagerBase _uiManager;

	private MainMenuItem _menuItemLogout;
	private MainMenuItem _menuItemAdditional;
	/**
	 * Starts as unsuccessful. Only additionalLoginDone sets it; resetUserSetting puts it back to
	 * unsuccessful. isAdditionalLoggedIn reads only this field.
	 */
	private IAdditionalLogin.LoginDoneStatus _additionalLoginStatus = IAdditionalLogin.LoginDoneStatus.UNSUCCESSFUL_LOGIN;

	private OnLoginStatusListener _loginListener;
	private OnConnectionStatusListener _connectionListener;
	private OnReceiveListener<UserSettingsEntity2> _onUserSettingsEntityReceiveListener;
	private OnReceiveListener<EntityList<DsvResourceEntity>> _onDsvResourceEntityListReceiveListener;

	/**
	 * A single instance that is mutated in place and never replaced, so callers holding the result
	 * of getUserSettings always see the current values.
	 */
	private UserSettings _userSettings = new UserSettings();

	private ProgressDialog _progressDialog;
	/**
	 * Type tag of the dialog held in _progressDialog. stopProgressDialog compares against it, so
	 * for example a FRAMEWORK_LOGIN event cannot close a WAITING_FOR_RESOURCES dialog.
	 */
	private ProgressDialogType _currentProgressDialogType;

	/**
	 * Null until the first resource list reply arrives. getResourceList returns it unchanged, so
	 * callers must handle null.
	 */
	private List<DsvResourceEntity> _resourceList;

	private Timer _dsvEntityTimer;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Context
	 * @param communication
	 *            CommunicationBase
	 * @param uiManager
	 *            UIManagerBase
	 */
	@Inject
	public LoginModule(Context context, CommunicationBase communication, UIManagerBase uiManager) {
		_context = context;
		_communication = communication;
		_uiManager = uiManager;
	}

	@Override
	public void initialize() throws Exception {
		Log.d("dk.albedex.mwl.login", "LoginModule.initialize()");

		// Create listener for login/logout events
		_loginListener = new OnLoginStatusListener() {
			@Override
			public void onLoginStatus(LoginStatusDetails status) {
				Log.d(
						"dk.albedex.mwl.login",
						new StringBuilder().append("LoginModule.onLoginStatus(): ").append(status.getStatus().toString())
								.append("  Background = ").append((status.isBackground()) ? "TRUE" : "FALSE").append("  Online = ")
								.append((status.isOnline()) ? "TRUE" : "FALSE").toString());
				// Background status events are ignored. Every foreground login or logout clears
				// the user settings and the additional login status, so a new framework login
				// always needs the additional login again.
				if (!status.isBackground()) {
					if (status.getStatus() == LoginStatus.LOGGED_OUT) {
						// Reset user setting
						resetUserSetting();
						// Closes the wait dialog only if it was opened with the FRAMEWORK_LOGOUT
						// type.
						stopProgressDialog(ProgressDialogType.FRAMEWORK_LOGOUT);
					}
					else if (status.getStatus() == LoginStatus.LOGGED_IN) {
						resetUserSetting();
						stopProgressDialog(ProgressDialogType.FRAMEWORK_LOGIN);
					}
				}
			}
		};

		// Create listener for connection status
		_connectionListener = new OnConnectionStatusListener() {
			@Override
			public void onConnectionStatus(ConnectionStatus status) {
				Log.d("dk.albedex.mwl.login", "LoginModule.onConnectionStatus(): " + status.name());
			}
		};

		// Create main menu item for logout
		_menuItemLogout = new MainMenuItem(R.string.login_logout, R.drawable.mwl_ic_main_menu_logout_selector,
				new OnMainMenuItemClickListener() {
					@Override
					public void onMainMenuItemClick(Context context, MainMenuItem item) {
						doLogout(context);
					}
				});

		// Create main menu item for user settings
		_menuItemAdditional = new MainMenuItem(R.string.login_additional_module_name,
				R.drawable.mwl_ic_main_menu_usersettings_selector, new OnMainMenuItemClickListener() {
					@Override
					public void onMainMenuItemClick(Context context, MainMenuItem item) {
						openAdditionalLogin(context);
					}
				});

		// listen to login and connection events:
		_communication.addOnLoginStatusListener(_loginListener);
		_communication.addOnConnectionStatusListener(_connectionListener);

		// Create on-receive listener(s)
		_onUserSettingsEntityReceiveListener = new OnReceiveListener<UserSettingsEntity2>() {
			@Override
			public void receive(final UserSettingsEntity2 entity) {
				Log.d("dk.albedex.mwl.login", "LoginModule.receive(UserSettingsEntity)");
				onUserSettingsReceived(entity);
			}
		};
		// The anonymous TypeReference subclass keeps the generic type at runtime, and the
		// communication layer uses it to route replies of that type to this listener.
		_communication.addOnReceiveListener(new TypeReference<UserSettingsEntity2>() {
		}, _onUserSettingsEntityReceiveListener);

		_onDsvResourceEntityListReceiveListener = new OnReceiveListener<EntityList<DsvResourceEntity>>() {
			@Override
			public void receive(final EntityList<DsvResourceEntity> entityList) {
				Log.d("dk.albedex.mwl.login", "LoginModule.receive(EntityList<DsvResourceEntity>)");
				onResourceListReceived(entityList);
			}
		};
		_communication.addOnReceiveListener(new TypeReference<EntityList<DsvResourceEntity>>() {
		}, _onDsvResourceEntityListReceiveListener);

		// Start timer to update the DsvEntity every minute - IF possible
		TimerTask _dsvEntityTask = new TimerTask() {
			@Override
			public void run() {
				UserSettings userSettings = getUserSettings();
				DsvResourceEntity resource = userSettings.getResource();
				// Skips the check silently when there is no login, no connection or no selected
				// resource; the resource is null after any reset.
				if (_communication.isLoggedIn() && _communication.isConnected() && resource != null) {
					RequestArgs requestArgs = new RequestArgs(DsvEntity.class.getSimpleName());
					requestArgs.getQueryParameters().add("TransportNumber",
							String.valueOf(userSettings.getTransportNumber() + userSettings.getTransportRunsNumber()));
					requestArgs.getQueryParameters().add("ResourceId", String.valueOf(resource.getResourceId()));
					requestArgs.getQueryParameters().add("CredentialId", String.valueOf(_communication.getCredentialId()));
					requestArgs.getQueryParameters().add("IsDsvEntityValid", "");
					// Tied to the connection session, unlike the UNTIL_DELIVERED persistence used
					// for the user-initiated requests below.
					requestArgs.setPersistence(Persistence.CONNECTION_SESSION);
					requestArgs.setQueuePriority(QueuePriority.NORMAL);
					try {
						_communication.query(requestArgs);
					}
					catch (NotLoggedInException e) {
						Log.e("dk.albedex.mwl.login", "LoginModule.initialize() - " + e.getMessage(), e);
					}
				}
			}
		};
		// Cancels a timer left by an earlier initialize call so that two check tasks never run
		// side by side.
		if (_dsvEntityTimer != null) {
			_dsvEntityTimer.cancel();
		}
		_dsvEntityTimer = new Timer();
		// First run after 60000 ms, then every 60000 ms; at fixed rate, late runs are caught up
		// rather than skipped.
		_dsvEntityTimer.scheduleAtFixedRate(_dsvEntityTask, 60000, 60000); // Each minute a DSV entity check is performed.

		// Add logout to main menu
		_uiManager.getMainMenu().add(_menuItemLogout);
		// Add "Brugeropsætning" to main menu
		_uiManager.getMainMenu().add(_menuItemAdditional);

		Log.d("dk.albedex.mwl.login", "LoginModule before setInitialized(true)");
		// Marked initialized only after the listeners, timer and menu items are all in place.
		setInitialized(true);
		Log.d("dk.albedex.mwl.login", "LoginModule after setInitialized(true)");
	}

	/**
	 * Do logout.
	 * 
	 * @param context
	 *            Context
	 */
	@Override
	public void doLogout(final Context context) {
		// Only asks for confirmation here; the reset and the switch to the login screen happen in
		// the dialog's Yes handler.
		exitMessageDialog(context);
	}

	@Override
	public void dispose() {
		Log.d("dk.albedex.mwl.login", "LoginModule.dispose()");
		// remove listener for login events:
		_communication.removeOnLoginStatusListener(_loginListener);
		_communication.removeOnConnectionStatusListener(_connectionListener);

		// Remove on-receive listener(s)
		_communication.removeOnReceiveListener(UserSettingsEntity2.class.getSimpleName(), _onUserSettingsEntityReceiveListener);
		_communication.removeOnReceiveListener(new TypeReference<EntityList<DsvResourceEntity>>() {
		}, _onDsvResourceEntityListReceiveListener);

		// remove logout
		_uiManager.getMainMenu().remove(_menuItemLogout);
		_uiManager.getMainMenu().remove(_menuItemAdditional);
		// The null check and clearing the field let dispose be called more than once without
		// failing.
		if (_dsvEntityTimer != null) {
			_dsvEntityTimer.cancel();
			_dsvEntityTimer = null;
		}
		// Cleared last, after every registration made in initialize has been undone.
		setInitialized(false);
	}

	/**
	 * Show the velrivio login dialog.
	 * 
	 * @param context
	 *            Context
	 */
	@Override
	public void showLogin(Context context) {
		Log.d("dk.albedex.mwl.login", "LoginModule.showLogin(context)");
		showLogin(context, false);
	}

	/**
	 * Show the velrivio login dialog.
	 * 
	 * @param context
	 *            Context
	 * @param isLoggingOut
	 *            Boolean - True if the user wants to logout
	 */
	public void showLogin(Context context, Boolean isLoggingOut) {
		Log.d("dk.albedex.mwl.login", "LoginModule.showLogin(context, isLoggingOut=" + isLoggingOut.toString() + ")");
		Intent intent = new Intent(context, LoginActivity.class);
		// The extra is added only when true, so LoginActivity sees either no "LoggingOut" extra or
		// the value true.
		if (isLoggingOut) {
			intent.putExtra("LoggingOut", isLoggingOut);
		}
		// With CLEAR_TOP and SINGLE_TOP, if LoginActivity is already in the task, the activities
		// above it are finished and the existing instance receives the intent instead of a new one
		// being created.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	/**
	 * To make sure that the user wants to exit, an Alert Messagebox is shown.
	 */
	private void exitMessageDialog(final Context _context) {
		AlertDialog.Builder alertBox = new AlertDialog.Builder(_context);
		alertBox.setMessage(R.string.login_confirm_logout);
		alertBox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Clears the stored settings and the additional login status before the login
				// screen opens in logging-out mode.
				resetUserSetting();
				showLogin(_context, true);
			}
		});
		alertBox.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				/* Do nothing. */
			}
		});
		alertBox.show();
	}

	/**
	 * Return a list of DSV vehicle entries.
	 * 
	 * @return List<DsvResourceEntity>
	 */
	@Override
	public List<DsvResourceEntity> getResourceList() {
		Log.d("dk.albedex.mwl.login", "LoginModule.getResourceList() called");
		return _resourceList;
	}

	/**
	 * Callback after POJO of UserSettings has been received from the server. Communication has received UserSettings from the backend system.
	 * 
	 * @param entity
	 *            UserSettingsEntity2 - POJO
	 */
	private void onUserSettingsReceived(UserSettingsEntity2 entity) {
		Log.d("dk.albedex.mwl.login", "LoginModule.onUserSettingsReceived()");
		// Stores the reply, broadcasts its reason code for the screens, then closes the
		// USERSETTINGS_LOGIN dialog opened by doAdditionalLogin.
		_userSettings.setReceivedUserSettings(entity);
		Intent intent = new Intent("dk.albedex.mwl.broadcast.UserSettingsReceived");
		intent.putExtra("ReasonCode", entity.getReasonCode());
		_context.sendBroadcast(intent);
		stopProgressDialog(ProgressDialogType.USERSETTINGS_LOGIN);
	}

	/**
	 * Callback after the list of DsvResourceEntity has been received from the server. Communication has received DSV vehicles from the backend system.
	 * 
	 * @param entityList
	 *            EntityList<DsvResourceEntity> -- List of POJOs
	 */
	private void onResourceListReceived(EntityList<DsvResourceEntity> entityList) {
		Log.d("dk.albedex.mwl.login", "LoginModule.onResourceListReceived()");
		// Replaces the list reference. The broadcast carries no data, so receivers read the list
		// through getResourceList.
		_resourceList = entityList;
		Intent intent = new Intent("dk.albedex.mwl.broadcast.ResourceListReceived");
		_context.sendBroadcast(intent);
	}

	@Override
	public void frameworkLoginDone(Context context, IExtendedLogin.LoginDoneStatus result) {
		Log.d("dk.albedex.mwl.login",
				new StringBuilder().append("LoginModule.frameworkLoginDone(): context = NULL? ==> ").append(context != null)
						.toString());
		// Goes straight to the main menu only when the framework was already logged in and the
		// additional login had succeeded. Every other result goes through openAdditionalLogin.
		if ((result == IExtendedLogin.LoginDoneStatus.ALREADY_LOGGED_IN) && (isAdditionalLoggedIn())) {
			showMainMenu(context);
		}
		else {
			openAdditionalLogin(context);
		}
	}

	/**
	 * Show the main menu.<br>
	 * Also sets the intent flags.
	 * 
	 * @param context
	 *            Context -- To which MainMenuActivity is returned.
	 */
	private void showMainMenu(Context context) {
		// The target activity class comes from the application's main menu, not a fixed class.
		final Intent intent = new Intent(context, Application.getInstance().getUIManager().getMainMenu().getActivity());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	/**
	 * Opens the user settings after a successful Framework login, otherwise the login is shown again.
	 * 
	 * @param context
	 *            Context
	 */
	public void openAdditionalLogin(Context context) {
		Log.d("dk.albedex.mwl.login", "LoginModule.frameworkLoginDone()");

		// If the Framework login succeeded, proceed to the user settings
		if (_communication.isLoggedIn()) {
			final Intent intent = new Intent(context, UserSettingsActivity.class);
			context.startActivity(intent);
		}
		else {
			showLogin(context);
		}
		Log.d("dk.albedex.mwl.login", new StringBuilder().append("LoginModule.openAdditionalLogin(): context = NULL? ==> ")
				.append(context != null).toString());
	}

	@Override
	public void additionalLoginDone(Context context, IAdditionalLogin.LoginDoneStatus result) {
		Log.d("dk.albedex.mwl.login", "LoginModule.additionalLoginDone()");
		// Stored for every result. A failure keeps the user on the current screen and only shows a
		// toast.
		_additionalLoginStatus = result;
		if (result == IAdditionalLogin.LoginDoneStatus.SUCCESSFUL_LOGIN) {
			Toast.makeText(context, context.getString(R.string.login_login_successful), Toast.LENGTH_SHORT).show();
			showMainMenu(context);
		}
		else {
			Log.d("dk.albedex.mwl.login", "LoginModule.additionalLoginDone(): Not successful login.");
			Toast.makeText(context, context.getString(R.string.login_login_failed), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean isAdditionalLoggedIn() {
		return (_additionalLoginStatus == IAdditionalLogin.LoginDoneStatus.SUCCESSFUL_LOGIN);
	}

	/**
	 * The ProgressDialog is used as a wait-indicator.
	 * 
	 * @param context
	 *            Context
	 * @param progressMessage
	 *            String
	 * @return ProgressDialog
	 */
	private ProgressDialog createProgressDialog(Context context, String progressMessage) {
		Log.d("dk.albedex.mwl.login", "LoginModule.createProgressDialog()");
		@SuppressWarnings("deprecation")
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(progressMessage);
		// Cancelable, so back can dismiss it; the field keeps the dismissed dialog until the next
		// stop or start call.
		dialog.setCancelable(true);
		dialog.setIndeterminate(true);
		// Disable SEARCH hard-key
		dialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
				// Consumes only the first Search key press (repeat count 0). Repeats and all other
				// keys return false and keep their normal handling.
				if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
					return true;
				}
				return false;
			}
		});

		return dialog;
	}

	/**
	 * Clears the user entered data.
	 */
	private void resetUserSetting() {
		Log.d("dk.albedex.mwl.login", "LoginModule.resetUserSetting() ==> isAdditionalLoggedIn = FALSE");
		_userSettings.reset();
		_additionalLoginStatus = IAdditionalLogin.LoginDoneStatus.UNSUCCESSFUL_LOGIN;
		// Also writes the cleared values to shared preferences: ResourceId 0 and two empty
		// strings.
		setUserSetting(null, "", "");
	}

	/**
	 * This method can be called outside and inside the Login module. Saves the resource/vehicle id and the transport numbers to shared prefs.
	 * 
	 * @param resource
	 *            DsvResourceEntity
	 * @param transportNumber
	 *            String
	 * @param transportRunsNumber
	 *            String
	 */
	public void setUserSetting(final DsvResourceEntity resource, final String transportNumber, final String transportRunsNumber) {
		_userSettings.setResource(resource);
		_userSettings.setTransportNumber(transportNumber);
		_userSettings.setTransportRunsNumber(transportRunsNumber);
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences settings = _context.getSharedPreferences("UserSettingsSharedPrefs", 0);
		SharedPreferences.Editor editor = settings.edit();
		// A null resource is stored as ResourceId 0.
		editor.putInt("ResourceId", ((resource != null) ? resource.getResourceId() : 0));
		editor.putString("TransportNumber", transportNumber);
		editor.putString("TransportRunsNumber", transportRunsNumber);
		// commit writes synchronously on the calling thread and returns whether the write
		// succeeded; the result is not checked.
		editor.commit();
		Log.d("dk.albedex.mwl.login",
				new StringBuilder().append("LoginModule.setUserSetting(").append(((resource != null) ? resource.getResourceId() : 0))
						.append(", ").append(transportNumber).append(")").toString());
	}

	@Override
	public void doAdditionalLogin(Context context, final DsvResourceEntity resource, final String transportNumber, String transportRunsNumber) {
		// The transport number must pass validation. The runs number is optional: an empty string
		// skips its check, but it must not be null because length() is called on it.
		if (!InputValidator.validateTransportNumber(transportNumber)) {
			Toast.makeText(context, context.getString(R.string.login_invalid_transport_number_format), Toast.LENGTH_LONG).show();
		}
		else if ((transportRunsNumber.length() > 0) && !InputValidator.validateTransportRunsNumber(transportRunsNumber)) {
			Toast.makeText(context, context.getString(R.string.login_invalid_transport_runs_number_format), Toast.LENGTH_LONG).show();
		}
		else {
			// The dialog is shown before the request is queued and is closed by
			// onUserSettingsReceived when the reply arrives.
			startProgressDialog(context, context.getString(R.string.login_progress_get_user_settings),
					ProgressDialogType.USERSETTINGS_LOGIN);
			_userSettings.setResource(resource);
			_userSettings.setTransportNumber(transportNumber);
			_userSettings.setTransportRunsNumber(transportRunsNumber);
			// Clears any earlier server reply so it is not taken as the answer to this request.
			_userSettings.setReceivedUserSettings(null);

			// Try to GET the user settings from the REST server
			restPutUserSettings(resource, transportNumber, transportRunsNumber);
		}
	}

	/**
	 * GET the user settings from the REST server.
	 */
	private void restPutUserSettings(DsvResourceEntity resource, String transportNumber, String transportRunsNumber) {
		Log.d("dk.albedex.mwl.login", "LoginModule.restPutUserSettings(): GET user settings authorization from server.");
		RequestArgs reqArg = new RequestArgs(UserSettingsEntity2.class.getSimpleName());
		// For example, transport "123" and runs "4" are sent as TransportNumber "1234".
		String mergedTransportRunsNumber = transportNumber + transportRunsNumber;
		// The resource must be non-null, since its id is read here.
		reqArg.getQueryParameters().add("ResourceId", String.valueOf(resource.getResourceId()));
		reqArg.getQueryParameters().add("TransportNumber", mergedTransportRunsNumber);
		reqArg.setQueuePriority(QueuePriority.NORMAL);
		// Kept until delivered, so the request remains queued across connection changes.
		reqArg.setPersistence(Persistence.UNTIL_DELIVERED);
		try {
			_communication.query(reqArg);
		}
		catch (NotLoggedInException ex) {
			Log.e("dk.albedex.mwl.login", "LoginModule.restPutUserSettings(): REST query for user settings authorization failed because the user was"
					+ " not logged in.");
			se.calvedor.mwl.util.Log.error("dk.albedex.mwl.login", ex);
			ex.printStackTrace();
		}
	}

	@Override
	public void additionalActivityLoaded(Context context) {
		Log.d("dk.albedex.mwl.login", new StringBuilder().append("LoginModule.additionalActivityLoaded(): FWlogin = ")
				.append(_communication.isLoggedIn()).append("   USlogin = ").append(isAdditionalLoggedIn()).toString());
		// Three cases: framework login only fetches the resource list behind a wait dialog; both
		// logins ask the screen to refill itself from the stored settings; no framework login only
		// logs a warning and a stack trace.
		if ((_communication.isLoggedIn()) && (!isAdditionalLoggedIn())) {
			startProgressDialog(context, context.getString(R.string.login_progress_get_vehicle_list),
					ProgressDialogType.WAITING_FOR_RESOURCES);
			restGetResourceList();
		}
		else if ((_communication.isLoggedIn()) && (isAdditionalLoggedIn())) {
			// User already logged in, so GUI must be update manually
			Intent intent = new Intent("dk.albedex.mwl.broadcast.UpdateAdditionalLoginUiWithUserSettings");
			context.sendBroadcast(intent);
		}
		else {
			se.calvedor.mwl.util.Log.warning(new StringBuilder().append("dk.albedex.mwl.login.additionalActivityLoaded(): FWlogin = ")
					.append(_communication.isLoggedIn()).append("   USlogin = ").append(isAdditionalLoggedIn()).toString());
			Thread.dumpStack();
		}
	}

	/**
	 * GET the resources/vehicles list from the REST server.
	 */
	private void restGetResourceList() {
		Log.d("dk.albedex.mwl.login", "LoginModule.restGetResourceList(): GET list of resources from server.");
		// The request path is derived from the generic list type through UriHelper, while the user
		// settings request uses the entity's simple class name.
		RequestArgs reqArg = new RequestArgs(UriHelper.javaTypeToPath((new TypeReference<EntityList<DsvResourceEntity>>() {
		})));
		reqArg.getQueryParameters().add("CredentialId", String.valueOf(_communication.getCredentialId()));
		reqArg.setQueuePriority(QueuePriority.NORMAL);
		reqArg.setPersistence(Persistence.UNTIL_DELIVERED);
		try {
			_communication.query(reqArg);
		}
		catch (NotLoggedInException ex) {
			Log.e("dk.albedex.mwl.login", "LoginModule.restGetResourceList(): REST query for vehicles failed because the user was not logged in.");
			se.calvedor.mwl.util.Log.error("dk.albedex.mwl.login", ex);
			ex.printStackTrace();
		}
	}

	@Override
	public UserSettings getUserSettings() {
		return _userSettings;
	}

	@Override
	public void startProgressDialog(Context context, String dialogText, ProgressDialogType dialogType) {
		Log.d("dk.albedex.mwl.login", "LoginModule.startProgressDialog(): " + dialogText);
		try {
			// Only one dialog is tracked: each start overwrites the dialog and type fields.
			_progressDialog = createProgressDialog(context, dialogText);
			_currentProgressDialogType = dialogType;
			_progressDialog.show();
		}
		catch (Exception e) {
			if (_progressDialog != null) {
				_progressDialog.cancel();
				_progressDialog = null;
			}
		}
	}

	@Override
	public void stopProgressDialog(ProgressDialogType dialogType) {
		Log.d("dk.albedex.mwl.login", "LoginModule.stopProgressDialog(): ");
		// A null dialog or a different type leaves everything as it is.
		if ((_progressDialog != null) && (_currentProgressDialogType == dialogType)) {
			_progressDialog.cancel();
			_progressDialog = null;
		}
	}

} // End of class LoginModule
