/*
 * Shows one tab's orders. The filter and user id come from its arguments, and orders are loaded by
 * CustomOrderListLoader using that filter and the injected order mediator. Rows are drawn by
 * CustomOrderListAdapter. Checks, unchecks and clicks are passed to the host activity, which must
 * implement CustomOrderListFragmentListener and also supplies the status helper for selectable
 * orders. The create, map and assign menu items are hidden.
 */
package dk.albedex.mwl.order;

import android.app.Activity;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import javax.inject.Inject;

import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IOrderMediator;
import se.calvedor.mwl.interfaces.IStatusHelper;
import se.calvedor.mwl.order.ISelectableOrderFactory;
import se.calvedor.mwl.order.OrderListAdapter;
import se.calvedor.mwl.order.OrderListFragment;
import se.calvedor.mwl.order.SelectableOrder;
import se.velrivio.core.Injector;

public class CustomOrderListFragment extends OrderListFragment {

    public static final String ARG_FILTER = "filter";

    private int _filter;

    private CustomOrderListFragmentListener _listener;

    @Inject IOrderMediator _orderMediator;

    /**
     * Stores the filter under ARG_FILTER and the user id under "userId" in the arguments, so they
     * survive the fragment being recreated.
     */
    public static CustomOrderListFragment newInstance(int userId, int filter) {
        CustomOrderListFragment fragment = new CustomOrderListFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_FILTER, filter);
        b.putInt("userId", userId);
        fragment.setArguments(b);
        return fragment;
    }

    public CustomOrderListFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with a ClassCastException if the host activity does not implement the
        // listener interface.
        _listener = (CustomOrderListFragmentListener)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The application must implement Injector; an injection failure is turned into an
            // IllegalStateException. _orderMediator stays null until this runs.
            Injector injector = (Injector)getActivity().getApplication();
            injector.inject(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }

        Bundle args = getArguments();
        // Without arguments the filter is 0, which none of the activity's tabs use.
        if (args != null) {
            _filter = args.getInt(ARG_FILTER);
        } else {
            _filter = 0;
        }
    }

    @Override
    protected Loader<List<SelectableOrder>> createOrderListLoader() {
        return new CustomOrderListLoader(getActivity(), _filter, _orderMediator);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.order_list_action_items, menu);
    }

    @Override
    protected ISelectableOrderFactory createSelectableOrderFactory(Context context) {
        // The listener is set in onAttach, so this needs the fragment to be attached.
        return new CustomSelectableOrderFactory(context, _listener.getOrderListStatusHelper());
    }

    public void clearSelected() {
        final CustomOrderListAdapter adapter = (CustomOrderListAdapter)getOrderListAdapter();
        // Called from the activity when the action mode ends, to clear every check in this list.
        adapter.clearSelected();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.order_list_menu_create).setVisible(false);
        menu.findItem(R.id.order_list_menu_show_all_orders_on_map).setVisible(false);
        menu.findItem(R.id.order_list_menu_assign).setVisible(false);
    }

    @Override
    protected void showAssignToMeMenuItem(Boolean hasNewOrder) {
        // Passes false whatever hasNewOrder is.
        super.showAssignToMeMenuItem(false);
    }

    @Override
    protected OrderListAdapter createOrderListAdapter(Context context, int itemResource,
                                                      List<SelectableOrder> list) {
        return new CustomOrderListAdapter(context, itemResource, this, list);
    }

    @Override
    public void onOrderSelected(IOrder order, int checkedCount) {
        // The base class updates the checked state first; the activity then uses checkedCount to
        // open the action mode or retitle it.
        super.onOrderSelected(order, checkedCount);
        _listener.onOrderListItemSelected(order, checkedCount);
    }

    @Override
    public void onOrderDeselected(IOrder order, int checkedCount) {
        // A count of 0 makes the activity close the action mode.
        super.onOrderDeselected(order, checkedCount);
        _listener.onOrderListItemDeselected(order, checkedCount);

    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Moves the list selection only if the activity allows it; the click is passed on either
		// way, and the item at that position must be a CustomSelectableOrder.
		if (_listener.shouldSelectOrderInList()) {
			parent.setSelection(position);
		}
		
        final CustomSelectableOrder selOrder = 
               (CustomSelectableOrder)parent.getItemAtPosition(position);
        _listener.onOrderListItemClicked(selOrder.getOrder());
	}

    /**
     * Implemented by the host activity; getOrderListStatusHelper feeds
     * createSelectableOrderFactory.
     */
    public interface CustomOrderListFragmentListener {
        void onOrderListItemSelected(IOrder item, int checkedCount);
        void onOrderListItemClicked(IOrder order);
        void onOrderListItemDeselected(IOrder item, int checkedCount);
        boolean shouldSelectOrderInList();
        IStatusHelper getOrderListStatusHelper();
    }
}
