/*
 * Collects a drawn signature and a printed name and hands both to the host through
 * onSendSignature. When the user settings make the printed name mandatory and it is empty, the
 * fragment shows an alert instead of sending. The printed name survives recreation through the
 * saved instance state, while the drawing is not saved here. The host activity must implement
 * ChangeOrderStatusListener.
 */
package dk.albedex.mwl.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import dk.albedex.mwl.login.IAdditionalLogin;
import dk.albedex.mwl.login.UserSettings;

import se.calvedor.mwl.widget.Signature;
import se.velrivio.core.Application;

public class ChangeOrderStatusSignatureFragment extends Fragment {

	private static final String ARG_PRINTED_NAME = "printedName";
	
	private ChangeOrderStatusListener _listener;
	private Signature _signature;
	private EditText _printedName;
	private Button _buttonResetSignature;
	private Button _buttonSend;

	public static ChangeOrderStatusSignatureFragment newInstance() {
		return new ChangeOrderStatusSignatureFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement
		// ChangeOrderStatusListener.
		_listener = (ChangeOrderStatusListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the host window so that the soft keyboard starts hidden rather than opening when
		// this fragment appears.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The name is saved only once the view exists; the Signature drawing has no saved state in
		// this fragment.
		if(_printedName != null && _printedName.getText() != null && _printedName.getText().toString() != null)
		{
			String printedName = _printedName.getText().toString();
			outState.putString(ARG_PRINTED_NAME, printedName);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null parent means the XML root's layout parameters are not applied
		// against the container.
		View v = inflater.inflate(R.layout.fragment_change_status_signature,
				null);

		_signature = (Signature) v
				.findViewById(R.id.custom_order_delivery_signature_field);
		_printedName = (EditText) v
				.findViewById(R.id.custom_order_delivery_edit_txt_printed_name);
		if (savedInstanceState != null) {
			// Restores the name typed before recreation; on first creation the field keeps its
			// layout default.
			_printedName.setText(savedInstanceState.getString(ARG_PRINTED_NAME));
		}

		_buttonResetSignature = (Button) v
				.findViewById(R.id.custom_order_delivery_button_reset_signature);
		_buttonResetSignature.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears only the drawing; the printed name is left as it is.
				_signature.clear();
			}
		});

		_buttonSend = (Button) v.findViewById(R.id.btn_send);
		_buttonSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				send();
			}

		});

		return v;
	}

	private void send() {
		// The IAdditionalLogin module must be registered with the application, or the lookup
		// result is null and the next call fails.
		IAdditionalLogin loginModule = Application.getInstance().getModules().get(IAdditionalLogin.class);
    	UserSettings userSettings = loginModule.getUserSettings();

    	String printedName = _printedName
				.getText().toString();
		// isEmpty does not trim, so a name of "  " counts as given and is sent; only a truly empty
		// field triggers the alert.
		if (userSettings.getReceivedUserSettings().isMandatoryPrintedName() &&
				printedName.isEmpty()) {
			AlertDialog dialog = (new AlertDialog.Builder(getActivity()).setTitle(
							R.string.alert_signature_please_specify_your_name))
					.create();
			dialog.show();
		} else {
			// Passes the Signature view itself, so the host reads the drawing from that live
			// widget.
			_listener.onSendSignature(_signature, _printedName.getText()
					.toString());
		}
		
	}

}
