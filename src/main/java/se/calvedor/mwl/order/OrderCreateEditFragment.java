/*
 * Fragment that shows a form to create a new order or edit an existing one, choosing the mode in
 * onActivityCreated from its arguments: a user id means create with a blank order, an order id
 * means edit with the order loaded through the order mediator. The category and priority spinners
 * write their selection straight into the held order, while description, external id, created
 * date/time and status are copied into it only when the save menu item is chosen. Save then
 * creates or updates through the mediator and reports the order to the host activity's
 * OrderCreateEditListener. Two helpers open date and time pickers seeded from a text view's
 * current content.
 */
package se.calvedor.mwl.order;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import se.calvedor.mwl.common.OrderCategory;
import se.calvedor.mwl.common.OrderItem;
import se.calvedor.mwl.common.Priority;
import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.exceptions.ObjectAlreadyExistsException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeCreatedException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeUpdatedException;
import se.calvedor.mwl.exceptions.ObjectNotFoundException;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IOrderMediator;
import se.calvedor.mwl.interfaces.IOrderUI;
import se.calvedor.mwl.interfaces.IStatusMediator;
import se.calvedor.mwl.util.DateFormatter;
import se.calvedor.mwl.util.Log;
import se.calvedor.mwl.widget.StatusAdapter;
import se.velrivio.core.Application;
import se.velrivio.core.settings.SettingsBase;
import se.velrivio.directoryservices.entity.User;

public class OrderCreateEditFragment extends Fragment {
	/**
	 * Argument keys; each factory method sets only one of them, and which one is present decides
	 * between create and edit mode.
	 */
	public static final String ARG_USER_ID = "userId";
	public static final String ARG_ORDER_ID = "orderId";
	private EditText _editOrderDescription;
	private EditText _editOrderExternalId;
	private TextView _txtOrderCreatedDate;
	private TextView _txtOrderCreatedTime;
	private TextView _txtOrderCreatedBy;
	private TextView _txtOrderAssignTo;
	private Spinner _spinnerOrderStatus;
	private Spinner _spinnerOrderCategory;
	private Spinner _spinnerOrderPriority;
	private IOrderMediator _orderMediator;
	private IOrderUI.OrderCreateEditListener _orderCreateEditListener;
	private String _orderId;
	/**
	 * Bundle.getInt returns 0 for a missing key, so both 0 and -1 are treated as "no user id".
	 */
	private int _userId;
	/**
	 * Starts as the blank order from createOrderItem and is replaced by the mediator's order in
	 * edit mode; spinner listeners and save all write into whatever this holds at that moment.
	 */
	private IOrder _order;
	
	/**
	 * Null until onActivityCreated settles on a mode; save calls createOrder only for CREATE and
	 * updateOrder for any other value.
	 */
	OrderCreateEditMode _mode;
	/**
	 * Seed values for the pickers, refreshed each time a dialog opens; if parsing fails they keep
	 * their previous values, starting at 0.
	 */
	private int _dPickerYear = 0, _dPickerMonthOfYear = 0, _dPickerDayOfMonth = 0 ;
	private int _tPickerHours = 0 , _tPickerMinuts = 0;	
	private DateFormatter _dateFormatter = new DateFormatter();
	
	private static enum OrderCreateEditMode {
		CREATE, EDIT
	};

