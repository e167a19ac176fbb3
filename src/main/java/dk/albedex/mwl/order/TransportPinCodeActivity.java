/*
 * PIN gate in front of the custom order list. The shared field CustomOrderModule.transportPinCode
 * holds the expected PIN until a correct entry replaces it with GRANTED. From then on, later
 * launches go straight to the list with the user's credential id.
 */
package dk.albedex.mwl.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import javax.inject.Inject;

import se.velrivio.core.communication.CommunicationBase;
import se.velrivio.ui.ActivityBase2;

public class TransportPinCodeActivity extends ActivityBase2 {

	@Inject
	CommunicationBase communication;
	
	private static final String GRANTED = "GRANTED";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Already granted: launches the list and finishes, though the rest of onCreate still runs.
		if (GRANTED.equals(CustomOrderModule.transportPinCode)) {
			launchCustomOrderListActivity();
		}
		setContentView(R.layout.activity_transport_pin_code);
		
		Button okBtn = (Button) findViewById(R.id.pin_code_ok_button);
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText editPinCode = (EditText) findViewById(R.id.transport_pin_code_edit_pin_code);

				// Validate PIN code
				if (isPinCodeValid(editPinCode.getText().toString())) {
					CustomOrderModule.transportPinCode = GRANTED;
					launchCustomOrderListActivity();
				} else {
					Toast.makeText(getApplicationContext(), R.string.toast_text_wrong_pin_code, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	}

	/**
	 * Launching new activity
	 * */
	private void launchCustomOrderListActivity() {
		Intent i = new Intent(getApplicationContext(), CustomOrderListActivity.class);
		// The activity is started from the application context, and Android requires
		// FLAG_ACTIVITY_NEW_TASK for starts from a non-activity context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        i.putExtra("userId", communication.getCredentialId());

		getApplicationContext().startActivity(i);
		finish();
	}
	
	private Boolean isPinCodeValid(String pinCode) {
		// Exact, case-sensitive match against whatever the shared field currently holds.
		return pinCode.equals(CustomOrderModule.transportPinCode) ? true : false;
	}

}
