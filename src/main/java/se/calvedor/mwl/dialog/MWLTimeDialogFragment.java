/*
 * Dialog with a 24-hour TimePicker whose title shows the chosen time as HH:MM and updates on every
 * change. newDialog stores an empty title, which is overwritten as soon as the picker is built.
 * Only a Set button appears, because setButtons here replaces the parent's Cancel and OK.
 */
package se.calvedor.mwl.dialog;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import se.calvedor.mwl.R;

public class MWLTimeDialogFragment extends MWLOkCancelDialogFragment implements TimePicker.OnTimeChangedListener {
	
	private TimePicker _timePicker;
	
	public static MWLTimeDialogFragment newDialog(String hour, String minute, int icon, Context context) {
		MWLTimeDialogFragment dialog = (MWLTimeDialogFragment) Fragment.instantiate(context, MWLTimeDialogFragment.class.getName());
		
		Bundle bundle = new Bundle();
		bundle.putString("title", "");
		bundle.putString("minute", minute);
		bundle.putString("hour", hour);
		bundle.putInt("icon", icon);
		
		dialog.setArguments(bundle);
		
		return dialog;
	}
	
	/**
	 * No call to super, so the parent's Cancel and OK buttons are never added.
	 */
	@Override
	protected void setButtons() {
		setPositiveButton(R.string.mwl_time_dialog_set, this);
	}
	
	/**
	 * Reads from the picker, so it needs getContentView to have run.
	 */
	public Integer getCurrentHour() {
		return _timePicker.getCurrentHour();
	}
	
	public Integer getCurrentMinute() {
		return _timePicker.getCurrentMinute();
	}
	
	@Override
	protected boolean getIncludeContentViewPadding() {
		// Makes the base class zero the content container's padding around the picker.
		return false;
	}
	
	@Override
	protected View getContentView() {
		_timePicker = new TimePicker(getActivity());
		_timePicker.setOnTimeChangedListener(this);
		_timePicker.setIs24HourView(true);
		// Starts at the time the dialog was made with, when one was given.
		Bundle bundle = getArguments();
		// Both values are needed, or the picker keeps its own default time. Each must parse as an
		// integer, or Integer.valueOf throws a NumberFormatException.
		if (bundle.getString("hour") != null && bundle.getString("minute") != null) {
			_timePicker.setCurrentHour(Integer.valueOf(bundle.getString("hour")));
			_timePicker.setCurrentMinute(Integer.valueOf(bundle.getString("minute")));
		}
		// Relies on _textViewTitle, which the base class creates through getTitle before asking
		// for the content view.
		updateTitle();

		return _timePicker;
	}

	private String getFormattedTime() {
		return maybeAddAZero(String.valueOf(getCurrentHour())) + ":" + maybeAddAZero(String.valueOf(getCurrentMinute()));
	}

	/**
	 * Pads single digits only: hour 9 and minute 5 become "09:05", while 12 stays "12".
	 */
	private String maybeAddAZero(String digits) {
		return digits.length() == 1 ? "0" + digits : digits;
	}

	private void updateTitle() {
		_textViewTitle.setText(getFormattedTime());
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		updateTitle();
	}
}
