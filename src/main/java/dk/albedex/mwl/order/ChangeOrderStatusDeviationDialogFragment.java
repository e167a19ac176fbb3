/*
 * Dialog that lets the user pick one deviation for a status change on a list of orders. The
 * choices come from DeviationFactory, based on the orders and the status id. On OK, the dialog
 * either asks the host to open the PPOD step or sends the status and deviation and dismisses
 * itself. Cancel notifies the host. The host activity must implement
 * ChangeOrderStatusDeviationFragmentListener.
 */
package dk.albedex.mwl.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import dk.albedex.mwl.login.IAdditionalLogin;
import dk.albedex.mwl.login.UserSettings;
import dk.albedex.order.DeviationCode;
import dk.albedex.order.OrderCategories;

import java.util.ArrayList;
import java.util.List;

import se.calvedor.mwl.common.Type;
import se.velrivio.core.Application;

public class ChangeOrderStatusDeviationDialogFragment extends DialogFragment {

	private static final String ARG_STATUS = "status";
	private static final String ARG_ORDER_LIST = "orderList";
	
	public static final int REQ_CODE_CAMERA = 99;

	private ChangeOrderStatusDeviationFragmentListener _listener;
	private IDeviationFactory _deviationFactory;


	private List<DeviationCode> _deviationList;
	private ArrayList<CustomOrderItem> _orderItems;
	private Type _status;
	private DeviationCode _selectedDeviation;

	/**
	 * The status and orders travel in the arguments bundle, so they are restored when the system
	 * recreates the fragment; instances made without this method have no arguments.
	 */
	public static ChangeOrderStatusDeviationDialogFragment newInstance(
			ArrayList<CustomOrderItem> orders, Type status) {
		ChangeOrderStatusDeviationDialogFragment frag = new ChangeOrderStatusDeviationDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_STATUS, status);
		args.putParcelableArrayList(ARG_ORDER_LIST, orders);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement the listener.
		_listener = (ChangeOrderStatusDeviationFragmentListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_deviationFactory = new DeviationFactory();
		// Without arguments, _deviationList, _orderItems and _status stay null, and onCreateDialog
		// would fail on the status lookup.
		if (getArguments() != null) {
			_orderItems = getArguments().getParcelableArrayList(ARG_ORDER_LIST);
			_status = getArguments().getParcelable(ARG_STATUS);
			_deviationList = _deviationFactory.getDeviations(_orderItems,
					_status.getId());
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Copied into final locals so the anonymous click listeners below can use them.
		final List<DeviationCode> orderDeviationList = _deviationList;
		final DeviationAdapter orderDeviationAdapter = new DeviationAdapter(
				getActivity(),
				android.R.layout.simple_list_item_single_choice,
				orderDeviationList);
		orderDeviationAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// The status id must be a key in OrderStatusMapWithIdKey, or get returns null and getName
		// throws.
		return new AlertDialog.Builder(getActivity())
				.setTitle(
						OrderStatuses.OrderStatusMapWithIdKey.get(_status.getId()).getName()
								+ ": " + getString(R.string.deviation_box_title))
				.setSingleChoiceItems(orderDeviationAdapter, 0, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						_selectedDeviation = orderDeviationAdapter.getItem(which);
						
					}})
				.setPositiveButton(R.string.deviation_box_ok,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//If no deviation was chosen then take the first deviation in the list by default
								if (_selectedDeviation == null) 
									_selectedDeviation = orderDeviationList.get(0);
								
								 IAdditionalLogin loginModule = Application.getInstance().getModules().get(IAdditionalLogin.class);
						    	 UserSettings userSettings = loginModule.getUserSettings();
						     	 // Goes to PPOD only if all of these hold: the PPOD setting is on,
						     	 // the first order's category is DELIVERY, the choice is not
						     	 // WITHOUT_SIGNATURE, and the status is COMPLETED or
						     	 // COMPLETED_PPOD. For example, a completed delivery with
						     	 // IN_CONFORMITY and PPOD on goes to onShowPPod, while the same
						     	 // order with WITHOUT_SIGNATURE is sent directly. Only the first
						     	 // order's category is checked.
						     	 if (userSettings.getReceivedUserSettings().isShowPpod() &&
						     			 _orderItems.get(0).getCategory() != null &&
						     			_orderItems.get(0).getCategory().getId() == OrderCategories.DELIVERY.id && 
						     			 !_selectedDeviation.equals(DeviationCode.WITHOUT_SIGNATURE) &&
						     			(_status.getId() == OrderStatuses.COMPLETED.getId() ||
						     			_status.getId() == OrderStatuses.COMPLETED_PPOD.getId()))
						    	 {
						     		 // This branch does not call dismiss.
						     		 _listener.onShowPPod(_status, _orderItems, _selectedDeviation);
						    	 }else{
						    		 _listener.onSendOrderStatusAndDeviation(_selectedDeviation, _status, _orderItems);
						    		 dismiss();
						    	 }
								
							}
						})
				.setNegativeButton(R.string.deviation_box_cancel,new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancelling routes through onCancel below, so the host is
								// notified the same way as on back press or an outside tap.
								dialog.cancel();
							}
						})
				.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Tells the host the choice was abandoned before the dialog is removed.
		_listener.onOrderStatusAndDeviationDialogCancelled();
		dismiss();
	}

	/**
	 * Host callbacks: send the chosen deviation, open the PPOD step with it, or report
	 * cancellation.
	 */
	public interface ChangeOrderStatusDeviationFragmentListener {
		public void onSendOrderStatusAndDeviation(DeviationCode deviation, Type type, List<CustomOrderItem> orders);
		public void onOrderStatusAndDeviationDialogCancelled();
		public void onShowPPod(Type type, List<CustomOrderItem> orders, DeviationCode deviation);
	}
}
