/*
 * Hosts three order lists (delivery, pickup, completed) in a ViewPager kept in step with action
 * bar tabs, and drives status changes on orders that are checked or clicked. onCreate builds the
 * pager, camera receiver, status handler and progress dialog only when the additional login is
 * active; otherwise it only asks for the login and leaves them unset. Tab selection and page
 * swipes both write the static CURRENT_TAB and select the matching position on the other side.
 * Checking orders starts an action mode whose change-status item opens a status dialog. The chosen
 * status is sent at once by SendTask behind a progress dialog, or, if it is final, goes to the
 * ePOD activity or a deviation dialog before sending.
 */
package dk.albedex.mwl.order;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import dk.albedex.mwl.login.IAdditionalLogin;
import dk.albedex.mwl.order.ppod.CameraCaptureReceiver;
import dk.albedex.mwl.order.ppod.CameraCaptureUploader;
import dk.albedex.order.DeviationCode;
import dk.albedex.order.OrderCategories;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import se.calvedor.mwl.common.OrderCategory;
import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.exceptions.ActivityNotFoundException;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IStatusHelper;
import se.calvedor.mwl.order.OrderListActivity;
import se.calvedor.mwl.order.OrderListFragment;
import se.calvedor.mwl.util.Log;
import se.velrivio.core.communication.CommunicationBase;

/**
 * The activity controller "glueing" {@link TabPagerAdapter} that
 * contains the different tabs of order statuses, together with
 * {@link ActionBar} and other operations of the listed orders.
 */
