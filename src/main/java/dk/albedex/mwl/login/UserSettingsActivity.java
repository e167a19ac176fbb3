/*
 * Lets the user pick a vehicle resource and enter a transport number and a transport-runs number
 * as a second login step, then passes them to the injected additional-login module when OK is
 * pressed. The screen refuses to open unless that module is present and initialized. While resumed
 * it listens for connection status changes, which toggle a message area. It also handles three
 * broadcasts: a new resource list refills the vehicle spinner, received user settings either
 * finish the login or show a toast chosen by reason code, and an update request fills the inputs
 * from the module's stored settings. onResume registers both listeners and onPause removes them,
 * so they are live only while the screen is in the foreground; the transport number can also be
 * filled by scanning a QR code with an external scanner app.
 */
package dk.albedex.mwl.login;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import dk.albedex.mwl.login.velrivio.entity.UserSettingsEntity2;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import se.velrivio.core.VelriVioBase;
import se.velrivio.core.communication.CommunicationBase;
import se.velrivio.core.communication.ConnectionStatus;
import se.velrivio.core.log.LogBase;
import se.velrivio.core.log.LogItem;
import se.velrivio.core.log.LogLevel;
import se.velrivio.ui.ActivityBase2;

public class UserSettingsActivity extends ActivityBase2
{
      /**
       * Checked in onCreate right after super.onCreate; if it is still null or its module is not
       * initialized, the activity throws before setting its layout.
       */
      @Inject
      IAdditionalLogin additionalLogin;
 
      /**
       * Gives the connection state that drives the message area, and holds the server URI edited
       * in showServerDialog.
       */
      @Inject
      CommunicationBase communication;
 
      @Inject
      LogBase log;

      private EditText _txtTransportNumber;
      private Spinner _spnVehicles;
      private TextView _txtMessage;
      /**
       * Created once in onCreate, added in onResume and removed in onPause; the same instance must
       * reach both calls so the removal matches the registration.
       */
      private CommunicationBase.OnConnectionStatusListener _connectionListener;
      private EditText _txtTansportRunsNumber;
      /**
       * Bundle key under which onSaveInstanceState stores a copy of the module's resource list,
       * which onCreate reads back on recreation.
       */
      private final static String ARG_RESOURCES = "instanceResources";
      /**
       * When false, onResume asks the module to load settings through additionalActivityLoaded. It
       * becomes true after a restore or a state save, so a recreated or re-resumed screen does not
       * start that load again.
       */
      private boolean _userSettingsLoaded = false;

