/*
 * Fills the main menu with items, two per page, and opens the menu activity to check how its pages
 * follow menu changes. Adding a third item must bring a second page and a page indicator, and
 * hiding an item must keep its place. A click must reach the item's listener with that item, and
 * removing an item must return the menu to one page. Changes reach the open activity
 * asynchronously, so each one is awaited on the views.
 */
package se.velrivio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import dk.albedex.mwl.app.R;
import se.velrivio.core.Application;
import testsupport.TestApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainMenuTest.App.class)
public class MainMenuTest {

	public static class App extends TestApplication {
		@Override
		protected String[] modules() {
			return new String[] { "se.velrivio.ui.DefaultUIModule" };
		}

		@Override
		protected String[] settings() {
			// Two items per page, so three items need two pages.
			return new String[] { "DefaultUIModule", "MainMenuItemsPerPage", "2" };
		}
	}

	@After
	public void tearDown() {
		TestApplication.shutDown();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void menuShowsModuleItemsInPagesAndFollowsChanges() {
		final List<MainMenuItem> clicked = new ArrayList<MainMenuItem>();
		MainMenuItem.OnMainMenuItemClickListener listener = new MainMenuItem.OnMainMenuItemClickListener() {
			@Override
			public void onMainMenuItemClick(Context context, MainMenuItem item) {
				clicked.add(item);
			}
		};
		MainMenu menu = Application.getInstance().getUIManager().getMainMenu();
		// The menu opens MainMenuActivity, which the test builds directly after adding the items.
		assertSame(MainMenuActivity.class, menu.getActivity());
		MainMenuItem first = new MainMenuItem(R.string.app_name, R.drawable.velrivio_ic_launcher, listener);
		MainMenuItem second = new MainMenuItem(R.string.velrivio_communication_connected, R.drawable.velrivio_ic_launcher, listener);
		menu.add(first);
		menu.add(second);

		MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		TextView indicator = (TextView) activity.findViewById(R.id.velrivio_main_menu_txt_page_indicator);
		// With two items there is only one page, so the indicator is hidden.
		assertEquals(View.GONE, indicator.getVisibility());
		ViewGroup page = (ViewGroup) activity.findViewById(R.id.velrivio_main_menu_dashboard);
		assertEquals(2, page.getChildCount());
		assertEquals("Connected", ((Button) page.getChildAt(1)).getText().toString());
		int label = ((Button) page.getChildAt(1)).getCurrentTextColor();
		// A sum of red, green and blue below 3 times 128 means the label's average channel is
		// under half brightness.
		assertTrue("dark text on the light page", Color.red(label) + Color.green(label) + Color.blue(label) < 3 * 128);

		MainMenuItem third = new MainMenuItem(R.string.velrivio_communication_logged_in, R.drawable.velrivio_ic_launcher, listener);
		menu.add(third);
		TestApplication.await("a second page", () -> indicator.getVisibility() == View.VISIBLE);
		// Three items at two per page make two pages, with the first one showing.
		assertEquals("1 / 2", indicator.getText().toString());

		// Waits for a layout pass that places the second button to the right of the first, so its
		// left edge can serve as a reference.
		TestApplication.await("the page laid out", () -> page.getChildAt(1).getLeft() > 0);
		int secondLeft = page.getChildAt(1).getLeft();
		// A hidden item becomes INVISIBLE rather than GONE, so after a fresh layout the second
		// button must keep the same left edge.
		first.setVisible(false);
		TestApplication.await("the hidden item", () -> page.getChildAt(0).getVisibility() == View.INVISIBLE);
		page.requestLayout();
		TestApplication.await("a layout pass", () -> true);
		assertEquals(secondLeft, page.getChildAt(1).getLeft());
		first.setVisible(true);
		TestApplication.await("the shown item", () -> page.getChildAt(0).getVisibility() == View.VISIBLE);

		page.getChildAt(0).performClick();
		assertEquals(1, clicked.size());
		assertSame(first, clicked.get(0));

		ViewPager pager = (ViewPager) activity.findViewById(R.id.velrivio_main_menu_viewpager);
		// Moving to the second page before removing an item checks that the pager returns to page
		// 0 once only one page is left.
		pager.setCurrentItem(1, false);
		menu.remove(first);
		TestApplication.await("one page again", () -> indicator.getVisibility() == View.GONE);
		assertEquals(0, pager.getCurrentItem());
		// The first slot then holds the item that used to be second.
		TestApplication.await("the page rebuilt", () -> ((Button) page.getChildAt(0)).getText().toString().equals("Connected"));
	}
}