public class CustomOrderListActivity extends OrderListActivity implements ActionMode.Callback,
        OrderStatusesDialogFragment.CustomOrderStatusDialogFragmentListener,
        CustomOrderListFragment.CustomOrderListFragmentListener,
        ActionBar.TabListener, ChangeOrderStatusDeviationDialogFragment.ChangeOrderStatusDeviationFragmentListener,
        CustomOrderDetailsFragment.CustomOrderDetailsFragmentListener, SendTask.OnSendTaskFinishedListener,
        CameraCaptureReceiver.OnCaptureHandlerListener {
	
	/**
	 * Log tag for the verbose message written when a status is picked for the checked orders.
	 */
	private final static String TAG = CustomOrderListActivity.class.getSimpleName();

    /**
     * Bundle key under which onSaveInstanceState stores the pager position, which onCreate reads
     * back to reselect the tab.
     */
    private static final String INSTANCE_TAB_INDEX = "tabIndex";

    /**
     * Tab and page positions; they must match the order in which onCreate adds the tabs and the
     * switch in TabPagerAdapter.getItem.
     */
    protected static final int TAB_DELIVERY = 0;
    protected static final int TAB_PICKUP = 1;
    protected static final int TAB_COMPLETED = 2;

    /**
     * Used to start CustomOrderService when a new order is opened.
     */
    @Inject Context context;

    /**
     * Decides in onCreate whether the order screen is built or the login screen is shown instead.
     */
    @Inject IAdditionalLogin additionalLogin;

    /**
     * Handed to CameraCaptureUploader when captured pictures are sent.
     */
    @Inject CommunicationBase communication;

    /**
     * One helper instance, returned both to the status dialog and to every list fragment's
     * selectable-order factory.
     */
    private IStatusHelper _statusHelper;

    /**
     * Starts picture capture for onShowPPod and receives the results forwarded from
     * onActivityResult.
     */
    private CameraCaptureReceiver _cameraCapture;

    /**
     * Non-null only while the multi-select action mode is shown; onDestroyActionMode resets it, so
     * the select and deselect handlers can tell whether to start a new mode or update the open
     * one.
     */
    private ActionMode _currentActionMode;

    private TabPagerAdapter _pagerAdapter;

    private ViewPager _pager;

    /**
     * Position last chosen by tab or swipe; public and static, so it is shared by all instances
     * and readable from other classes.
     */
    public static int CURRENT_TAB;

	/**
	 * Shown before each SendTask runs and hidden again in onSendTaskFinished, so the same dialog
	 * is reused for every send.
	 */
	private ProgressDialog _progressSend;

	/**
	 * Tells onOrderStatusSelected whether the checked orders already hold a final status and
	 * whether a final status needs the ePOD page.
	 */
	private IOrderStatusesHandler _orderStatusesHandler;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_order_activity);
        // Without the additional login only the login screen is requested, so later callbacks find
        // the pager, camera receiver and dialogs unset.
        if (!additionalLogin.isAdditionalLoggedIn()) {
            try {
                additionalLogin.showLogin(this);
            } catch (ActivityNotFoundException e) {
                Log.error("Could not show login activity when trying to access order list and not logged in!");
            }
        } else {
            _cameraCapture = new CameraCaptureReceiver(this, this);

            _orderStatusesHandler = new OrderStatusesHandler(additionalLogin);
            
            _statusHelper = new CustomStatusHelper();

            _pager = (ViewPager)findViewById(R.id.order_view_pager);
            // The adapter uses the activity's FragmentManager, and getOrderListFragment later asks
            // it for the fragment the pager has made primary.
            _pagerAdapter = new TabPagerAdapter(getFragmentManager());
            _pager.setAdapter(_pagerAdapter);
            _pager.addOnPageChangeListener(new ViewPagerChangeListener());

            final ActionBar ab = getActionBar();

            ab.setDisplayHomeAsUpEnabled(true);

            // The pager is attached before the tabs are added, so onTabSelected can already move
            // it when a tab is selected here.
            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            ab.addTab(ab.newTab().setText(R.string.custom_tab_delivery).setTabListener(this));
            ab.addTab(ab.newTab().setText(R.string.custom_tab_pickup).setTabListener(this));
            ab.addTab(ab.newTab().setText(R.string.custom_tab_completed).setTabListener(this));
            // Restores the saved page, or the delivery tab if none was saved; a saved 2, for
            // example, selects the completed tab, and onTabSelected moves the pager to page 2.
            if (savedInstanceState != null) {
                int index = savedInstanceState.getInt(INSTANCE_TAB_INDEX, TAB_DELIVERY);
                ab.getTabAt(index).select();
            } else {
                ab.getTabAt(TAB_DELIVERY).select();
            }
            
            _progressSend = new ProgressDialog(this);
            _progressSend.setMessage(getString(R.string.progress_sending));
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The home button goes up to this activity's parent; every other item is left to the base
        // class.
        if (item.getItemId() == android.R.id.home) {

            NavUtils.navigateUpFromSameTask(this);
            handled = true;

        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Sets CURRENT_TAB before moving the pager; the pager's onPageSelected then selects this
        // same tab again, which goes to onTabReselected and does nothing, so the loop stops.
        CURRENT_TAB = tab.getPosition();
        _pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    protected void initFragments() {
        // TabPagerAdapter initiates fragments
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pager is null when onCreate only showed the login, and then no index is saved, so
        // the next onCreate falls back to the delivery tab.
        if (_pager != null) {
            outState.putInt(INSTANCE_TAB_INDEX, _pager.getCurrentItem());
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is null when the login path was taken; otherwise it is dismissed before the
        // activity goes away.
        if (_progressSend != null) {
            _progressSend.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds one CustomOrderListFragment per tab, each with its own filter, and remembers the
     * fragment the pager last made primary.
     */
    protected class TabPagerAdapter extends FragmentStatePagerAdapter {

        /** Three fragments are used */
        private static final int FRAGMENT_COUNT = 3;

        /**
         * Fragment last passed to setPrimaryItem; it stays null until the pager has set a primary
         * page.
         */
        private Fragment mCurrentPrimaryItem;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            Fragment fragment = (Fragment)object;
            if (fragment != mCurrentPrimaryItem) {
                mCurrentPrimaryItem = fragment;
            }
        }

        public Fragment getCurrentFragment() {
            return mCurrentPrimaryItem;
        }

        /**
         * Filter numbers do not match the positions: page 0 (delivery) gets filter 2, page 1
         * (pickup) filter 1, page 2 (completed) filter 3. Any other position gives null, but
         * getCount keeps the pager to positions 0 to 2.
         */
        @Override
        public Fragment getItem(int pos) {
            CustomOrderListFragment f;
            switch (pos) {
            case TAB_DELIVERY: // DELIVERY is shown first
                f = CustomOrderListFragment.newInstance(getOrderListUserId(), 2);
                break;
            case TAB_PICKUP: // PICKUP shown as second
                f = CustomOrderListFragment.newInstance(getOrderListUserId(), 1);
                break;
            case TAB_COMPLETED: // COMPLETED third
                f = CustomOrderListFragment.newInstance(getOrderListUserId(), 3);
                break;
            default:
                f = null;
            }

            return f;
        }

        @Override
        public int getCount() {
            return FRAGMENT_COUNT;
        }

    }

    protected class ViewPagerChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * A swipe to page 1, for example, stores 1 and selects the pickup tab; onTabSelected then
         * sets the pager to the page it is already on.
         */
        @Override
        public void onPageSelected(int position) {
            CURRENT_TAB = position;
            getActionBar().getTabAt(position).select();
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework that the menu was not changed.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Ending the mode clears the checks in the visible list, and forgetting the mode makes the
        // next check start a fresh one.
        if (getOrderListFragment() != null) {
            ((CustomOrderListFragment)getOrderListFragment()).clearSelected();
        }
        _currentActionMode = null;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_mode_order_list, menu);
        return true;
    }

    /**
     * Only the change-status item is handled. Each checked order is cast to CustomOrderItem and
     * passed to the status dialog, which reports the choice back through onOrderStatusSelected.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.dsv_order_list_menu_change_status:
        	handled = true;
        	
            CustomOrderListFragment fragment = (CustomOrderListFragment)getOrderListFragment();
            List<IOrder> checkedOrders = fragment.getCheckedOrders();
            
            ArrayList<CustomOrderItem> customItems = new ArrayList<CustomOrderItem>();
            
            for (IOrder order: checkedOrders) {
            	customItems.add((CustomOrderItem)order);
            }

            OrderStatusesDialogFragment _dialogFragment = OrderStatusesDialogFragment.newInstance(customItems);
            _dialogFragment.show(getFragmentManager(), "orderStatusDialog");
            break;
        }

        return handled;
    }

    @Override
    public void onOrderListItemSelected(IOrder order, int selectedItems) {
        if (_currentActionMode == null) {
            _currentActionMode = startActionMode(this);
        } else {
            _currentActionMode.invalidate();
        }
        _currentActionMode.setTitle(new StringBuilder().append(selectedItems).append(" ")
                .append(getString(R.string.orderlist_item_select_item))
                .append((selectedItems == 1) ? "" : getString(R.string.orderlist_item_select_s))
                .append(" ").append(getString(R.string.orderlist_item_select_selected)).toString());
    }

    @Override
    public void onOrderListItemDeselected(IOrder order, final int selectedItems) {
        // With no order left checked, the mode is finished, which ends in onDestroyActionMode
        // clearing the checks and the field.
        if (selectedItems == 0) {
            if (_currentActionMode != null) {
                _currentActionMode.finish();
            }
        }
        if (_currentActionMode != null) {
            _currentActionMode.setTitle(new StringBuilder().append(selectedItems).append(" ")
                    .append(getString(R.string.orderlist_item_select_item))
                    .append((selectedItems == 1) ? "" : getString(R.string.orderlist_item_select_s))
                    .append(" ").append(getString(R.string.orderlist_item_select_selected))
                    .toString());
            _currentActionMode.invalidate();
        }
    }

    @Override
    protected OrderListFragment getOrderListFragment() {
        // Use our tab pager adapter to get the current fragment
        return (OrderListFragment)_pagerAdapter.getCurrentFragment();
    }

    @Override
    public void onOrderStatusSelected(OrderStatusesDialogFragment dialog, Type statusType,
            List<CustomOrderItem> checkedOrders) {
        android.util.Log.v(TAG, "Changed order status " + statusType.getName() + " on " +
                   checkedOrders.size() + " checked orders");
        dialog.dismiss();
        if (_currentActionMode != null) {
            _currentActionMode.finish();
        }
        
        OrderStatuses selectedOrderStatus = (OrderStatuses)statusType;
        
        // If the selected status is final, ask the user what type of deviation it is.
        // Otherwise just send it to the server

        if (selectedOrderStatus != null && selectedOrderStatus.isFinal) {
            // Nothing happens for a final status if the handler reports a final status among the
            // orders or if the list is empty.
            if (!_orderStatusesHandler.hasOrderStatusFinal(checkedOrders) &&
            		checkedOrders != null && checkedOrders.size() > 0) {

            	// Show the ePOD page when the status handler asks for it
            	if (_orderStatusesHandler.shouldShowEPOD(checkedOrders, statusType)) {
            		Intent intent = new Intent(this, ChangeOrderStatusActivity.class);
            		
            		// The orders are copied into an ArrayList because putParcelableArrayListExtra
            		// only takes an ArrayList.
            		intent.putParcelableArrayListExtra("orderList", 
            				new ArrayList<CustomOrderItem>(checkedOrders));
            		intent.putExtra("orderStatus", statusType);
            		
            		startActivity(intent);
            	} else {
                	// When the handler does not ask for ePOD, the deviation dialog asks for the
                	// deviation before anything is sent.
                	ChangeOrderStatusDeviationDialogFragment deviationDialog =
                			ChangeOrderStatusDeviationDialogFragment.newInstance(new ArrayList<CustomOrderItem>(checkedOrders), 
                					                                             statusType);
                	
                	deviationDialog.show(getFragmentManager(), "changeStatusDialog");
            	}
            }
        } else if (selectedOrderStatus != null) {
        	_progressSend.show();
        	
        	SendTask task = new SendTask(statusType, checkedOrders, 
        			                     CustomOrderListActivity.this);
        	
			task.execute();
        }
    }

    @Override
    public IStatusHelper getStatusHelperForOrderStatusDialog() {
        return _statusHelper;
    }

    @Override
    public IStatusHelper getOrderListStatusHelper() {
        return _statusHelper;
    }

    @Override
    public void onOrderListItemClicked(IOrder order) {
        CustomOrderItem item = (CustomOrderItem)order;
        if (item.getStatusType().getId() == OrderStatuses.NEW.getId()) {
            item.setStatusType(OrderStatuses.ACCEPTED);

            ArrayList<CustomOrderItem> items = new ArrayList<CustomOrderItem>();
            items.add(item);
            Intent intent = new Intent(context, CustomOrderService.class);
            intent.setAction("dk.albedex.mwl.order.action.UPDATE");
            intent.putParcelableArrayListExtra("orderList", items);
            context.startService(intent);
        }
        Intent intent = new Intent(this, CustomOrderDetailsActivity.class);
        intent.putExtra("order", order);
        startActivity(intent);

    }

    @Override
    public void onShowPPod(Type status, List<CustomOrderItem> orders, DeviationCode deviationCode) {
        _cameraCapture.startCapture(status, deviationCode, orders.get(0).getExternalId(), orders);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        _cameraCapture.receiveOrders(requestCode, resultCode, data);
    }

    @Override
    public void onSendOrderStatusAndDeviation(final DeviationCode deviation,
    		final Type status, final List<CustomOrderItem> orders) {
    	_progressSend.show();
    	
    	SendTask task =
    			   new SendTask(status, deviation, orders, CustomOrderListActivity.this);
    	task.execute();
    }

    @Override
    public void onSendPictures(List<UUID> pictureList) {
        new CameraCaptureUploader(communication).uploadFiles(pictureList);
    }

	@Override
	public void onOrderStatusAndDeviationDialogCancelled() {
		
	}

	@Override
	public void onSendTaskFinished() {
		// The dialog is hidden rather than dismissed so it can be shown again; onDestroy dismisses
		// it.
		_progressSend.hide();
	}

	@Override
	public void onChangeStatus(CustomOrderItem order, Type status) {
		OrderCategory category = ((CustomOrderItem)order).getCategory();
		
		final OrderStatuses orderStatusesIfSaved = 
				OrderStatuses.OrderStatusMapWithIdKey.get(status.getId());
		
		final ArrayList<CustomOrderItem> customItems = new ArrayList<CustomOrderItem>();
		customItems.add((CustomOrderItem)order);

        if (category != null && category.getId() == OrderCategories.DELIVERY.id &&
    		orderStatusesIfSaved.getId() == OrderStatuses.COMPLETED.getId()) {
    		// Completing a delivery order goes to the ePOD page
    		
	        Intent intent = new Intent(CustomOrderListActivity.this, ChangeOrderStatusActivity.class);
	        intent.putParcelableArrayListExtra("orderList", customItems);
	        intent.putExtra("orderStatus", status);
	        startActivity(intent);
        } else {
    	    final ChangeOrderStatusDeviationDialogFragment dialog =
    			ChangeOrderStatusDeviationDialogFragment.newInstance(customItems, status);
    	    
    	    dialog.show(getFragmentManager(), "changeDeviationDialog");
        }
	}

	@Override
	public boolean shouldSelectOrderInList() {
		return false;
	}
}
