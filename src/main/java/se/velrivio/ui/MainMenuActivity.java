/*
 * Shows the main menu in a ViewPager, one MainMenuPageFragment per block of itemsPerPage items,
 * with the page count derived from the item count. A listener on the shared MainMenu is registered
 * in onCreate and removed in onDestroy. On each add or remove it posts a refresh to the pager,
 * which recounts pages, pulls the current page back into range and updates the "n / m" indicator.
 */
package se.velrivio.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import javax.inject.Inject;

import se.velrivio.core.Injector;
import se.velrivio.core.UIManagerBase;
import se.velrivio.core.log.LogBase;

/**
 * Main menu activity that shows main menu items.
 * 
 */
public class MainMenuActivity extends ActivityBase {

	/**
	 * These hide the same-named fields of ActivityBase, so this class reads its own copies.
	 */
	@Inject
	DefaultUIModule uiModule;

	@Inject
	UIManagerBase uiManager;

	@Inject
	LogBase log;

	private MenuPageAdapter pageAdapter;
	private ViewPager viewPager;

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int page) {
			// Reads the pager's current item instead of the page argument.
			updatePageIndicator(viewPager.getCurrentItem(), pageAdapter.getCount());
		}

		@Override
		public void onPageScrolled(int page, float offset, int offsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	public class MenuPageAdapter extends FragmentPagerAdapter {

		/**
		 * Replaced in the constructor by the setting or by the resource default.
		 */
		private int itemsPerPage = 6;

		public MenuPageAdapter(FragmentManager fm) {
			super(fm);

			try {
				// uiModule is injected by ActivityBase.onCreate; any exception, including a
				// missing module, falls back to the resource integer.
				itemsPerPage = uiModule.readItemsPerPage();
			} catch (Exception e) {
				itemsPerPage = getResources().getInteger(R.integer.velrivio_main_menu_default_items_per_page);
			}
		}

		@Override
		public int getCount() {
			// Rounds up, so 13 items at 6 per page give ceil(2.17) = 3 pages, and 0 items give 0
			// pages.
			return (int) Math.ceil((double) uiManager.getMainMenu().getMenuItems().size() / (double) itemsPerPage);
		}

		@Override
		public Fragment getItem(int position) {
			// Only the index and page size are passed; each fragment slices the menu items itself.
			return MainMenuPageFragment.newInstance(position, itemsPerPage);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.velrivio_main_menu);

		// Turned off here because this activity is the home target itself.
		setHomeButtonEnabled(false);

		viewPager = (ViewPager) findViewById(R.id.velrivio_main_menu_viewpager);

		pageAdapter = new MenuPageAdapter(getSupportFragmentManager());
		viewPager.setOnPageChangeListener(pageChangeListener);
		viewPager.setAdapter(pageAdapter);

		updatePageIndicator(viewPager.getCurrentItem(), pageAdapter.getCount());

		// Inject to field dependencies.
		Injector injectorApplicationContext = (Injector) getApplication();
		try {
			injectorApplicationContext.inject(this);
		} catch (Exception e) {
			String tag = getClass().getSimpleName();
			if (log != null) {
				log.e(tag, "PF_APP", "Error injecting field dependencies.", e);
			} else {
				Log.e(tag, "Error injecting field dependencies.", e);
			}
		}

		// Paired with the removal in onDestroy.
		uiManager.getMainMenu().addMainMenuItemsChangedListener(menuItemsListener);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		uiManager.getMainMenu().removeMainMenuItemsChangedListener(menuItemsListener);
	}

	/**
	 * MainMenu calls these synchronously from add and remove, so they may run on any thread.
	 */
	private MainMenu.MainMenuItemsChangedListener menuItemsListener = new MainMenu.MainMenuItemsChangedListener() {

		@Override
		public void onMainMenuItemsRemoved(List<MainMenuItem> removedItems) {
			refreshPages(null, removedItems);
		}

		@Override
		public void onMainMenuItemsAdded(List<MainMenuItem> addedItems) {
			refreshPages(addedItems, null);
		}
	};

	private void refreshPages(List<MainMenuItem> added, List<MainMenuItem> removed) {
		if (pageAdapter != null && viewPager != null) {
			// Refresh on the pager's message queue.
			viewPager.post(new Runnable() {

				@Override
				public void run() {
					pageAdapter.notifyDataSetChanged();

					// Example: on the third of 3 pages, a removal that drops the count to 2 gives
					// lastPage 1, and the pager jumps there without animation. With 0 pages
					// lastPage is -1 and nothing is moved.
					int lastPage = pageAdapter.getCount() - 1;
					if (lastPage >= 0) {
						// Keep the current page within the page count.
						if (viewPager.getCurrentItem() > lastPage) {
							viewPager.setCurrentItem(lastPage, false);
						}
					}

					updatePageIndicator(viewPager.getCurrentItem(), pageAdapter.getCount());
				}
			});
		}
	}

	/**
	 * Updates page indicator, e.g. "1 / 2".
	 * 
	 * @param fromIndex
	 *            0 based current page index.
	 * @param pageCount
	 *            page count.
	 */
	void updatePageIndicator(int fromIndex, int pageCount) {
		TextView txtIndicator = (TextView) findViewById(R.id.velrivio_main_menu_txt_page_indicator);

		// Hidden for zero or one page; otherwise index 1 of 3 shows "2 / 3".
		if (pageCount <= 1) {
			txtIndicator.setVisibility(View.GONE);
		} else {
			txtIndicator.setText(Integer.toString(fromIndex + 1) + " / " + Integer.toString(pageCount));
			txtIndicator.setVisibility(View.VISIBLE);
		}
	}
}
