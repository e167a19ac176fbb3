/*
 * Login screen that signs a user in through the injected communication layer and reports the
 * outcome to the injected login module. onCreate closes at once when a session already exists and
 * no LoggingOut extra is present. With that extra it logs out first, and in every other case it
 * builds the form, whose button opens a progress dialog and calls login. The result arrives
 * through a login status listener that is registered in onResume and removed in onPause: LOGGED_IN
 * reports to the module and finishes, and LOGGED_OUT reopens the screen. A DsvEntity receive
 * listener, held across screens through a static field, forces a logout when a received entity is
 * not valid.
 */
package dk.albedex.mwl.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.splunk.mint.Mint;

import java.net.URI;
import java.util.Date;

import javax.inject.Inject;

import se.calvedor.mwl.util.Log;
import se.velrivio.core.Application;
import se.velrivio.core.VelriVioBase;
import se.velrivio.core.communication.CommunicationBase;
import se.velrivio.core.communication.ConnectionStatus;
import se.velrivio.core.communication.LoginStatus;
import se.velrivio.core.communication.LoginStatusDetails;
import se.velrivio.core.communication.TypeReference;
import se.velrivio.directoryservices.entity.User;
import se.velrivio.ui.ActivityBase2;

public class LoginActivity extends ActivityBase2 {

    public static final boolean DEVELOPER_MODE = false;

    /**
     * While false, onPrepareOptionsMenu hides the server item, so the server dialog cannot be
     * opened from the menu.
     */
    private static final boolean SHOW_SERVER_SETTING = false;

    public final static String devTransportNumber = "GRSUP3-0419";
    private final static String devUserName = "devuser";
    private final static String devPassword = "YOUR_DEV_PASSWORD";
    public final static String dsvTransportRunsNumber = "";

    /**
     * Set on each login click with only the username; after LOGGED_IN it receives the credential
     * id and is stored with Create().
     */
    private User _user = null;

    @Inject
    Context context;

    @Inject
    CommunicationBase communication;

    @Inject
    IExtendedLogin extendedLogin;

    private TextView _txtMessage;

    private CommunicationBase.OnLoginStatusListener _loginListener;
    private CommunicationBase.OnConnectionStatusListener _connectionListener;

    /** The login screen whose DsvEntity listener is registered. */
    private static LoginActivity _dsvEntityScreen;

