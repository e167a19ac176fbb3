/*
 * Two-button dialog whose title, optional icon and plain text message all come from the arguments
 * bundle built by newDialog. Cancel and OK both use the base class onClick, so either press
 * reports BUTTON_NEGATIVE or BUTTON_POSITIVE to the listener and then dismisses.
 */
package se.calvedor.mwl.dialog;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import se.calvedor.mwl.R;

public class MWLOkCancelDialogFragment extends MWLDialogFragment {

	public static MWLOkCancelDialogFragment newDialog(String title, String message, int icon, Context context) {
		// Values go into the arguments bundle rather than fields, so the framework can restore
		// them when it recreates the fragment.
		MWLOkCancelDialogFragment dialog = (MWLOkCancelDialogFragment) Fragment.instantiate(context, MWLOkCancelDialogFragment.class.getName());
		
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("message", message);
		bundle.putInt("icon", icon);
		
		dialog.setArguments(bundle);
		
		return dialog;
	}
	
	@Override
	protected View getTitle() {
		Bundle bundle = getArguments();
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Kept in _textViewTitle so subclasses can change the title text after it is built.
		_textViewTitle = (TextView) inflater.inflate(R.layout.mwl_dialog_title, null);
		_textViewTitle.setText(bundle.getString("title"));

		// newDialog always stores an icon, so this holds for dialogs made through it; an icon of 0
		// sets no drawable.
		if(bundle.containsKey("icon")) {
			_textViewTitle.setCompoundDrawablesWithIntrinsicBounds(bundle.getInt("icon"), 0, 0, 0);
		}

		return _textViewTitle;
	}
	
	@Override
	protected View getContentView() {
		Bundle bundle = getArguments();
		
		TextView textView = new TextView(getActivity());
		textView.setText(bundle.getString("message"));
		
		return textView;
	}
	
	@Override
	protected void setButtons() {
		super.setButtons();
		
		setNegativeButton(R.string.cancel, this);
		setPositiveButton(R.string.ok, this);
	}
}
