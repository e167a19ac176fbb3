/*
 * Shows one page of main menu items as buttons in a DashboardLayout. newInstance stores the page
 * index and size as arguments, and onCreate reads them back. onCreateView slices the menu's items
 * for this page and builds one button per item; each button is recorded against its item, and
 * itemListener is registered on that item. An item change rebinds just its button on the view's
 * thread, while a menu add or remove rebuilds the whole page. onDestroyView removes both kinds of
 * listener.
 */
package se.velrivio.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import se.velrivio.core.Injector;
import se.velrivio.core.UIManagerBase;
import se.velrivio.core.log.LogBase;

/**
 * UI fragment representing a page in the dashboard layout for the main menu.
 * 
 */
public class MainMenuPageFragment extends Fragment {

	/**
	 * Injected in onCreate from the host activity's application.
	 */
	@Inject
	UIManagerBase uiManager;

	@Inject
	LogBase log;

	/**
	 * Zero-based page index.
	 */
	private int pageNumber;
	private int pageSize;
	// Cleared on the thread that changed the menu and filled on the UI thread, so it is a
	// concurrent map.
	private Map<MainMenuItem, Button> buttons = new ConcurrentHashMap<MainMenuItem, Button>();

	private MainMenuItem.MainMenuItemChangedListener itemListener = new MainMenuItem.MainMenuItemChangedListener() {

		@Override
		public void onMainMenuItemChanged(final MainMenuItem item) {
			// Item setters may run on any thread, so the rebind is posted to the button's own
			// queue.
			final Button button = buttons.get(item);
			button.post(new Runnable() {

				@Override
				public void run() {
					bindButton(button, item);
				}
			});
		}
	};
	
	/**
	 * Any add or remove can shift which items fall on this page, so the whole page is rebuilt.
	 */
	MainMenu.MainMenuItemsChangedListener menuListener = new MainMenu.MainMenuItemsChangedListener() {
		
		@Override
		public void onMainMenuItemsRemoved(List<MainMenuItem> removedItems) {
			refreshPage();
		}
		
		@Override
		public void onMainMenuItemsAdded(List<MainMenuItem> addedItems) {
			refreshPage();
		}
	};

	/**
	 * Creates a new instance for the specified page and page size. The page
	 * number is 0 based.
	 */
	static MainMenuPageFragment newInstance(int pageNumberZeroBased, int pageSize) {
		MainMenuPageFragment fragment = new MainMenuPageFragment();

		Bundle arguments = new Bundle();
		// These keys are read back in onCreate.
		arguments.putInt("num", pageNumberZeroBased);
		arguments.putInt("items", pageSize);
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inject to field dependencies.
		Injector injectorApplicationContext = (Injector) getActivity().getApplication();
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

		// Without arguments the page is 1 and the size 0, which gives from = to = 0 in pageItems
		// and an empty page.
		pageNumber = getArguments() != null ? getArguments().getInt("num") : 1;
		pageSize = getArguments() != null ? getArguments().getInt("items") : 0;
	}

	private int getDashboardId() {
		return R.id.velrivio_main_menu_dashboard;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DashboardLayout layout = new DashboardLayout(getActivity(), null, R.attr.velrivioMainMenuPageStyle);
		layout.setId(getDashboardId());

		// Registered with the view and removed in onDestroyView, so only a fragment with a live
		// view is refreshed.
		uiManager.getMainMenu().addMainMenuItemsChangedListener(menuListener);

		List<MainMenuItem> pageItems = pageItems(uiManager.getMainMenu().getMenuItems(), pageNumber, pageSize);
		addItemButtons(layout, pageItems);

		return layout;
	}

	@Override
	public void onDestroyView() {
		uiManager.getMainMenu().removeMainMenuItemsChangedListener(menuListener);

		// Each item holds itemListener, which refers to this fragment, so it is removed before the
		// map is cleared.
		removeItemListeners(buttons.keySet(), itemListener);
		buttons.clear();

		super.onDestroyView();
	}

	private void addItemButtons(ViewGroup layout, List<MainMenuItem> items) {
		for (int i = 0; i < items.size(); i++) {
			MainMenuItem item = items.get(i);
			Button button = createItemButton(layout.getContext(), item);
			layout.addView(button);
		}
	}

	private Button createItemButton(Context context, MainMenuItem item) {
		Button ret = new Button(context, null, R.attr.velrivioMainMenuItemStyle);
		ret.setId(View.NO_ID);
		bindButton(ret, item);
		// This entry lets itemListener find the button for a changed item.
		buttons.put(item, ret);

		item.addMainMenuItemChangedListener(itemListener);

		return ret;
	}

	private void bindButton(Button button, final MainMenuItem item) {
		if (item.isVisible() == true) {
			button.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the button's space, so the other buttons do not shift.
			button.setVisibility(View.INVISIBLE);
		}
		button.setText(item.getText());
		// The second argument places the icon above the text.
		button.setCompoundDrawablesWithIntrinsicBounds(0, item.getIcon(), 0, 0);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Clicks go to the item's handler, read when the click happens.
				item.getOnClickListener().onMainMenuItemClick(view.getContext(), item);
			}
		});
	}

	private List<MainMenuItem> pageItems(List<MainMenuItem> items, int page, int maxItems) {
		// The maxItems in this list may exceed the max items in the actual
		// items list
		int from = (page) * maxItems;
		// Example: page 2 with 6 per page covers indices 12 to 17; with 14 items the loop stops
		// after 12 and 13.
		int to = from + maxItems;
		List<MainMenuItem> ret = new ArrayList<MainMenuItem>(maxItems);
		try {
			for (int i = from; i < to && i < items.size(); i++) {
				ret.add(items.get(i));
			}
		} catch (IndexOutOfBoundsException e) {
			// Ignored.
		}
		return ret;
	}

	private void refreshPage() {
		// Listeners and the map are cleared at once on the calling thread, and createItemButton
		// refills the map when the posted rebuild runs.
		removeItemListeners(buttons.keySet(), itemListener);
		buttons.clear();
		
		// The DashboardLayout returned by onCreateView.
		final ViewGroup layout = (ViewGroup) this.getView();

		layout.post(new Runnable() {
			
			@Override
			public void run() {
				layout.removeAllViews();
				
				List<MainMenuItem> pageItems = pageItems(uiManager.getMainMenu().getMenuItems(), pageNumber, pageSize);
				addItemButtons(layout, pageItems);
				layout.invalidate();
			}
		});
	}

	private void removeItemListeners(Set<MainMenuItem> items, MainMenuItem.MainMenuItemChangedListener listener) {
		if (items != null) {
			for (MainMenuItem item : items) {
				item.removeMainMenuItemChangedListener(listener);
			}
		}
	}
}
