/*
 * A Dialog with no title bar and a transparent window background, so the inflated content supplies
 * all visible framing.
 */
package se.calvedor.mwl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

public class MWLDialog extends Dialog {
	
	public MWLDialog(Context context) {
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
	}
}
