/*
 * Shows one order's details and lets the user change its status or navigate to its address. The
 * order arrives through the arguments set by newInstance. onCreateView binds the text views and
 * fills them, and the order's category decides which company is shown as the pickup or delivery
 * address and which labels appear. From onActivityCreated until onDestroy the fragment listens to
 * the order mediator; an update with the same external id replaces the order and redraws the view
 * on the UI thread. Status choices from the options-menu spinner go to the host activity, which
 * must implement CustomOrderDetailsFragmentListener.
 */
package dk.albedex.mwl.order;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.albedex.order.OrderCategories;
import dk.albedex.util.Formatter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.exceptions.ActivityNotFoundException;
import se.calvedor.mwl.exceptions.MwlListenerException;
import se.calvedor.mwl.interfaces.INavigation;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IOrderMediator;
import se.velrivio.core.Application;

public class CustomOrderDetailsFragment extends Fragment implements ISelectedOrders<CustomOrderItem>, IOrderMediator.OrderListener {
		
	private DateFormat _dateFormat;
	private DateFormat _timeFormat;
	
	private static final String ARG_ORDER = "order";
	private static final String TAG = "CustomOrderDetailsFragment";
	
	/**
	 * Replaced by onOrderUpdated when the mediator reports a newer version of the same order.
	 */
	private CustomOrderItem _customOrderItem;
	
	private TextView _title;
	private TextView _orderType;
	private TextView _orderStatus;
	private TextView _titleDeliveryPickup;

	private TextView _deliveryPickupName;
	private TextView _deliveryPickupAddress;
	private TextView _deliveryPickupZipCode;
	private TextView _deliveryPickupCity;
	private TextView _deliveryPickupCountry;
	private TextView _deliveryPickupJobDate;
	
	private TextView _consignmentCll;
	private TextView _consignmentWeight;
	private TextView _consignmentVolume;
	private TextView _consignmentLoadingMeters;
	private TextView _consignmentContents;
	private TextView _additionalInformation;

	private TextView _titleShipperConsignee;

	private TextView _shipperConsigneeName;
	private TextView _shipperConsigneeCity;
	private TextView _shipperConsigneeCountry;
	
	private CustomOrderDetailsFragmentListener _listener;
	private OptionsMenuStatusSpinner<CustomOrderItem> _optionsMenuStatusSpinner;
	
	/**
	 * The order is stored in the arguments bundle, so the system can recreate the fragment with
	 * it.
	 */
	public static CustomOrderDetailsFragment newInstance(CustomOrderItem orderItem) {
		CustomOrderDetailsFragment fragment = new CustomOrderDetailsFragment();

		Bundle args = new Bundle();
		args.putParcelable(ARG_ORDER, orderItem);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Without arguments the order stays null, and updateDetails then leaves every view at its
		// layout default.
		if (getArguments() != null) {
			_customOrderItem = getArguments().getParcelable(ARG_ORDER);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails with ClassCastException if the host activity does not implement
		// CustomOrderDetailsFragmentListener.
		_listener = (CustomOrderDetailsFragmentListener)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_order_details, null);	
		
		_title = (TextView) view.findViewById(R.id.order_detail_title);
		_orderType = (TextView) view.findViewById(R.id.order_detail_order_type);
		_orderStatus = (TextView) view.findViewById(R.id.order_detail_order_status);
		_titleDeliveryPickup = (TextView) view.findViewById(R.id.order_detail_title_delivery_pickup);

		_deliveryPickupName = (TextView) view.findViewById(R.id.order_detail_delivery_pickup_name);
		_deliveryPickupAddress = (TextView) view.findViewById(R.id.order_detail_delivery_pickup_address);
		_deliveryPickupZipCode = (TextView) view.findViewById(R.id.order_detail_delivery_pickup_zip_code);
		_deliveryPickupCity = (TextView) view.findViewById(R.id.order_detail_delivery_pickup_city);
		_deliveryPickupCountry = (TextView) view.findViewById(R.id.order_detail_delivery_pickup_country);
		_deliveryPickupJobDate = (TextView) view.findViewById(R.id.order_detail_delivery_pickup_job_date);
		
		_consignmentCll = (TextView) view.findViewById(R.id.order_detail_consignment_cll);
		_consignmentWeight = (TextView) view.findViewById(R.id.order_detail_consignment_weight);
		_consignmentVolume = (TextView) view.findViewById(R.id.order_detail_consignment_volume);
		_consignmentLoadingMeters = (TextView) view.findViewById(R.id.order_detail_consignment_loading_meters);
		_consignmentContents = (TextView) view.findViewById(R.id.order_detail_consignment_contents);
		_additionalInformation = (TextView) view.findViewById(R.id.order_detail_additional_information);
		
		_titleShipperConsignee = (TextView) view.findViewById(R.id.order_detail_title_shipper_consignee);
		_shipperConsigneeName = (TextView) view.findViewById(R.id.order_detail_shipper_consignee_name);
		_shipperConsigneeCity = (TextView) view.findViewById(R.id.order_detail_shipper_consignee_city);
		_shipperConsigneeCountry = (TextView) view.findViewById(R.id.order_detail_shipper_consignee_country);
		
		_dateFormat = android.text.format.DateFormat.getLongDateFormat(getActivity());
		_timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
		
		
		// Must run after all findViewById calls, because updateDetails writes to every one of
		// these views.
		updateDetails();
		return view;
	}

