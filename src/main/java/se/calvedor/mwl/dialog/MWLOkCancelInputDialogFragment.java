/*
 * OK/Cancel dialog whose content is a message above an editable text field filled from the input
 * argument. Title, icon and buttons come from the parent class; callers read the entered text
 * through getEditTextInput or the field itself.
 */
package se.calvedor.mwl.dialog;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import se.calvedor.mwl.R;

public class MWLOkCancelInputDialogFragment extends MWLOkCancelDialogFragment {

	/**
	 * Null until getContentView has built the content.
	 */
	private EditText _editTextInput;
	
	public static MWLOkCancelInputDialogFragment newDialog(String title, String message, String input, int icon, Context context) {
		MWLOkCancelInputDialogFragment dialog = (MWLOkCancelInputDialogFragment) Fragment.instantiate(context, MWLOkCancelInputDialogFragment.class.getName());
		
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("message", message);
		bundle.putString("input", input);
		bundle.putInt("icon", icon);
		
		dialog.setArguments(bundle);
		
		return dialog;
	}
	
	@Override
	protected View getContentView() {
		Bundle bundle = getArguments();
		
		// Uses the cached inflater, so repeated content builds share one instance.
		View rootView = getCachedInflater().inflate(R.layout.mwl_dialog_edittext_content, null);

		TextView textViewMessage = (TextView) rootView.findViewById(R.id.mwl_dialog_edittext_message);
		textViewMessage.setText(bundle.getString("message"));
		
		_editTextInput = (EditText) rootView.findViewById(R.id.mwl_dialog_edittext_input);
		// A null input leaves the field empty.
		_editTextInput.setText(bundle.getString("input"));
		
		return rootView;
	}
	
	/**
	 * Needs the content view to exist first; before that _editTextInput is null and this throws a
	 * NullPointerException.
	 */
	public String getEditTextInput() {
		return _editTextInput.getText().toString();
	}
	
	public EditText getEditText() {
		return _editTextInput;
	}
}
