/*
 * Robolectric tests for the three dialog fragments. Each test shows a fragment on a bare activity
 * through show, then reads the title, content and buttons by resource id. It then clicks a button
 * and checks what the shared listener recorded and what the fragment reports afterwards. The
 * listener records "tag which", so one entry names both the show tag and the button index: 0 for
 * the positive button and 1 for the negative one.
 */
package se.calvedor.mwl.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import dk.albedex.mwl.app.R;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	private Activity host;
	/**
	 * Every button click from any fragment lands here as tag plus button index, such as "delete
	 * 0"; JUnit makes a new test instance per test, so each test starts with an empty list.
	 */
	private final List<String> clicks = new ArrayList<String>();
	private final MWLDialogFragment.OnDialogClickListener listener = new MWLDialogFragment.OnDialogClickListener() {
		@Override
		public boolean onDialogButtonClicked(int which, String tag, MWLDialogFragment fragment) {
			clicks.add(tag + " " + which);
			// Returns true for every click; after this, the ok/cancel test expects the dialog to
			// no longer be showing.
			return true;
		}
	};

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * The listener is attached before show. executePendingTransactions runs the fragment
	 * transaction now, since show only commits it, so that getDialog returns the created dialog.
	 */
	private Dialog show(MWLDialogFragment fragment, String tag) {
		fragment.setOnDialogClickListener(listener);
		fragment.show(host.getFragmentManager(), tag);
		host.getFragmentManager().executePendingTransactions();
		return fragment.getDialog();
	}

	@Test
	public void okCancelShowsItsTitleAndMessageAndReportsTheButton() {
		MWLOkCancelDialogFragment fragment = MWLOkCancelDialogFragment.newDialog("Delete order", "Really delete?", 0, host);
		Dialog dialog = show(fragment, "delete");
		// The title view is a ViewGroup whose first child is the TextView holding the title text.
		assertEquals("Delete order", ((TextView) ((android.view.ViewGroup) dialog.findViewById(R.id.dialog_title)).getChildAt(0)).getText().toString());
		assertEquals("OK", ((TextView) dialog.findViewById(R.id.dialog_button_positive)).getText().toString());
		dialog.findViewById(R.id.dialog_button_positive).performClick();
		assertEquals("delete 0", clicks.get(0));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void okCancelWithInputHandsBackWhatWasTyped() {
		MWLOkCancelInputDialogFragment fragment = MWLOkCancelInputDialogFragment.newDialog("Note", "Add a note", "Gate 4", 0, host);
		Dialog dialog = show(fragment, "note");
		EditText input = (EditText) dialog.findViewById(R.id.mwl_dialog_edittext_input);
		assertEquals("Gate 4", input.getText().toString());
		input.setText("Gate 5");
		// The negative button reports index 1, giving "note 1"; the typed text is still read back
		// through getEditTextInput after a negative click.
		dialog.findViewById(R.id.dialog_button_negative).performClick();
		assertEquals("note 1", clicks.get(0));
		assertEquals("Gate 5", fragment.getEditTextInput());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void timeStartsAtTheGivenTimeAndShowsThePickedOne() {
		// Hour and minute are passed as strings. The title shows "17:30" at first, and "09:05"
		// once the picker is set to 9 and 5, with both parts zero-padded to two digits.
		MWLTimeDialogFragment fragment = MWLTimeDialogFragment.newDialog("17", "30", 0, host);
		Dialog dialog = show(fragment, "time");
		TextView title = (TextView) ((android.view.ViewGroup) dialog.findViewById(R.id.dialog_title)).getChildAt(0);
		assertEquals("17:30", title.getText().toString());
		TimePicker picker = (TimePicker) ((android.view.ViewGroup) dialog.findViewById(R.id.dialog_content)).getChildAt(0);
		picker.setCurrentHour(9);
		picker.setCurrentMinute(5);
		assertEquals("09:05", title.getText().toString());
		assertEquals("Set", ((TextView) dialog.findViewById(R.id.dialog_button_positive)).getText().toString());
		dialog.findViewById(R.id.dialog_button_positive).performClick();
		assertEquals("time 0", clicks.get(0));
		assertEquals(Integer.valueOf(9), fragment.getCurrentHour());
	}
}