	public CustomOrderItem getOrder() {
		return _customOrderItem;
	}	

	/**
	 * A collection order shows the sender as the pickup address and the customer as the consignee.
	 * A delivery order shows the receiver as the delivery address and the customer as the shipper.
	 * Any other category leaves those labels and address fields unchanged. The status id must be a
	 * key of OrderStatusMapWithIdKey.
	 */
	private void updateDetails() {
		if (_customOrderItem != null) {			
			_title.setText(_customOrderItem.getExternalId());
			_orderStatus.setText(OrderStatuses.OrderStatusMapWithIdKey.get(_customOrderItem.getStatusType().getId()).getName());
			if (_customOrderItem.getCategory().getId() == OrderCategories.COLLECTION.id) {
				_titleDeliveryPickup.setText(R.string.order_detail_title_pickup_address);
				_titleShipperConsignee.setText(R.string.order_detail_title_consignee);
				_orderType.setText(R.string.order_detail_order_type_pickup);
				updatePickupDelivery(_customOrderItem.getSender(), _customOrderItem.getCustomer());
				
			}
			else if (_customOrderItem.getCategory().getId() == OrderCategories.DELIVERY.id) {
				_titleDeliveryPickup.setText(R.string.order_detail_title_delivery);
				_titleShipperConsignee.setText(R.string.order_detail_title_shipper);
				_orderType.setText(R.string.order_detail_order_type_delivery);
				updatePickupDelivery(_customOrderItem.getReceiver(), _customOrderItem.getCustomer());
			}

			_deliveryPickupJobDate.setText(getJobDate());
			
			// String.valueOf stops a numeric count from being read as a string resource id by
			// setText(int).
			_consignmentCll.setText(String.valueOf(_customOrderItem.getPackages()));
			_consignmentWeight.setText(_customOrderItem.getWeight());
			_consignmentVolume.setText(_customOrderItem.getVolume());
			_consignmentLoadingMeters.setText(_customOrderItem.getLoadingMeters());
			_consignmentContents.setText(_customOrderItem.getContents());
			_additionalInformation.setText(_customOrderItem.getAdditionalInformation());
						
		}
	}

	/**
	 * Builds "<date> <earliest time>-<latest time>". The date comes only from the earliest time,
	 * so a window that crosses midnight still shows a single date.
	 */
	private String getJobDate() {
		return  (Formatter.formatDate(_customOrderItem.getEarliestPerformedAt())) + " " +
				((Formatter.formatTime(_customOrderItem.getEarliestPerformedAt())) + "-" +
				 (Formatter.formatTime(_customOrderItem.getLatestPerformedAt())));
	}

