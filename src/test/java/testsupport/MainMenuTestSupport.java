/*
 * Clicks the first button in the main menu's dashboard whose text equals the given string, or
 * fails the test with an AssertionError if none matches.
 */
package testsupport;

import android.view.ViewGroup;
import android.widget.Button;

import dk.albedex.mwl.app.R;
import se.velrivio.ui.MainMenuActivity;

/** Clicks a main menu item by its text, as a user does. */
public final class MainMenuTestSupport {

	private MainMenuTestSupport() {
	}

	public static void click(MainMenuActivity menu, String text) {
		ViewGroup page = (ViewGroup) menu.findViewById(R.id.velrivio_main_menu_dashboard);
		for (int i = 0; i < page.getChildCount(); i++) {
			// Assumes every dashboard child is a Button.
			if (((Button) page.getChildAt(i)).getText().toString().equals(text)) {
				page.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no main menu item " + text);
	}
}
