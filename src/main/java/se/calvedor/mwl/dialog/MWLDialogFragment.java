/*
 * Base for dialog fragments that put a subclass's title view, content view and buttons into one
 * shared layout. onCreateDialog inflates that layout, fills or hides the title and content areas
 * from getTitle and getContentView in that order, then calls setButtons, where subclasses show
 * buttons through setButton. When a subclass passes this fragment as a button's listener, clicks
 * reach onClick, which maps the button's id to a BUTTON_ constant, notifies any registered
 * listener and dismisses. setButton looks buttons up in the inflated layout, so it works only from
 * setButtons onward.
 */
package se.calvedor.mwl.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.calvedor.mwl.R;

public abstract class MWLDialogFragment extends DialogFragment implements View.OnClickListener {
	
	/**
	 * Root of the inflated layout, null until onCreateDialog runs.
	 */
	private View _dialogView;
	protected ViewGroup _contentViewContainer;
	private OnDialogClickListener _dialogClickListener;
	protected TextView _textViewTitle;
	
	public static final int BUTTON_POSITIVE = 0;
	public static final int BUTTON_NEGATIVE = 1;
	public static final int BUTTON_NEUTRAL = 2;
	
	protected LayoutInflater _inflater;
	
	public static interface OnDialogClickListener {
		boolean onDialogButtonClicked(int which, String tag, MWLDialogFragment fragment);
	}
	
	public void setOnDialogClickListener(OnDialogClickListener listener) {
		_dialogClickListener = listener;
	}
	
	/**
	 * Creates the inflater from the activity on first use and reuses it after that; onCreateDialog
	 * builds its own inflater instead.
	 */
	protected LayoutInflater getCachedInflater() {
		if(_inflater == null) {
			_inflater = LayoutInflater.from(getActivity());
		}
		
		return _inflater;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		_dialogView = layoutInflater.inflate(R.layout.mwl_dialog_fragment, null);
		
		RelativeLayout titleContainer = (RelativeLayout) _dialogView.findViewById(R.id.dialog_title);
		
		// A null title hides the whole title area rather than leaving an empty strip.
		View titleView = getTitle();
		if(titleView == null) {
			titleContainer.setVisibility(View.GONE);
		}
		else {
			titleContainer.addView(titleView);
		}
		
		// Called after getTitle, so a subclass may use views built there, as the time dialog does
		// when it writes the time into the title.
		View contentView = getContentView();

		_contentViewContainer = (ViewGroup) _dialogView.findViewById(R.id.dialog_content);
		
		// Subclasses that return false get content drawn edge to edge, with all four paddings set
		// to 0.
		if(getIncludeContentViewPadding() == false) {
			_contentViewContainer.setPadding(0, 0, 0, 0);
		}
		
		if(contentView == null) {
			_contentViewContainer.setVisibility(View.GONE);
		}
		else {
			_contentViewContainer.addView(contentView);
		}
		
		// Runs only after _dialogView exists, because each setButton call finds its button inside
		// it.
		setButtons();

		MWLDialog dialog = new MWLDialog(getActivity());
		dialog.setContentView(_dialogView);
		return dialog;
	}
	
	protected boolean getIncludeContentViewPadding() {
		return true;
	}

	protected abstract View getTitle();
	protected abstract View getContentView();
	
	/**
	 * text is a string resource id. Only buttons passed here are made visible; the others are left
	 * as the layout has them.
	 */
	protected void setButton(int buttonId, int text, View.OnClickListener listener) {
		Button button = (Button)_dialogView.findViewById(buttonId);
		button.setText(text);
		button.setOnClickListener(listener);
		button.setVisibility(View.VISIBLE);
	}
	
	protected void setPositiveButton(int positiveText, View.OnClickListener listener) {
		setButton(R.id.dialog_button_positive, positiveText, listener);
	}
	
	protected void setNegativeButton(int negativeText, View.OnClickListener listener) {
		setButton(R.id.dialog_button_negative, negativeText, listener);
	}
	
	protected void setNeutralButton(int neutralText, View.OnClickListener listener) {
		setButton(R.id.dialog_button_neutral, neutralText, listener);
	}
	
	protected void setButtons() {
		// Override in subclass
	}

	@Override
	public void onClick(View view) {
		// The listener is notified, but the dialog is dismissed whatever it returns
		if(_dialogClickListener != null) {
			// The button constant is taken from the clicked view's id, and the fragment's own tag
			// is passed so one listener can tell several dialogs apart.
			_dialogClickListener.onDialogButtonClicked(getWhatButton(view), getTag(), this);
		}
		dismiss();
	}
	
	/**
	 * Any id other than positive or neutral counts as negative, including views that are not
	 * dialog buttons.
	 */
	private int getWhatButton(View view) {
		int id = view.getId();
		if(id == R.id.dialog_button_positive) {
			return BUTTON_POSITIVE;
		}
		else if(id == R.id.dialog_button_neutral) {
			return BUTTON_NEUTRAL;
		}
		else { // Negative
			return BUTTON_NEGATIVE;
		}
	}
}