	/**
	 * The first company fills all five address views; the second fills only name, city and
	 * country.
	 */
	private void updatePickupDelivery(Company deliveryPickup, Company shipperConsignee) {
		_deliveryPickupName.setText(deliveryPickup.getCompanyName());
		_deliveryPickupAddress.setText(deliveryPickup.getAddress());
		_deliveryPickupZipCode.setText(deliveryPickup.getZipCode());	
		_deliveryPickupCity.setText(deliveryPickup.getCity());
		_deliveryPickupCountry.setText(deliveryPickup.getCountry());
		
		_shipperConsigneeName.setText(shipperConsignee.getCompanyName());
		_shipperConsigneeCity.setText(shipperConsignee.getCity());
		_shipperConsigneeCountry.setText(shipperConsignee.getCountry());
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The mediator comes from the application's module registry; this registration is paired
		// with the removal in onDestroy.
		final IOrderMediator orderMediator = Application.getInstance().getModules().get(IOrderMediator.class);
		try {
			orderMediator.addOrderListener(this);
		} catch (MwlListenerException e) {
			Log.e(TAG, "Error adding order listener", e);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		final IOrderMediator orderMediator = Application.getInstance().getModules().get(IOrderMediator.class);
		try {
			orderMediator.removeOrderListener(this);
		} catch (MwlListenerException e) {
			Log.e(TAG, "Error removing order listener", e);
		}
	}

	@Override
	public List<CustomOrderItem> getCheckedCustomOrders() {
		List<CustomOrderItem> orderList = new ArrayList<CustomOrderItem>(1);
		orderList.add(_customOrderItem);
		return orderList;
	}
	
	@Override
	public void showOrderProofOfDelivery(Type status) {
		// Hands the chosen status to the host activity, which decides between the EPOD activity
		// and the deviation dialog.
		_listener.onChangeStatus(_customOrderItem,status);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The status may have changed while the fragment was stopped; the spinner is null until
		// the options menu has been created.
		if (_optionsMenuStatusSpinner != null) {
			_optionsMenuStatusSpinner.updateSpinner();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.order_details_action_items, menu);
		// Passing this as the order source makes the spinner act on getCheckedCustomOrders and
		// call showOrderProofOfDelivery.
		_optionsMenuStatusSpinner = new OptionsMenuStatusSpinner<CustomOrderItem>(inflater, getActivity(), null, null, this, false);
		
		MenuItem item = menu.findItem(R.id.dsv_order_details_menu_change_status);
		item.setActionView(_optionsMenuStatusSpinner.getActionView());
		_optionsMenuStatusSpinner.updateSpinner();	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if(item.getItemId() == R.id.dsv_order_details_menu_navigate){
			// Delivery orders navigate to the receiver; every other category navigates to the
			// sender.
			if (_customOrderItem.getCategory().getId() == OrderCategories.DELIVERY.id) {
				navigateToCompany(_customOrderItem.getReceiver());	
			}
			else {
				navigateToCompany(_customOrderItem.getSender());	
			}			
			handled = true;
			
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void navigateToCompany(Company company) {
		try{
			// If no navigation module is registered, the error is only logged; launch failures are
			// caught and logged too.
			INavigation navigationModule = Application.getInstance().getModules().get(INavigation.class);
			if(navigationModule == null){
				Log.e("Order details","MWL NavigationModule (INavigation.class) not found!");
			}
			else{

				Log.v("Acme.Navigation", 			
						"Country: " + company.getCountry() + ", "
								+" City: " + company.getCity() + ", "
								+" Zip code: " + company.getZipCode() + ", "
								+" Address: " + company.getAddress() + ", "
								+" Customer: " + company.getCompanyName());
				navigationModule.navigateTo(getActivity(), company.getCountry(), company.getCity() ,
						company.getZipCode(), company.getAddress(),  null, company.getCompanyName());
			}
		}
		catch(ActivityNotFoundException e){
			Log.e(TAG,"Could not find an activity to act as navigation",e);
		} catch (se.calvedor.mwl.exceptions.IllegalArgumentException e) {
			Log.e(TAG,"Illegal argument when launching navigation on order",e);
		}
	}

	@Override
	public void onOrderUpdated(IOrder order) {
		// Matches on external id. The view work is posted to the UI thread because the callback
		// may arrive on another thread.
		if(_customOrderItem.getExternalId().equals(order.getExternalId())){
			_customOrderItem = (CustomOrderItem) order;
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateDetails();
					if (_optionsMenuStatusSpinner != null) {
						_optionsMenuStatusSpinner.updateSpinner();
					}
				}

			});
		}	
	}
	
	@Override
	public void onOrderAdded(IOrder order) {
		// not available
	}

	@Override
	public void onOrderRemoved(IOrder order) {
		// not available
	}
	
	/**
	 * Implemented by the host activity; onAttach casts the activity to this type.
	 */
	public interface CustomOrderDetailsFragmentListener {
		void onChangeStatus(CustomOrderItem order,Type status);
	}

	/**
	 * The activity calls this after the deviation dialog is cancelled; it does nothing before the
	 * options menu exists.
	 */
	public void updateSpinner() {
		if(_optionsMenuStatusSpinner != null){
			_optionsMenuStatusSpinner.updateSpinner();
		}
	}
}