    /**
     * Registered in onCreate under the key DsvEntity and removed only when a later login screen
     * takes it over. A valid entity changes nothing; an invalid one ends the session.
     */
    public CommunicationBase.OnReceiveListener<DsvEntity> dsvEntityOnReceiveListener = new CommunicationBase.OnReceiveListener<DsvEntity>() {

        @Override
        public void receive(DsvEntity entityObj) {

            Log.debug(getClass().getName() + ".CommunicationBase.OnReceiveListener<DsvEntity>Time: " + new Date());

            if (!entityObj.IsDsvEntityValid) {
                // onPause removes the login listener, so it is re-added here. That way the
                // LOGGED_OUT status caused by the logout below still reaches it and reopens the
                // login screen.
                communication.addOnLoginStatusListener(_loginListener);

                // receive may run off the main thread; posting to the main looper makes the toast
                // show on the UI thread.
                Handler handler = new Handler(context.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(context,
                                getString(R.string.login_someone_else_has_taken_your_transport_or_vehicle),
                                Toast.LENGTH_LONG).show();
                    }
                });

                communication.logout();
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.debug("LoginActivity.onCreate()");

        super.onCreate(savedInstanceState);
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        setContentView(R.layout.login);
        setTitle(R.string.login_module_name);
        getActionBar().setHomeButtonEnabled(false); // Disable the home button in the action bar

        // The listener is keyed by the entity's simple class name, so renaming DsvEntity changes
        // the key. It outlives the screen, so that a forced logout still ends the session it logged
        // in. The next login screen that stays open takes it over, with the login listener that it
        // re-adds; a screen that closes at once because a session exists leaves it as it is.
        if (!communication.isLoggedIn() || getIntent().hasExtra("LoggingOut")) {
            // Detaches the previous owner's listeners so that only one DsvEntity listener stays
            // registered and no stale login listener remains. This screen's own login listener is
            // added in onResume.
            if (_dsvEntityScreen != null) {
                communication.removeOnReceiveListener(DsvEntity.class.getSimpleName(), _dsvEntityScreen.dsvEntityOnReceiveListener);
                communication.removeOnLoginStatusListener(_dsvEntityScreen._loginListener);
            }
            // The static field keeps this activity reachable after it finishes, until another
            // login screen replaces it.
            _dsvEntityScreen = this;
            // The empty anonymous subclass keeps DsvEntity as a type argument that is visible at
            // runtime, which plain generics would erase.
            communication.addOnReceiveListener(DsvEntity.class.getSimpleName(), new TypeReference<DsvEntity>() {
            }, dsvEntityOnReceiveListener);
        }

        // Fails fast if the login module was not injected or not initialized. The cast requires
        // the injected IExtendedLogin to be a VelriVioBase.
        if (extendedLogin == null || !((VelriVioBase) extendedLogin).isInitialized()) {
            RuntimeException ex = new RuntimeException("Could not load " + getClass().getSimpleName() + " since "
                    + LoginModule.class.getSimpleName()
                    + " has not been initialized. Check licensing if the module is activated.");
            Log.error("dk.albedex.mwl.login", ex);

            // Throwing from onCreate stops the activity from starting, so none of the code below
            // runs without an initialized login module.
            throw ex;
        }

        // With the LoggingOut extra and a live session, the screen shows the logout dialog and
        // ends the session. Because the extra is still present, it then falls to the else branch
        // below, so the form is built in both cases.
        if (communication.isLoggedIn() && getIntent().hasExtra("LoggingOut")) {
            Log.information("LoginActivity.onCreate() client logout");
            extendedLogin.startProgressDialog(LoginActivity.this, getString(R.string.login_logout_progress_message),
                    IExtendedLogin.ProgressDialogType.FRAMEWORK_LOGOUT);
            communication.logout();
        }

        if (communication.isLoggedIn() && !getIntent().hasExtra("LoggingOut")) {
            Log.information("LoginActivity.onCreate() client already logged in");

            // finish() only schedules the close, so loginDone still runs. Because finish() is
            // called inside onCreate, Android skips onStart, onResume and onPause, which would
            // otherwise touch the listeners and the message view that this branch leaves null.
            finish();
            loginDone(LoginActivity.this, IExtendedLogin.LoginDoneStatus.ALREADY_LOGGED_IN);
        } else {
            Log.debug("LoginActivity.onCreate() client login");

            Button _btnLogin = (Button) findViewById(R.id.login_btn_input_done);

            _txtMessage = (TextView) findViewById(R.id.login_login_message);

            TextView _txtAppVersion = (TextView) findViewById(R.id.login_version);
            try {
                // On either kind of failure the version view keeps its layout text and the screen
                // still loads.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                _txtAppVersion.setText(getString(R.string.login_version, version));
            } catch (PackageManager.NameNotFoundException notFoundException) {
                Log.error("Name not found for app version", notFoundException);
            } catch (Exception e) {
                Log.error("Error getting package info", e);
            }

            // Button Click
            _btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.information("LoginActivity.LoginButton.onClick()");
                    String username = ((EditText) findViewById(R.id.login_edit_username)).getText().toString();
                    String password = ((EditText) findViewById(R.id.login_edit_password)).getText().toString();

                    // A new User replaces any User from an earlier attempt; its id is filled in
                    // only when LOGGED_IN arrives.
                    _user = new User();
                    _user.setUsername(username);

                    try {
                        // The dialog opens before login so the status listener can close it on
                        // LOGIN_ERROR. If login throws synchronously, the catch closes it instead.
                        extendedLogin.startProgressDialog(LoginActivity.this,
                                LoginActivity.this.getString(R.string.login_progress_message), IExtendedLogin.ProgressDialogType.FRAMEWORK_LOGIN);
                        // The outcome arrives through _loginListener, not as a return value.
                        communication.login(username, password);
                    } catch (Exception e) {
                        Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                        Log.error("onClick(View) - Exception: ", e);
                        LoginActivity.this.extendedLogin.stopProgressDialog(IExtendedLogin.ProgressDialogType.FRAMEWORK_LOGIN);
                    }
                }
            });

            // Login status listener
            _loginListener = new CommunicationBase.OnLoginStatusListener() {
                @Override
                public void onLoginStatus(LoginStatusDetails status) {
                    // Statuses flagged as background are ignored entirely by this screen.
                    if (!status.isBackground()) {
                        Log.debug("LoginActivity.OnLoginStatusListener.onLoginStatus(): " + status.getStatus().name());

                        // On LOGGED_IN the module is told first, then the user gets the credential
                        // id and is created, and only then does the screen close.
                        if (status.getStatus() == LoginStatus.LOGGED_IN) {
                            loginDone(LoginActivity.this, IExtendedLogin.LoginDoneStatus.NEW_SUCCESSFUL_LOGIN);
                            _user.setId(communication.getCredentialId());
                            _user.Create();
                            finish();
                        } else if (status.getStatus() == LoginStatus.LOGIN_ERROR) {
                            // Handle login error
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.error("onLoginStatus(LoginStatusDetails) LOGIN_ERROR  - User: " + _user.getUsername());
                                    Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                                }
                            });
                            // This is the only branch in which the listener stops the
                            // FRAMEWORK_LOGIN dialog.
                            LoginActivity.this.extendedLogin.stopProgressDialog(IExtendedLogin.ProgressDialogType.FRAMEWORK_LOGIN);
                        } else if (status.getStatus() == LoginStatus.LOGGED_OUT) {
                            // On LOGGED_OUT a fresh login screen is requested without the
                            // LoggingOut extra. NEW_TASK is needed because the application context
                            // is not an activity. CLEAR_TOP with SINGLE_TOP removes activities
                            // above an existing LoginActivity and hands the intent to that
                            // instance instead of creating another.
                            Intent newIntent = new Intent(LoginActivity.this.context, LoginActivity.class);
                            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            Application.getInstance().getContext().startActivity(newIntent);
                        }
                    }
                }
            };

            // Connection status listener
            _connectionListener = new CommunicationBase.OnConnectionStatusListener() {

                @Override
                public void onConnectionStatus(final ConnectionStatus status) {

                    Log.information("LoginActivity.OnConnectionStatusListener.onConnectionStatus(): " + status.name());
                    // Listener callbacks may arrive off the main thread, while view visibility
                    // must change on it.
                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Every status other than CONNECTED shows the message area.
                            if (status == ConnectionStatus.CONNECTED) {
                                hideMessageArea();
                            } else {
                                showMessageArea();
                            }
                        }
                    });
                }
            };
        }
    }

    /**
     * Forwards to the module and logs any exception instead of rethrowing, so callers go on
     * afterwards; in the LOGGED_IN branch a failing module still lets the user be created and the
     * screen finish.
     */
    private void loginDone(Context context, IExtendedLogin.LoginDoneStatus result) {
        try {
            Log.debug("LoginActivity.loginDone(): Calling LoginModule.frameworkLoginDone(...)");
            extendedLogin.frameworkLoginDone(context, result);
        } catch (Exception ex) {
            Log.error("Error when logging in", ex);
        }
    }

    /**
     * Sets the message area from the current connection state, so it is right before any status
     * event arrives.
     */
    protected void onStart() {
        super.onStart();
        if (communication.isConnected() == false) {
            showMessageArea();
        } else {
            hideMessageArea();
        }
    }

    /**
     * Listeners are added here and removed in onPause, so they are active only while the screen is
     * in the foreground. The DsvEntity listener is the one exception, since it re-adds the login
     * listener itself.
     */
    @Override
    protected void onResume() {
        Log.debug("LoginActivity.onResume()");
        super.onResume();

        communication.addOnLoginStatusListener(_loginListener);
        communication.addOnConnectionStatusListener(_connectionListener);
    }

    private void hideMessageArea() {
        Log.debug("LoginActivity.hideMessageArea()");

        // Visibility changes only when it differs; GONE also frees the space the message takes in
        // the layout.
        if (_txtMessage.getVisibility() == View.VISIBLE) {
            _txtMessage.setVisibility(View.GONE);
        }
    }

    private void showMessageArea() {
        Log.debug("LoginActivity.showMessageArea()");

        if (_txtMessage.getVisibility() != View.VISIBLE) {
            _txtMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        Log.debug("LoginActivity.onPause()");
        super.onPause();

        // Status events that arrive while the screen is paused are not seen here, unless the
        // DsvEntity listener has re-added the login listener.
        communication.removeOnLoginStatusListener(_loginListener);
        communication.removeOnConnectionStatusListener(_connectionListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.debug("LoginActivity.onCreateOptionsMenu()");
        getMenuInflater().inflate(R.menu.login_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If showing server settings is not enabled we hide the option in the menu
        if (!SHOW_SERVER_SETTING) {
            menu.findItem(R.id.login_server).setVisible(false);
        }
        // Returning true lets the menu display.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // The server item opens the dialog and is consumed; every other item goes to the
        // superclass.
        if (item.getItemId() == R.id.login_server) {
            showServerDialog();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void showServerDialog() {
        Log.debug("LoginActivity.showServerDialog()");

        AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.login_server));

        alert.setMessage(getString(R.string.login_server_change_message));

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setHint(getString(R.string.login_server_uri));
        input.setText(communication.getServerURI().toString());
        alert.setView(input);

        alert.setPositiveButton(getString(R.string.login_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();

                try {
                    communication.setServerURI(URI.create(value));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });

        alert.setNegativeButton(getString(R.string.login_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.debug("LoginActivity.onKeyDown()");
        boolean result = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back moves the whole task to the background instead of finishing, so the login
            // screen cannot be dismissed to expose screens beneath it. Passing true makes this
            // work even when this activity is not the task root, and returning true marks the key
            // as handled.
            moveTaskToBack(true);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

}
