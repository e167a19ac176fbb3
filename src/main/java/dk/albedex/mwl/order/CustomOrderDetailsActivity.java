/*
 * Shows a swipeable pager of order details, one page per order that matches the order list's
 * current tab, and handles status changes started from those pages. onCreate requires the
 * additional login first. It then builds _orderList, and the pager adapter and page-change
 * listener both read that list. Opening a page whose order is NEW marks the order ACCEPTED. A
 * status change either opens ChangeOrderStatusActivity or shows the deviation dialog. Sending runs
 * a SendTask behind a progress dialog that only onSendTaskFinished dismisses, and picture capture
 * results come back through onActivityResult into CameraCaptureReceiver.
 */
package dk.albedex.mwl.order;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.Menu;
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

import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.exceptions.ActivityNotFoundException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeUpdatedException;
import se.calvedor.mwl.exceptions.ObjectNotFoundException;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IOrderMediator;
import se.calvedor.mwl.interfaces.IStatusHelper;
import se.calvedor.mwl.predicate.AllItemsPredicate;
import se.calvedor.mwl.util.Log;
import se.velrivio.core.communication.CommunicationBase;
import se.velrivio.core.util.Predicate;
import se.velrivio.ui.ActivityBase2;

public class CustomOrderDetailsActivity extends ActivityBase2 implements
						CustomOrderDetailsFragment.CustomOrderDetailsFragmentListener,
						ChangeOrderStatusDeviationDialogFragment.ChangeOrderStatusDeviationFragmentListener,
						CustomOrderListFragment.CustomOrderListFragmentListener,
						ActionMode.Callback, SendTask.OnSendTaskFinishedListener, 
						CameraCaptureReceiver.OnCaptureHandlerListener {
	/**
	 * Intent extra key that carries a parcelable CustomOrderItem; onCreate reads it and
	 * onOrderListItemClicked writes it.
	 */
	public static final String PARAM_ORDER = "order";
	/**
	 * Static, so it is shared by every instance of this activity; onChangeStatus clears it at the
	 * start of each status change.
	 */
	public static List<UUID> pictureList = new ArrayList<UUID>();

	/**
	 * onCreate reads orderMediator and additionalLogin straight away, so injection must have
	 * filled these fields before onCreate runs.
	 */
	@Inject
	IOrderMediator orderMediator;
	@Inject
	IAdditionalLogin additionalLogin;
	@Inject 
	CommunicationBase communication;

	private IStatusHelper _statusHelper;
	private ProgressDialog _progressDialog;
	private CameraCaptureReceiver _cameraCapture;
	/**
	 * Created only in the logged-in branch of onCreate; onChangeStatus depends on it.
	 */
	private IOrderStatusesHandler _orderStatusesHandler;

	private ScreenSlideCustomOrderDetailsPagerAdapter _pagerAdapter;
	/**
	 * Starts as the intent's order, but the adapter's getItem overwrites it with the order of each
	 * page it builds.
	 */
	private CustomOrderItem currentOrderItem;
	/**
	 * Filtered once in onCreate; the adapter's page count is fixed from its size at construction.
	 */
	private List<IOrder> _orderList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When not logged in, only the login screen is shown: no layout is set and every field
		// below stays null.
		if(!additionalLogin.isAdditionalLoggedIn()){
			try {
				additionalLogin.showLogin(this);
			} catch (ActivityNotFoundException e) {
				Log.error("Could not show login activity when trying to access order list and not logged in!");
			}
		} else {
			_orderStatusesHandler = new OrderStatusesHandler(additionalLogin);

			setContentView(R.layout.custom_order_detail_activity);

			// get current order item from intent
			currentOrderItem = getIntent().getExtras().getParcelable(PARAM_ORDER);
			_orderList = orderMediator.getOrders(getOrderPredicate());

			// Setup view pager
			ViewPager _pager = (ViewPager)findViewById(R.id.order_detail);
			_pagerAdapter = new ScreenSlideCustomOrderDetailsPagerAdapter(getFragmentManager());
			ViewPagerChangeListener pageChangeListener = new ViewPagerChangeListener();
			_pager.addOnPageChangeListener(pageChangeListener);
			_pager.setAdapter(_pagerAdapter);
			// getIndexInOrderList returns 0 when the order is not in the filtered list, so an
			// unknown order opens the first page.
			int orderListIndex = getIndexInOrderList(currentOrderItem);
			_pager.setCurrentItem(orderListIndex);
			// Selecting page 0 on a pager that is already at page 0 fires no page-selected
			// callback, so the NEW-to-ACCEPTED step is run by hand here. For example, an order at
			// index 3 triggers the listener through setCurrentItem(3), but one at index 0 reaches
			// this line. The isEmpty check keeps get(0) from failing.
			if (orderListIndex == 0 && !_orderList.isEmpty()) {
				pageChangeListener.onPageSelected(0);
			}

			_statusHelper = new CustomStatusHelper();
			_cameraCapture = new CameraCaptureReceiver(this, this);

			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle("");

			IOrder order = null;
			// Refreshes the status on the parcelled copy from the mediator's stored order, so the
			// details show the current status; a missing order only prints a trace.
			try {
				order = orderMediator.getOrder(currentOrderItem.getId());
			} catch (ObjectNotFoundException e) {
				e.printStackTrace();
			}
			if (order != null && order.getId().equals(currentOrderItem.getId())) {
				currentOrderItem.setStatusType(order.getStatusType());
			}

			// Created once and reused for every send.
			_progressDialog = new ProgressDialog(this);
			_progressDialog.setMessage(getString(R.string.progress_sending));
		}
	}

	/**
	 * Picks the filter from the list activity's static tab index. For example, tab 1 keeps
	 * collection orders whose status is not final, and any index other than 0-2 keeps everything.
	 * Each status id must be a key of OrderStatusMapWithIdKey for the isFinal lookups.
	 */
	protected Predicate<IOrder> getOrderPredicate() {
		Predicate<IOrder> predicate;

		switch (CustomOrderListActivity.CURRENT_TAB) {
		case 0: //open delivery orders
			predicate = new Predicate<IOrder>() {					
				@Override
				public boolean evaluate(IOrder t) {
					return t.getCategory() != null
							&& (t.getCategory().getId() == OrderCategories.DELIVERY.id)
							&& t.getStatusType() != null
							&& !OrderStatuses.OrderStatusMapWithIdKey.get(t.getStatusType().getId()).isFinal;
				}
			};
			break;
		case 1: //open collection orders
			predicate = new Predicate<IOrder>() {					
				@Override
				public boolean evaluate(IOrder t) {
					return t.getCategory() != null
							&& (t.getCategory().getId() == OrderCategories.COLLECTION.id)
							&& t.getStatusType() != null
							&& !OrderStatuses.OrderStatusMapWithIdKey.get(t.getStatusType().getId()).isFinal;						
				}
			};
			break;
		case 2: //completed orders
			predicate = new Predicate<IOrder>() {					
				@Override
				public boolean evaluate(IOrder t) {					
					return t.getStatusType() != null
							&& OrderStatuses.OrderStatusMapWithIdKey.get(t.getStatusType().getId()).isFinal;						
				}
			};
			break;
		default:
			predicate = new AllItemsPredicate<IOrder>();
			break;
		}

		return predicate;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if(item.getItemId() == android.R.id.home){
			Intent intent = new Intent(this, CustomOrderListActivity.class);
			intent.putExtra("userId", communication.getCredentialId());
			// CLEAR_TOP removes the activities above an existing list activity instead of stacking
			// a new one; the credential id travels as "userId".
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onChangeStatus(CustomOrderItem order, Type status) {

		// Wraps the single order in a list because the EPOD check, the status activity and the
		// dialog all take lists.
		ArrayList<CustomOrderItem> customItems = new ArrayList<CustomOrderItem>();
		customItems.add(order);

		pictureList.clear();

		// shouldShowEPOD chooses the path: true opens the full status-change activity, false opens
		// the deviation dialog.
		if (_orderStatusesHandler.shouldShowEPOD(customItems, status)) {
			Intent intent = new Intent(this, ChangeOrderStatusActivity.class);
			intent.putParcelableArrayListExtra("orderList", customItems);
			intent.putExtra("orderStatus", status);

			startActivity(intent);
		}
		else {
			ChangeOrderStatusDeviationDialogFragment dialog = ChangeOrderStatusDeviationDialogFragment.newInstance(customItems, status);
			dialog.show(getFragmentManager(), "changeDeviationDialog");
		}
	}

	@Override
	public void onShowPPod(Type status, List<CustomOrderItem> orders,
			DeviationCode deviationCode) {
		// Only the first order's external id labels the capture, so orders must not be empty.
		_cameraCapture.startCapture(status, deviationCode, orders.get(0).getExternalId(), orders);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result goes to the camera receiver, whatever its requestCode.
		_cameraCapture.receiveOrders(requestCode, resultCode, data);
	}

	@Override
	public void onSendOrderStatusAndDeviation(DeviationCode deviation,
			Type status, List<CustomOrderItem> orders) {
		// Both arguments are checked before the progress dialog opens, so a bad call never leaves
		// the dialog showing.
		if (deviation == null)
			throw new NullPointerException("deviation");

		if (status == null)
			throw new NullPointerException("status");

		// Shown here and dismissed only in onSendTaskFinished.
		_progressDialog.show();
		new SendTask(status, deviation, orders, this).execute();
	}


	@Override
	public void onSendPictures(List<UUID> pictureList) {
		CameraCaptureUploader uploader = new CameraCaptureUploader(communication);
		uploader.uploadFiles(pictureList);
	}


	@Override
	public void onSendTaskFinished() {
		_progressDialog.dismiss();
	}


	@Override
	public void onOrderListItemClicked(IOrder order) {
		// If the layout has the order_detail container, the detail fragment replaces its content
		// in place; otherwise a new instance of this activity is started for the order.
		if (findViewById(R.id.order_detail) != null) {
			FragmentManager fm = getFragmentManager();
			Fragment fragment = CustomOrderDetailsFragment.newInstance((CustomOrderItem) order);
			fm.beginTransaction().replace(R.id.order_detail, fragment).commit();
		} else {
			Intent intent = new Intent(this, CustomOrderDetailsActivity.class);
			intent.putExtra(PARAM_ORDER, order);
			startActivity(intent);
		}
	}

	@Override
	public void onOrderListItemSelected(IOrder order, int selectedItems) {
		// not available
	}


	@Override
	public void onOrderListItemDeselected(IOrder order, int selectedItems) {
		// not available
	}


	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// not available
		return false;
	}


	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// not available
		return false;
	}


	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// not available
		return false;
	}


	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// not available
	}


	@Override
	public IStatusHelper getOrderListStatusHelper() {
		// Null if onCreate took the login branch.
		IStatusHelper statusHelper = _statusHelper;
		return statusHelper;
	}


	@Override
	public boolean shouldSelectOrderInList() {
		// not available
		return false;
	}

	@Override
	public void onOrderStatusAndDeviationDialogCancelled() {
		// After the dialog is cancelled, the fragment on the visible page refreshes its status
		// spinner. getCurrentFragment stays null until the pager has set a primary item.
		CustomOrderDetailsFragment fragment = (CustomOrderDetailsFragment) _pagerAdapter.getCurrentFragment();
		fragment.updateSpinner();
	}

	/**
	 * Linear search by id that returns the first match, or 0 when nothing matches.
	 */
	private int getIndexInOrderList(CustomOrderItem orderItem) {
		int index = 0;
		for (int i = 0; i < _orderList.size(); i++) {
			if (orderItem.getId().equals(_orderList.get(i).getId())) {
				index = i;
				break;
			}
		}
		return index;
	}

	protected class ViewPagerChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {	}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {	}
		@Override
		public void onPageSelected(int position) {
			IOrder order = _orderList.get(position);
			CustomOrderItem customOrderItem = (CustomOrderItem) order;
			if(customOrderItem.getStatusType().getId() == OrderStatuses.NEW.getId()) {
				customOrderItem.setStatusType(OrderStatuses.ACCEPTED);
				try {
					orderMediator.updateOrder(order);
				} catch (ObjectNotFoundException e) {
					e.printStackTrace();
				} catch (ObjectCouldNotBeUpdatedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected class ScreenSlideCustomOrderDetailsPagerAdapter extends FragmentStatePagerAdapter {
		private Fragment mCurrentPrimaryItem;

		public Fragment getCurrentFragment() {
			return mCurrentPrimaryItem;
		}

		/**
		 * Remembers the fragment the pager marks as primary, which is the visible page, so the
		 * activity can reach it after the dialog is cancelled.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
			Fragment fragment = (Fragment) object;
			if (fragment != mCurrentPrimaryItem) {
				mCurrentPrimaryItem = fragment;
			}
		}

		public ScreenSlideCustomOrderDetailsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * This initializer runs while the adapter is constructed, after onCreate has assigned
		 * _orderList. Later changes to the list do not change the page count.
		 */
		private final int FRAGMENT_COUNT = _orderList.size();

		@Override
		public Fragment getItem(int pos) {
			// Side effect: updates the activity's currentOrderItem to the order of the page being
			// built.
			currentOrderItem = (CustomOrderItem) _orderList.get(pos);
			return CustomOrderDetailsFragment.newInstance(currentOrderItem);
		}

		@Override
		public int getCount() {
			return FRAGMENT_COUNT;
		}
	}
}