	/**
	 * Create mode: the user id becomes the order's creator on save.
	 */
	public static OrderCreateEditFragment newInstance(int userId) {
		OrderCreateEditFragment fragment = new OrderCreateEditFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_USER_ID, userId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Edit mode: the order is fetched by this id in onActivityCreated.
	 */
	public static OrderCreateEditFragment newInstance(String orderId) {
		OrderCreateEditFragment fragment = new OrderCreateEditFragment();
		Bundle args = new Bundle();
		args.putString(ARG_ORDER_ID, orderId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Builds the blank order here, before onActivityCreated runs, because the create branch there
	 * reads its status; if creation fails only a toast is shown.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.order_create_edit_fragment,
				container, false);
		try {
			_order = createOrderItem();
		} catch (ObjectCouldNotBeCreatedException e) {
			Toast.makeText(getActivity() , getString(R.string.order_msg_objectcouldnotbecreateexception), Toast.LENGTH_LONG).show();
		}		
		
		_editOrderExternalId = (EditText) view
				.findViewById(R.id.order_create_edit_txt_order_external_id);
		_spinnerOrderStatus = (Spinner) view
				.findViewById(R.id.order_create_edit_spinner_order_status);
		_txtOrderAssignTo = (TextView) view
				.findViewById(R.id.order_create_txt_order_assigned_to);		
		_spinnerOrderPriority = (Spinner) view
				.findViewById(R.id.order_create_edit_spinner_priority);
		_spinnerOrderCategory = (Spinner) view
				.findViewById(R.id.order_create_edit_spinner_order_category);
		_editOrderDescription = (EditText) view
				.findViewById(R.id.order_create_edit_txt_order_description);
		_txtOrderCreatedDate = (TextView) view
				.findViewById(R.id.order_create_edit_txt_order_created_date);
		_txtOrderCreatedTime = (TextView) view
				.findViewById(R.id.order_create_edit_txt_order_created_time);
		_txtOrderCreatedBy = (TextView) view
				.findViewById(R.id.order_create_txt_order_created_by);
		return view;
	}
	
	/**
	 * Protected hook supplying the blank order used in create mode, so a subclass can return its
	 * own IOrder type.
	 */
	protected IOrder createOrderItem() throws ObjectCouldNotBeCreatedException{
		return new OrderItem();
	}

	/**
	 * Category and priority spinners are filled before the mode is known since both modes need
	 * them. Example: orderId "A1" with no user id gives edit mode; userId 5 with no orderId gives
	 * create mode; both set only logs a warning and leaves _mode null.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		_orderMediator = Application.getInstance().getModules()
				.get(IOrderMediator.class);
		if (_orderMediator == null) {
			Log.error("OrderMediator module is not initialized.");
			Toast.makeText(getActivity(), getString(R.string.order_msg_modulenotinitialized), Toast.LENGTH_LONG).show();
		} else {
			if (getArguments() == null) {
				Log.warning("getArguments() is null");
			} else {
				_orderId = getArguments().getString(ARG_ORDER_ID);
				_userId = getArguments().getInt(ARG_USER_ID);
				loadCategorySpinner();
				loadPrioritySpinner();
				if (_orderId != null && _userId != -1 && _userId != 0) {
					Log.warning("Both OrderId and UserId can not have values at same time. userId :For create mode and orderId : for edit mode ");
				} else if (_userId != -1 && _userId != 0) {
					_mode = OrderCreateEditMode.CREATE;
					loadStatusSpinner();	
					// The status spinner lists next statuses of the blank order's status, so its
					// own status is preselected if it appears in that list.
					selectStatusInSpinner(_order.getStatusType());
					
					_txtOrderCreatedDate.setText(_dateFormatter.getFormattedDate(new Date()));
					_txtOrderCreatedTime.setText(_dateFormatter.getFormattedTime(new Date()));
					// The screen shows the logged-in credential's username, while save records
					// _userId as creator.
					int logInUser = Application.getInstance().getCommunication().getCredentialId();
					_txtOrderAssignTo.setText(User.Read(logInUser).getUsername());					
					_txtOrderCreatedBy.setText(User.Read(logInUser).getUsername());
					
				} else {
					try {
						// setOrder must come before loadStatusSpinner, which reads the current
						// order's status to build the list.
						setOrder(_orderMediator.getOrder(_orderId));
						_mode = OrderCreateEditMode.EDIT;
						loadStatusSpinner();
						this.setOrderDetails(getOrder());
					} catch (ObjectNotFoundException e) {
						Log.error("Order details cannot be loaded for orderId:"+ _orderId, e);
						Toast.makeText(getActivity(), getString(R.string.order_msg_objectnotfoundexception), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * The cast only succeeds when the activity implements the listener; otherwise the error is
	 * logged and the listener stays null.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			_orderCreateEditListener = (IOrderUI.OrderCreateEditListener) activity;
		} catch (Exception e) {
			Log.error("The activity "
					+ activity.toString()
					+ " must implement TaskCreateEditListener.", e);
		}
	}

	/**
	 * Fills the form from an existing order. The assignee shows the username when User.Read finds
	 * one, else the numeric id, or the "none" string for -1; e.g. id 42 with no user shows "42".
	 * Any exception while selecting status, priority or category (for instance a null priority)
	 * falls back to position 0 or id 0.
	 */
	protected void setOrderDetails(IOrder order) {
		_editOrderExternalId.setText(order.getExternalId());
		int credentialId = order.getAssignedTo();
		String credId = "";
		if (credentialId != -1) {
			credId = String.valueOf(credentialId);
		} else {
			credId = getActivity().getString(R.string.none);
		}
		String assignedTo;
		if(User.Read(credentialId)!=null){
			assignedTo = User.Read(credentialId).getUsername();
		}else{
			assignedTo = credId;
		}
		_txtOrderAssignTo.setText(assignedTo);
		_txtOrderCreatedBy.setText(order.getCreatedByName());
		_editOrderDescription.setText(order.getDescription());
		_txtOrderCreatedDate.setText(_dateFormatter.getFormattedDate(order.getCreated()));
		_txtOrderCreatedTime.setText(_dateFormatter.getFormattedTime(order.getCreated()));

		try {
			this.selectStatusInSpinner(order.getStatusType());
		} catch (Exception ex) {
			_spinnerOrderStatus.setSelection(0);
		}

		try {
			this.selectPriorityInSpinner(order.getPriority().getId());
		} catch (Exception e) {
			this.selectPriorityInSpinner(0);
		}
		try {
			this.selectCategoryInSpinner(order.getCategory().getId());
		} catch (Exception e) {
			this.selectCategoryInSpinner(0);
		}
	}

	/**
	 * Scans every item and compares with equals; the loop does not stop at a match, so the last
	 * equal item wins, and no match leaves the current selection unchanged.
	 */
	private void selectStatusInSpinner(Type statusType) {
		for (int i = 0; i < _spinnerOrderStatus.getCount(); i++) {
			Type type = (Type) _spinnerOrderStatus.getItemAtPosition(i);
			if (type.equals(statusType)) {
				_spinnerOrderStatus.setSelection(i);
			}
		}
	}

	/**
	 * Matches by priority id with the same scan-to-end rule as the status lookup.
	 */
	private void selectPriorityInSpinner(int priorityId) {
		for (int i = 0; i < _spinnerOrderPriority.getCount(); i++) {
			Priority priority = (Priority) _spinnerOrderPriority
					.getItemAtPosition(i);
			if (priority.getId() == priorityId) {
				_spinnerOrderPriority.setSelection(i);
			}
		}
	}

	/**
	 * Matches by category id with the same scan-to-end rule.
	 */
	private void selectCategoryInSpinner(int categotyId) {
		for (int i = 0; i < _spinnerOrderCategory.getCount(); i++) {
			OrderCategory category = (OrderCategory) _spinnerOrderCategory
					.getItemAtPosition(i);
			if (category.getId() == categotyId) {
				_spinnerOrderCategory.setSelection(i);
			}
		}
	}

	DatePickerDialog.OnDateSetListener _callbackDateDialog;

	/**
	 * Opens a date picker whose choice is written back into the given text view (findViewById on a
	 * view with its own id returns that view). Seed: empty text uses the saved date in edit mode
	 * or today otherwise; non-empty text is parsed. Calendar.MONTH is zero-based, which is also
	 * what DatePickerDialog expects.
	 */
	protected void setDateValueforUI(View view, Date savedDate) {
		final TextView viewDateSetter = (TextView) view.findViewById(view
				.getId());
		DatePickerDialog.OnDateSetListener _callbackDateDialog = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				viewDateSetter.setText(_dateFormatter.getFormattedDate(year, monthOfYear, dayOfMonth));
			}
		};
		if (viewDateSetter.getText().toString().isEmpty()) {
			if (_mode == OrderCreateEditMode.EDIT) {
				Calendar c = Calendar.getInstance();				
				c.setTime(savedDate);
				_dPickerDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
				_dPickerMonthOfYear = c.get(Calendar.MONTH);
				_dPickerYear = c.get(Calendar.YEAR);
			} else {
				_dPickerYear = Calendar.getInstance().get(Calendar.YEAR);
				_dPickerMonthOfYear = Calendar.getInstance().get(Calendar.MONTH);
				_dPickerDayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
			}
		} else {
			try { 
				Calendar c = Calendar.getInstance(); 
				// Midnight is appended so the date text forms the same date-and-time string that
				// save builds from the date and time fields.
				c.setTime(_dateFormatter.parseToDate(viewDateSetter.getText().toString() + " 00:00:00"));
				_dPickerDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
				_dPickerMonthOfYear = c.get(Calendar.MONTH);
				_dPickerYear = c.get(Calendar.YEAR);
			} catch (Exception e) {
				Log.error("Date parsing error",e);
			}
		}
		DatePickerDialog dlgStartEndDate = new DatePickerDialog(getActivity(),_callbackDateDialog, _dPickerYear, _dPickerMonthOfYear ,_dPickerDayOfMonth);
		dlgStartEndDate.show();
	}

	TimePickerDialog.OnTimeSetListener _callbackTimeDialog;
	
	/**
	 * Time counterpart of setDateValueforUI, opening a 24-hour picker that writes hour and minute
	 * back into the given text view. Non-empty text is parsed after prefixing today's formatted
	 * date so it has the date-and-time form the formatter parses; only hour and minute are then
	 * read.
	 */
	protected void setTimeValueforUI(View view, Date savedDate) {
		final TextView viewTimeSetter = (TextView) view.findViewById(view.getId());
		TimePickerDialog.OnTimeSetListener _callbackTimeDialog = new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				viewTimeSetter.setText(_dateFormatter.getFormattedTime(hourOfDay, minute));
			}
		};
		if (viewTimeSetter.getText().toString().isEmpty()) {
			if (_mode == OrderCreateEditMode.EDIT) {
				Calendar c = Calendar.getInstance();				
				c.setTime(savedDate);
				_tPickerHours = c.get(Calendar.HOUR_OF_DAY);
				_tPickerMinuts = c.get(Calendar.MINUTE);
			} else {
				_tPickerHours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				_tPickerMinuts = Calendar.getInstance().get(Calendar.MINUTE);
			}
		} else {	
			try {
				Date parsedToTime = _dateFormatter.parse(_dateFormatter.getFormattedDate(new Date()) + " " + viewTimeSetter.getText().toString());
				Calendar c = Calendar.getInstance();				
				c.setTime(parsedToTime);
				_tPickerHours = c.get(Calendar.HOUR_OF_DAY);
				_tPickerMinuts = c.get(Calendar.MINUTE);				
			} catch (Exception e) {				
				Log.error("Time parsing error.",e);
			}
		}
		TimePickerDialog dlgStartEndTime = new TimePickerDialog(getActivity(), _callbackTimeDialog, _tPickerHours, _tPickerMinuts,true);
		dlgStartEndTime.show();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.order_create_edit_action_items, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		if (item.getItemId() == R.id.order_create_edit_menu_save) {
			
			try {
				String formatedStartDateString = _txtOrderCreatedDate.getText().toString() + " " + _txtOrderCreatedTime.getText().toString();
				this.getOrder().setCreated(_dateFormatter.parse(formatedStartDateString));
				this.getOrder().setDescription(_editOrderDescription.getText().toString());
				this.getOrder().setExternalId(_editOrderExternalId.getText().toString());
				Type selectedType = (Type) _spinnerOrderStatus.getSelectedItem();
				this.getOrder().setStatusType(selectedType);
				// The create branch sets this flag so that the update call below is skipped; any
				// non-CREATE mode falls through to update.
				boolean isSaved = false;
				if (_mode == OrderCreateEditMode.CREATE) {
					this.getOrder().setCreatedBy(_userId);
					this.getOrder().setCreatedByName(User.Read(_userId).getUsername());
                    IOrderUI _orderModule = Application.getInstance().getModules().get(IOrderUI.class);
					// When the chosen status id equals the configured assigned status, the creator
					// becomes the assignee; otherwise -1 marks the order unassigned, the value
					// setOrderDetails shows as "none".
					if(selectedType.getId()==_orderModule.getOrderStatusAssigned()){
                        this.getOrder().setAssignedTo(_userId);
                    } else {
                        this.getOrder().setAssignedTo(-1);
                    }
					_orderMediator.createOrder(this.getOrder());
					isSaved = true;
				}
				if (!isSaved) {
					_orderMediator.updateOrder(this.getOrder());
				}
				_orderCreateEditListener.onOrderSaved(this.getOrder(), null);
				consumed = true;
			} catch (ObjectAlreadyExistsException e) {
				Log.error("Order object cannot be create. There is an order in the table for this OrderId", e);
				Toast.makeText(getActivity(), getString(R.string.order_msg_objectalreadyexistsexception), Toast.LENGTH_LONG).show();
			} catch (ObjectCouldNotBeUpdatedException e) {
				Log.error("The order in the table cannot be updated.", e);
				Toast.makeText(getActivity(), getString(R.string.order_msg_objectcouldnotbeupdateexception), Toast.LENGTH_LONG).show();
			} catch (ObjectCouldNotBeCreatedException e) {
				Log.error("Exception occurred. Cannot create this order.", e);
				Toast.makeText(getActivity(), getString(R.string.order_msg_objectcouldnotbecreateexception), Toast.LENGTH_LONG).show();
			} catch (ObjectNotFoundException e) {
				Log.error("Order object cannot be updated because it was not found.", e);
				Toast.makeText(getActivity(), getString(R.string.order_msg_objectnotfoundexception), Toast.LENGTH_LONG).show();
			} catch (ParseException e) {
				Log.error("Simple date time format parse exception.", e);
				Toast.makeText(getActivity(), getString(R.string.order_msg_dateparseexception), Toast.LENGTH_LONG).show();
			} catch (SettingsBase.ReadException e) {				
				Log.error("Could not read order status setting.", e);				
				Toast.makeText(getActivity(), getString(R.string.order_msg_objectcouldnotbecreateexception), Toast.LENGTH_LONG).show();
			}
		} else {
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	/**
	 * Lists only the statuses reachable from the current order's status, so it must run after
	 * _order holds the order for the chosen mode.
	 */
	private void loadStatusSpinner() {
		IStatusMediator statusMediator = Application.getInstance().getModules().get(IStatusMediator.class);
		ArrayAdapter<Type> adapter = new StatusAdapter(getActivity(),statusMediator.getPossibleNextStatusTypes(this._order.getStatusType()));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_spinnerOrderStatus.setAdapter(adapter);
	}

	/**
	 * The listener stores the selected category in the current order; a Spinner also reports its
	 * initial selection once laid out, so the order gets a category without user input.
	 */
	private void loadCategorySpinner() {
		ArrayAdapter<OrderCategory> orderCategoryAdapter = new ArrayAdapter<OrderCategory>(
				this.getActivity(), android.R.layout.simple_spinner_item);
		orderCategoryAdapter.addAll(_orderMediator.getOrderCategories());
		orderCategoryAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_spinnerOrderCategory.setAdapter(orderCategoryAdapter);
		_spinnerOrderCategory
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						OrderCategory selectedCategory = (OrderCategory) parent
								.getSelectedItem();
						OrderCreateEditFragment.this.getOrder().setCategory(selectedCategory);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
	}

	/**
	 * Same arrangement as the category spinner, storing the selected Priority in the current
	 * order.
	 */
	private void loadPrioritySpinner() {
		ArrayAdapter<Priority> orderPriorityAdapter = new ArrayAdapter<Priority>(
				this.getActivity(), android.R.layout.simple_spinner_item);
		orderPriorityAdapter.addAll(_orderMediator.getOrderPriorities());
		orderPriorityAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_spinnerOrderPriority.setAdapter(orderPriorityAdapter);
		_spinnerOrderPriority
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						Priority selectedPriority = (Priority) parent.getSelectedItem();
						OrderCreateEditFragment.this.getOrder().setPriority(selectedPriority);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
	}
 

	/**
	 * Keeps the soft keyboard hidden when the form first appears.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	private IOrder getOrder(){
		return _order;
	}
	
	private void setOrder(IOrder order){
		_order = order;
	}	
}