      @Override
      public void onCreate(Bundle savedInstanceState) 
      {
            Log.d("dk.albedex.mwl.login", "UserSettingsActivity.onCreate()");
            
            super.onCreate(savedInstanceState);
            
            // The cast assumes the injected login implementation extends VelriVioBase. The screen
            // refuses to start, logging and throwing, when the module is missing or not
            // initialized.
            if(additionalLogin == null || !((VelriVioBase)additionalLogin).isInitialized())
            {
              RuntimeException ex = new RuntimeException("Could not load " +getClass().getSimpleName()+ " since " + LoginModule.class.getSimpleName() + " has not been initialized. Check licensing if the module is activated.");;
              se.calvedor.mwl.util.Log.error("dk.albedex.mwl.login", ex);
                               
              throw ex;
            }

		setContentView(R.layout.usersettings);

		setTitle(R.string.login_additional_module_name);

		_spnVehicles = (Spinner) findViewById(R.id.login_additional_spinner_vehicle);
		_txtTransportNumber = (EditText) findViewById(R.id.login_additional_edit_transport_number);
            _txtMessage = (TextView) findViewById(R.id.login_login_message);
            _txtTansportRunsNumber = (EditText)findViewById(R.id.login_additional_edit_trpruns_number);

		Button _btnOk = (Button) findViewById(R.id.login_btn_input_done);

		_btnOk.setOnClickListener(new View.OnClickListener()
		{

                  @Override
			public void onClick(View v) 
                  {
                        Log.d("dk.albedex.mwl.login", "UserSettingsActivity.OkButton.onClick()");  

				// The selected spinner item is cast to DsvResourceEntity and is null when the
				// spinner has no selection. The transport number is trimmed but the runs number is
				// passed as typed.
				additionalLogin.doAdditionalLogin(UserSettingsActivity.this, (DsvResourceEntity) _spnVehicles.getSelectedItem(), _txtTransportNumber.getText().toString().trim(), _txtTansportRunsNumber.getText().toString());
			}
		});
            
            ImageButton _btnScan = (ImageButton) findViewById(R.id.login_additional_btn_scan);
            
            _btnScan.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
                  {
                    try
                  {
                        // Probes for the scanner app by package; a null launch intent means it is
                        // not installed, so the store prompt is shown instead of firing a scan
                        // intent that no activity handles.
                        Intent intent = getPackageManager().getLaunchIntentForPackage("com.google.zxing.client.android");
                        if (intent != null) 
                        {
                        Intent barcodeScannerIntent = new Intent("com.google.zxing.client.android.SCAN");
                        barcodeScannerIntent.putExtra("com.google.zxing.client.android.SCAN.SCAN_MODE", "QR_CODE_MODE");
                        // Request code 0 is what onActivityResult matches before copying
                        // SCAN_RESULT into the transport number field.
                        startActivityForResult(barcodeScannerIntent, 0);
                        } 
                        else 
                        {
                           showScannerAppNotFound();
                        }
                  } 
                    catch (Exception ex)
                  {
                        // Any failure while starting the scan is only logged, and the screen is
                        // left as it was.
                        log.write(new LogItem(getClass().getSimpleName(), LogLevel.ERROR, "", "BarcodeScanner.scanBarcode", "Problem occured in scanning the barcode.", ex.toString()));                 
                  }
                  }
            });
                  
                  // The listener posts its work with runOnUiThread because visibility changes must
                  // run on the UI thread; every status other than CONNECTED shows the message
                  // area.
                  this._connectionListener = new CommunicationBase.OnConnectionStatusListener() 
                        {		
                              @Override
                              public void onConnectionStatus(final ConnectionStatus status) 
                              {
                                    runOnUiThread(new Runnable()
                                    {
                                          public void run()
                                          {
                                                if (status == ConnectionStatus.CONNECTED)
                                                {
                                                      hideMessageArea();
                                                }
                                                else
                                                {
                                                      showMessageArea();
                                                }
                                          }
                                    });
                              }
			};

			// Sets the initial visibility here, since the listener is not registered until
			// onResume.
			if (communication.isConnected()) 
                  {
				hideMessageArea();
                  }
                  else
                  {
				showMessageArea();
                  }
                  
                  // A non-null bundle means the activity is being recreated. The saved resource
                  // list is put back into the spinner with the module's stored resource selected,
                  // and the flag stops onResume from asking the module to load settings again.
                  if(savedInstanceState != null) 
                  {
                        _userSettingsLoaded = true;
                        UserSettings us = additionalLogin.getUserSettings();
                        // Restore last state for checked position.
                        ArrayList<DsvResourceEntity> resources = savedInstanceState.getParcelableArrayList(ARG_RESOURCES);;
                        updateResourceList(resources, us.getResource());
                        // The transport number is taken from the module's settings, not from the
                        // bundle.
                        _txtTransportNumber.setText(us.getTransportNumber());
                  }
                  else
                  {
                        _userSettingsLoaded = false;
                  }
		}
            /**
             * Yes opens the scanner's store page through a market URI; if no activity handles that
             * URI, the ActivityNotFoundException is logged and nothing else happens. No only
             * dismisses the dialog.
             */
            protected void showScannerAppNotFound()
            {
                  AlertDialog.Builder builder = new AlertDialog.Builder(this);
                  builder.setTitle(R.string.message_title_app_not_found);
                        builder.setMessage(R.string.barcode_scanner_app_not_found);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                        {
                              public void onClick(DialogInterface dialog, int which) 
                              {
                                    try
                                    {
                                          Intent intent = new Intent(Intent.ACTION_VIEW);
                                          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                          intent.setData(Uri.parse("market://details?id=com.google.zxing.client.android"));
                                          startActivity(intent);
                                    }
                                    catch (ActivityNotFoundException e) 
                                    {
                                          Log.e("UserSettingsActivity", "Seems that you don't have Google Play installed. Are you running on an emulator?");
                                    }
                              }
                        });
                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
                        {
                              @Override
                              public void onClick(DialogInterface dialog, int which) 
                              {
                                    dialog.dismiss();
                              }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
            }

      @Override
      protected void onResume()
      {
            Log.d("dk.albedex.mwl.login", "UserSettingsActivity.onResume()");
            
            super.onResume();

                  
            // Paired with the removal in onPause.
            communication.addOnConnectionStatusListener(_connectionListener);

            IntentFilter filter = new IntentFilter();
            filter.addAction("dk.albedex.mwl.broadcast.ResourceListReceived");
            filter.addAction("dk.albedex.mwl.broadcast.UserSettingsReceived");
            filter.addAction("dk.albedex.mwl.broadcast.UpdateAdditionalLoginUiWithUserSettings");
            registerReceiver(mBroadcastReceiver, filter);
            
             // Runs only on a fresh start, and after registerReceiver, so any broadcast the module
             // sends in response finds the receiver already in place.
             if(!_userSettingsLoaded)
                    additionalLogin.additionalActivityLoaded(this);
      }
      
     
            /**
             * Dispatches on the action string; an action matching none of the three branches is
             * ignored.
             */
            private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() 
            {
                  @Override
                  public void onReceive(Context c, Intent i) 
                  {
                        Log.d("dk.albedex.mwl.login", "UserSettingsActivity.BroadcastReceiver.onReceive() --> " + i.getAction());
                        // Handle the incoming broadcast message
                        if ("dk.albedex.mwl.broadcast.ResourceListReceived".equals(i.getAction())) 
                        {
                              Log.d("dk.albedex.mwl.login", "UserSettingsActivity: ResourceListReceived, Size = " + additionalLogin.getResourceList().size()); 
                              // Passing null makes updateResourceList select the entry flagged as
                              // default vehicle rather than one particular resource.
                              updateResourceList(null);
                              
                              // Closes the progress dialog that was waiting for resources once the
                              // spinner has been refilled.
                              additionalLogin.stopProgressDialog(IExtendedLogin.ProgressDialogType.WAITING_FOR_RESOURCES);
                        }
                        else if ("dk.albedex.mwl.broadcast.UserSettingsReceived".equals(i.getAction())) 
                        {
                              UserSettings userSettings = additionalLogin.getUserSettings();
                              UserSettingsEntity2 us = userSettings.getReceivedUserSettings();
                              
                              // The reason code of the received settings picks the outcome; only
                              // code 0 finishes the screen, while codes 1, 2 and any other value
                              // leave it open and show a toast.
                              switch(us.getReasonCode())
                              {
                              case 0: //Successful login
                              {
                                    // loginDone calls finish, but the broadcast and GPS check
                                    // below still run within this callback.
                                    loginDone(UserSettingsActivity.this, IAdditionalLogin.LoginDoneStatus.SUCCESSFUL_LOGIN);
                                    UserSettingsActivity.this.sendBroadcast(new Intent("dk.albedex.mwl.broadcast.LOGIN_DONE"));
                                    
                                    // If the GPS provider is off, the user is told so and sent to
                                    // the system location settings screen.
                                    LocationManager locationManager = (LocationManager)c.getSystemService(Context.LOCATION_SERVICE);
                             
                                    boolean gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                                    if(gpsStatus == false)
                                    {
                                          Toast.makeText(UserSettingsActivity.this, getString(R.string.login_you_need_to_enable_gps), Toast.LENGTH_LONG).show();
                                          Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                          startActivity(myIntent); 
                                    }
                                                                        
                                    break;
                              }
                              case 1: //Another user already logged in
                              {
                                    Toast.makeText(UserSettingsActivity.this, getString(R.string.login_an_other_user_already_logged_in), Toast.LENGTH_LONG).show();
                                    break;
                              }
                              case 2: //Server error
                              {
                                    Toast.makeText(UserSettingsActivity.this, getString(R.string.login_an_server_error_occurred_during_login), Toast.LENGTH_LONG).show();
                                    break;
                              }
                              default:
                              {
                                    Toast.makeText(UserSettingsActivity.this, getString(R.string.login_an_unknown_error_occurred_during_login), Toast.LENGTH_LONG).show();
                                    break;
                              }
                              }
                        }
                        else if("dk.albedex.mwl.broadcast.UpdateAdditionalLoginUiWithUserSettings".equals(i.getAction())) 
                        { 
                              Log.d("dk.albedex.mwl.login", "UserSettingsActivity: <dk.albedex.mwl.login.UpdateAdditionalLoginUiWithUserSettings> broadcast received");
                              UserSettingsActivity.this.updateUiWithUserSettings();
                        }
                  }
            };

            /**
             * Fills all three inputs from the module's stored settings; the stored resource is
             * matched by resource id in updateResourceList.
             */
            private void updateUiWithUserSettings() 
            {
                  Log.d("dk.albedex.mwl.login", "UserSettingsActivity: <UpdateAdditionalLoginUiWithUserSettings>, Size = " + additionalLogin.getResourceList().size());
                  
                  // Update UI with UserSettings from receiver.
                  UserSettings us = additionalLogin.getUserSettings();
                  
                  updateResourceList(us.getResource());
                  _txtTransportNumber.setText(us.getTransportNumber());
                  _txtTansportRunsNumber.setText(us.getTransportRunsNumber());
            }
            
            /**
             * Uses the module's current resource list as the spinner's contents.
             */
            private void updateResourceList(DsvResourceEntity resource)
            {
                  List<DsvResourceEntity> resourceList = additionalLogin.getResourceList();
                  updateResourceList(resourceList, resource);
            }
            
            /**
             * Builds a new adapter from the list on every call, then selects the first entry whose
             * resource id equals that of resource or, when resource is null, the first entry
             * marked as default vehicle. With no match, the selection stays where the new adapter
             * put it. Example: with list ids 4, 7, 9 and a resource with id 7, the loop stops at
             * the second entry and getPosition gives 1.
             */
            private void updateResourceList(List<DsvResourceEntity> resourceList, DsvResourceEntity resource) 
            {
                  ArrayAdapter<DsvResourceEntity> _spinnerAdapter;
                  _spinnerAdapter = new ArrayAdapter<DsvResourceEntity>(this, android.R.layout.simple_spinner_item, resourceList);
                  _spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                  _spnVehicles.setAdapter(_spinnerAdapter);
                  
                  Iterator res = resourceList.iterator();
                  while(res.hasNext())
                  {
                        DsvResourceEntity currentResource = (DsvResourceEntity)res.next();
                        if((resource == null && currentResource.isDefaultVehicle()) || (resource != null && resource.getResourceId() == currentResource.getResourceId()))
                        {
                              //Get the position of the matching vehicle entry
                              int defaultPosition = _spinnerAdapter.getPosition(currentResource);
                              
                              //Select the matching vehicle
                              _spnVehicles.setSelection(defaultPosition);
                              break;
                        }
                  }  
            }

		/**
		 * Checks the current state before setting it, so repeated status callbacks change
		 * visibility only when it actually differs.
		 */
		private void hideMessageArea()
		{
			if (_txtMessage.getVisibility() == View.VISIBLE)
			{
				_txtMessage.setVisibility(View.GONE);
			}
		}

		/**
		 * Mirror of hideMessageArea; GONE and INVISIBLE both count as not visible and are switched
		 * to VISIBLE.
		 */
		private void showMessageArea()
		{
			if (_txtMessage.getVisibility() != View.VISIBLE)
			{
				_txtMessage.setVisibility(View.VISIBLE);
			}
		}

            /**
             * Only request code 0, the scan, with RESULT_OK is handled; a cancelled scan leaves
             * the transport number unchanged.
             */
            @Override
		public void onActivityResult(int requestCode, int resultCode, Intent intent)
            {
		        if (requestCode == 0) 
		        {
			        if (resultCode == RESULT_OK) 
			        {
				         _txtTransportNumber.setText(intent.getStringExtra("SCAN_RESULT"));
			        } 
		        }
	  	  }

	  	/**
	  	 * Undoes both registrations from onResume. unregisterReceiver throws for a receiver that
	  	 * is not registered, so this relies on the lifecycle always running onResume before
	  	 * onPause.
	  	 */
	  	@Override
	  	protected void onPause()
		{
                  Log.d("dk.albedex.mwl.login", "UserSettingsActivity.onPause()");
                  
			super.onPause();

			communication.removeOnConnectionStatusListener(_connectionListener);
			unregisterReceiver(mBroadcastReceiver);
	  	}

	  	/**
	  	 * The menu is inflated before super is called, and the server item is hidden afterwards
	  	 * whatever super adds or returns.
	  	 */
	  	@Override
        	public boolean onCreateOptionsMenu(Menu menu) 
		{
                  getMenuInflater().inflate(R.menu.login_menu, menu);
                        
                  boolean result = super.onCreateOptionsMenu(menu);
                        
                 menu.findItem(R.id.login_server).setVisible(false);

                  return result;
        	}

		/**
		 * The server item opens the URI dialog and counts as handled; every other item is left to
		 * the base class.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item)
		{
                  boolean handled = false;
                  if (item.getItemId() == R.id.login_server)
                  {
                        showServerDialog();
                        handled = true;
                  }
                  else
                  {
                        handled = super.onOptionsItemSelected(item);
                  }

                  return handled;
		}

            /**
             * Reports the status to the module and then closes this screen. If the module throws,
             * the exception is logged and finish is skipped, so the screen stays open.
             */
            private void loginDone(Context context, IAdditionalLogin.LoginDoneStatus result)
		{
                  try
                  {
                  	Log.d("dk.albedex.mwl.login", "UserSettingsActivity.loginDone(): Calling LoginModule.additionalLoginDone(...)");
                        additionalLogin.additionalLoginDone(context, result);
                        this.finish();
                  }
                  catch (Exception ex)
                  {
                        se.calvedor.mwl.util.Log.error("dk.albedex.mwl.login", ex);
                  }

      	}

		/**
		 * Prefills the input with the current server URI. On OK the text is parsed with
		 * URI.create; text that is not a valid URI throws IllegalArgumentException, which is
		 * printed, and setServerURI is never called, so the old URI stays in place. Cancel only
		 * closes the dialog.
		 */
		private void showServerDialog()
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(getString(R.string.login_server));
			alert.setMessage(getString(R.string.login_server_change_message));

			// Set an EditText view to get user input
			final EditText input = new EditText(this);
			input.setHint(getString(R.string.login_server_uri));
			input.setText(communication.getServerURI().toString());
			alert.setView(input);

			alert.setPositiveButton(getString(R.string.login_ok), new DialogInterface.OnClickListener() 
			{
                              public void onClick(DialogInterface dialog, int whichButton) 
                              {
                                   
                                    String value = input.getText().toString();
                                    try 
                                    {
                                          communication.setServerURI(URI.create(value));
                                    } 
                                    catch (IllegalArgumentException e) 
                                    {
                                         e.printStackTrace();
                                    }
                              }
			});

			alert.setNegativeButton(getString(R.string.login_cancel), new DialogInterface.OnClickListener() 
			{
                              public void onClick(DialogInterface dialog, int whichButton) 
                              {
                              }
			});

			alert.show();
		}

		/**
		 * Back while the additional login is not yet complete logs the user out and consumes the
		 * key. Once it is complete, the activity finishes and the key is still passed to the base
		 * class.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			Log.d("dk.albedex.mwl.login", "LoginActivity.onKeyDown()");      
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{          
				if (!additionalLogin.isAdditionalLoggedIn()) 
				{
					additionalLogin.doLogout(this);
					return true;
				}
				else
				{
					this.finish();
				}
			}
			return super.onKeyDown(keyCode, event);
		}

		/**
		 * Copies the module's resource list into an ArrayList because putParcelableArrayList takes
		 * that type. Setting the flag stops a later onResume on this same instance from starting a
		 * new load.
		 */
		@Override
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Save state for last state checked position.
                  ArrayList<DsvResourceEntity> items = new ArrayList<DsvResourceEntity>(additionalLogin.getResourceList());
                  outState.putParcelableArrayList(ARG_RESOURCES, items);
			_userSettingsLoaded = true;
		}
		
    /**
     * Each constant carries a fixed number from 1 to 4, read through getValue. These numbers are
     * one more than ordinal(), for example TRANSPORT has ordinal 1 but value 2, so code needing
     * them must use getValue.
     */
    public enum RequestType {
        UNKNOWN(1), 
        TRANSPORT(2), 
        ROUTE( 3), 
        BOTH(4);
        
        private final int value;    
        
        private RequestType(int value) {
            this.value = value;
        }
        
        public int getValue() {
            return value;
        }
        
    }
}
