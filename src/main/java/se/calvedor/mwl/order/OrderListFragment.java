/*
 * Shows orders in a list whose data comes from a loader and is reloaded on every resume, with a
 * progress view in place of the list until each load arrives. Check changes from the adapter show
 * or hide the assign menu action. Assigning sets each checked order's assignee to the current
 * credential id, moves it to the assigned status when a status mediator exists, and saves it
 * through the order mediator. Save failures are reported as toasts. Adapter, loader and factory
 * creation go through protected methods, and onOrdersLoaded runs after each delivered list.
 */
package se.calvedor.mwl.order;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import se.calvedor.mwl.exceptions.ObjectCouldNotBeUpdatedException;
import se.calvedor.mwl.exceptions.ObjectNotFoundException;
import se.calvedor.mwl.interfaces.IMap;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IOrderMediator;
import se.calvedor.mwl.interfaces.IOrderUI;
import se.calvedor.mwl.interfaces.IStatusMediator;
import se.calvedor.mwl.util.Log;
import se.velrivio.core.Application;
import se.velrivio.core.settings.SettingsBase;

public class OrderListFragment extends Fragment
		implements OrderListAdapter.OrderSelectedListener,
		LoaderManager.LoaderCallbacks<List<SelectableOrder>>,
		AdapterView.OnItemClickListener {

	/**
	 * Id of the only loader this fragment builds; onCreateLoader returns null for any other id.
	 */
	private static final int LOADER_LOAD_ORDERS = 0;
	/**
	 * Set to true in onLoadFinished and back to false on every resume; exposed through
	 * areOrdersLoaded.
	 */
	private boolean _ordersLoaded = false;
	private OrderListAdapter _orderAdapter;
	private View _progressView;
    private ListView _listViewOrder;

	public static final String ARG_USER_ID = "userId";
	protected Menu _menu;

	/**
	 * Stores the user id under ARG_USER_ID in the fragment arguments.
	 */
	public static OrderListFragment newInstance(int userId) {
		OrderListFragment orderListFragment = new OrderListFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_USER_ID, userId);
		orderListFragment.setArguments(args);
		return orderListFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Keeps the soft keyboard hidden when the screen opens.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.order_list_fragment, container,
				false);

        _listViewOrder = (ListView) view.findViewById(R.id.order_lv_orderlist);
        // Starts with an empty list that the loader fills through onLoadFinished. This fragment is
        // passed in as the adapter's selection listener.
        _orderAdapter = createOrderListAdapter(getActivity(), R.layout.orderlist_list_item, new ArrayList<SelectableOrder>());
        _listViewOrder.setAdapter(_orderAdapter);
        _listViewOrder.setOnItemClickListener(this);
        setNiceTransitions();

        _progressView = view.findViewById(R.id.order_progress);
		return view;
	}

    @TargetApi(16)
    private void setNiceTransitions() {
        // enableTransitionType exists only from API 16, hence the version check and @TargetApi.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            _listViewOrder.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        }
    }

    @Override
	public void onResume() {
		super.onResume();
		// restartLoader drops any earlier loader and starts a fresh one, so every resume reloads
		// the orders. The progress view stays visible until onLoadFinished.
		_ordersLoaded = false;
		_progressView.setVisibility(View.VISIBLE);
        _listViewOrder.setVisibility(View.GONE);
        getLoaderManager().restartLoader(LOADER_LOAD_ORDERS, null, this);
	}

	/**
	 * Builds a factory wired to the status helper of the registered IStatusMediator module.
	 */
	protected ISelectableOrderFactory createSelectableOrderFactory(
			Context context) {
		IStatusMediator statusMediator = Application.getInstance().getModules()
				.get(IStatusMediator.class);
		return new SelectableOrderFactory(context,
				statusMediator.getStatusHelper());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.order_list_action_items, menu);
        _menu = menu;
        // The map action is removed when no IMap module is registered.
        IMap _map = Application.getInstance().getModules().get(IMap.class);
        if (_map == null) {
            menu.removeItem(R.id.order_list_menu_show_all_orders_on_map);
        }

		// The assign action starts hidden. onOrderSelected shows it once an order is checked.
		showAssignToMeMenuItem(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == R.id.order_list_menu_create) {
			createOrder();
		} else if (item.getItemId() == R.id.order_list_menu_show_all_orders_on_map) {
			showOrdersOnMap();
		} else if (item.getItemId() == R.id.order_list_menu_assign) {
			assignOrders();
		} else {
            // Items this fragment doesn't recognise go to the superclass, which decides whether
            // they count as handled.
            handled = super.onOptionsItemSelected(item);
        }

		return handled;
	}

	protected void createOrder() {
		// Empty
	}

	protected void showOrdersOnMap() {
        List<IOrder> orderList = new ArrayList<>();
        if (_orderAdapter != null) {
            for (int i = 0; i < _orderAdapter.getCount(); i++) {
                SelectableOrder selOrder = _orderAdapter.getItem(i);
                orderList.add(selOrder.getOrder());
            }
        }
	}

	protected void assignOrders() {
		// assign orders to user
		List<SelectableOrder> orders = _orderAdapter.getCheckedItems();
		for (SelectableOrder order : orders) {
			int userId = Application.getInstance().getCommunication().getCredentialId();
			assignOrdersToUser(order.getOrder(), userId);
		}
	}

	protected void assignOrdersToUser(IOrder order, int userId) {
		// Orders already assigned to this user are not saved again; a toast reports it instead.
		// Example: for current user 7, an order assigned to 7 only produces the toast, while one
		// assigned to 3 is reassigned to 7 and saved.
		if (order.getAssignedTo() != userId) {
			order.setAssignedTo(userId);

			IOrderUI orderModule = Application.getInstance().getModules()
					.get(IOrderUI.class);

			IStatusMediator statusMediator = Application.getInstance()
					.getModules().get(IStatusMediator.class);
			// The status changes only when a status mediator exists. A ReadException is logged,
			// and the order is still saved with its new assignee.
			if (statusMediator != null) {
				try {
					order.setStatusType(statusMediator.getType(orderModule
							.getOrderStatusAssigned()));
				} catch (SettingsBase.ReadException e) {
					Log.error("Failed to get Assigned status", e);
				}
			}

			// Save failures are logged and shown as a toast. The order object keeps the assignee
			// and status already set on it above.
			try {
				IOrderMediator orderMediator = Application.getInstance()
						.getModules().get(IOrderMediator.class);
				orderMediator.updateOrder(order);
			} catch (ObjectCouldNotBeUpdatedException e) {
				Log.error("Order could not be updated", e);
				Toast.makeText(
						getActivity(),
						getString(R.string.order_msg_objectcouldnotbeupdateexception),
						Toast.LENGTH_LONG).show();
			} catch (ObjectNotFoundException e) {
				Log.error("Order object cannot be updated because it was not found.",
						e);
				Toast.makeText(getActivity(),
						getString(R.string.order_msg_objectnotfoundexception),
						Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(
					getActivity(),
					"Already assigned the order:" + order.getId()
							+ " to current Login user", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored the menu.
	 */
	protected void showAssignToMeMenuItem(Boolean visibility) {
        if (_menu != null) {
            MenuItem menuItemAssignToMe = _menu
                    .findItem(R.id.order_list_menu_assign);
            if (menuItemAssignToMe != null) {
                menuItemAssignToMe.setVisible(visibility);
            }
        }
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	protected OrderListAdapter createOrderListAdapter(Context context, int layoutResourceId,
			List<SelectableOrder> orders) {
		return new OrderListAdapter(context, layoutResourceId, this, orders);
	}

	@Override
	public void onOrderSelected(IOrder order, int selectedOrders) {
		// Shows the assign action while at least one order is checked. onOrderDeselected hides it
		// when the count reaches zero.
		if (selectedOrders > 0) {
			showAssignToMeMenuItem(true);
		}
	}

	@Override
	public void onOrderDeselected(IOrder order, int selectedOrders) {
		if (selectedOrders <= 0) {
			showAssignToMeMenuItem(false);
		}
	}

	public List<IOrder> getCheckedOrders() {
		List<IOrder> checkedOrders = new ArrayList<IOrder>();
		List<SelectableOrder> checkedSelectable = _orderAdapter.getCheckedItems();
		for (SelectableOrder order : checkedSelectable) {
			checkedOrders.add(order.getOrder());
		}
		return checkedOrders;
	}

	@Override
	public Loader<List<SelectableOrder>> onCreateLoader(int id, Bundle args) {
		Loader<List<SelectableOrder>> loader;
		switch (id) {
		case LOADER_LOAD_ORDERS:
			loader = createOrderListLoader();
			break;
		default:
			loader = null;
			break;
		}
		return loader;
	}

	protected Loader<List<SelectableOrder>> createOrderListLoader() {
		return new OrderListLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<SelectableOrder>> loader,
			List<SelectableOrder> orders) {
		switch (loader.getId()) {
		case LOADER_LOAD_ORDERS:
			// If the view hasn't been created yet, the list is dropped and _ordersLoaded stays
			// false.
			if (_orderAdapter != null) {
				_orderAdapter.updateList(orders);
				_ordersLoaded = true;
				_progressView.setVisibility(View.GONE);
                _listViewOrder.setVisibility(View.VISIBLE);
				// Runs on every delivery, including the refreshed lists the loader sends after
				// order changes, not only on the first load.
				onOrdersLoaded();
			}
			break;
		}
	}

	protected void onOrdersLoaded() {

	}

	public boolean areOrdersLoaded() {
		return _ordersLoaded;
	}

	@Override
	public void onLoaderReset(Loader<List<SelectableOrder>> loader) {

	}

	protected OrderListAdapter getOrderListAdapter () {
		return _orderAdapter;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		Log.error ("This should be overriden");
	}

}
