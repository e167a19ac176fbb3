/*
 * Shows a single order, passed in as a parcelable argument, and keeps the view in step with the
 * order mediator. The user can change the order's status, edit it, delete it, or show it on a map.
 * onAttach captures the host activity as the details listener, and onCreate restores the order.
 * onCreateView binds the views and hides the map button when no map module is registered.
 * onActivityCreated wires the map button, registers a mediator listener and fills the views, and
 * onDestroyView removes that listener. A status picked in the spinner is written back through the
 * mediator, whose update callback then replaces _order and redraws the views.
 */
package se.calvedor.mwl.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.exceptions.ActivityNotFoundException;
import se.calvedor.mwl.exceptions.MapItemsException;
import se.calvedor.mwl.exceptions.MwlListenerException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeDeletedException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeUpdatedException;
import se.calvedor.mwl.exceptions.ObjectNotFoundException;
import se.calvedor.mwl.interfaces.IMap;
import se.calvedor.mwl.interfaces.IMapItem;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IOrderMediator;
import se.calvedor.mwl.interfaces.IOrderUI;
import se.calvedor.mwl.interfaces.IStatusMediator;
import se.calvedor.mwl.util.DateFormatter;
import se.calvedor.mwl.util.EventArgs;
import se.calvedor.mwl.util.Log;
import se.calvedor.mwl.util.MapItemFactory;
import se.calvedor.mwl.widget.StatusAdapter;
import se.velrivio.core.Application;
import se.velrivio.directoryservices.entity.User;

/**
 * This fragment shows details about an order.
 *
 */
public class OrderDetailsFragment extends Fragment implements
        AdapterView.OnItemSelectedListener {
    /**
     * Key under which newInstance stores the order and onCreate reads it back.
     */
    public static final String ARG_ORDER = "order";

    private TextView _txtOrderExternalId;
    private TextView _txtOrderAssignTo;
    private TextView _txtOrderPriority;
    private TextView _txtOrderCategory;
    private TextView _txtOrderDescription;
    private TextView _txtOrderCreatedDate;
    private TextView _txtOrderCreatedBy;
    private RelativeLayout _btnShowMap;

    /**
     * Filled by loadStatusSpinner with only the statuses the mediator allows after the current
     * one; protected so subclasses can reach it.
     */
    protected Spinner _spinnerOrderStatus;

    private IOrderMediator _orderMediator;
    /**
     * The order on screen; replaced whole by onOrderUpdated, and mutated in place by
     * onItemSelected before it is sent to the mediator.
     */
    protected IOrder _order;

    private DateFormatter _dateFormatter;
    /**
     * Kept in a field so onDestroyView removes the same instance that onActivityCreated
     * registered.
     */
    private IOrderMediator.OrderListener _orderListener;
    /**
     * Stays null when the host activity does not implement the interface, because onAttach only
     * logs the failed cast.
     */
    private IOrderUI.OrderDetailsListener _orderDetailsListener;
    /**
     * Map module from the application modules; null means no module is registered for IMap, which
     * both onCreateView and setBtnShowOrderOnMapOnClickListener check.
     */
    private IMap _map;

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @param order that should be shown in the details.
     * @return A new instance of OrderDetailsFragment.
     */
    public static OrderDetailsFragment newInstance(IOrder order) {
        OrderDetailsFragment fragment = new OrderDetailsFragment();
        Bundle args = new Bundle();
        // The argument bundle is kept across fragment recreation, so onCreate can restore the
        // order without going back to the caller.
        args.putParcelable(ARG_ORDER, order);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_details_fragment, container, false);

        _txtOrderExternalId = (TextView) view.findViewById(R.id.order_details_txt_order_external_id);
        _spinnerOrderStatus = (Spinner) view.findViewById(R.id.order_details_spinner_order_status);
        _txtOrderAssignTo = (TextView) view.findViewById(R.id.order_details_txt_order_assigned_to);
        _txtOrderPriority = (TextView) view.findViewById(R.id.order_details_txt_priority);
        _txtOrderCategory = (TextView) view.findViewById(R.id.order_details_txt_order_category);
        _txtOrderDescription = (TextView) view.findViewById(R.id.order_details_txt_order_description);
        _txtOrderCreatedDate = (TextView) view.findViewById(R.id.order_details_txt_order_created_date);
        _txtOrderCreatedBy = (TextView) view.findViewById(R.id.order_details_txt_order_created_by);

        _btnShowMap = (RelativeLayout) view.findViewById(R.id.order_details_btn_show_on_map);
        // Layouts without this view make findViewById return null, and then all map handling for
        // the built-in button is skipped.
        if (_btnShowMap != null) {
            //If the RelativeLayout was found, and the module has not been activated, remove button to display on map.
            _map = (IMap) Application.getInstance().getModules().get(IMap.class);
            if (_map == null)
            {
                _btnShowMap.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener throws ClassCastException here, which
            // the broad catch logs.
            _orderDetailsListener = (IOrderUI.OrderDetailsListener) activity;
        } catch (Exception e) {
            Log.error("The activity " + activity.toString() + " must implement OrderDetailsListener.", e);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the edit and delete items never
        // appear.
        setHasOptionsMenu(true);
        // When the argument is missing, _order stays null.
        if (getArguments() != null && getArguments().containsKey(ARG_ORDER)) {
            _order = getArguments().getParcelable(ARG_ORDER);
        } else {
            Log.error("The fragment argument ORDER_ID is not specified.");
        }

        _dateFormatter = new DateFormatter();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The mediator must be set before the listener is registered below and before
        // onItemSelected or onDestroyView use it.
        _orderMediator = (IOrderMediator) Application.getInstance().getModules().get(IOrderMediator.class);
        // Runs after onCreateView, so _btnShowMap is already bound, or null, in which case nothing
        // is wired.
        setBtnShowOrderOnMapOnClickListener(_btnShowMap);

        _orderListener = new IOrderMediator.OrderListener() {
            @Override
            public void onOrderAdded(final IOrder order) {
            }

            @Override
            public void onOrderUpdated(IOrder order) {
                // The mediator reports changes to every order, so only callbacks whose id equals
                // the shown order's id are acted on.
                if (getOrder().getId().equals(order.getId())) {
                    _order = order;

                    // View updates must run on the UI thread, and this code does not fix which
                    // thread the callback arrives on.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setOrderDetails(getOrder());
                        }
                    });
                }
            }

            @Override
            public void onOrderRemoved(final IOrder order) {
                if (getOrder().getId().equals(order.getId())) {
                    Toast.makeText(getActivity(), getString(R.string.order_removed), Toast.LENGTH_SHORT).show();
                    // The host activity decides what happens once the shown order is gone.
                    _orderDetailsListener.onOrderDelete(new EventArgs());
                }
            }
        };

        try {
            // The listener is registered before the first fill; if registration throws,
            // setOrderDetails is skipped and the views stay empty.
            _orderMediator.addOrderListener(_orderListener);
            setOrderDetails(getOrder());
        } catch (MwlListenerException e) {
            Log.error("Trying to add an empty listener to the OrderMediator listener array. ", e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // true for the two items handled here; any other item is passed to the superclass.
        boolean handled = true;
        if (item.getItemId() == R.id.order_details_menu_edit) {
            EventArgs args = new EventArgs();
            _orderDetailsListener.onOrderEdit(getOrder(), args);
        }
        else if (item.getItemId() == R.id.order_details_menu_delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // setCancelable(false) means back or an outside tap cannot dismiss the dialog, so the
            // user must answer yes or no.
            builder.setMessage(getString(R.string.order_delete_confirmation))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            try {
                                // Looks the mediator up again rather than using _orderMediator; in
                                // this class the host is told of a removal only through
                                // onOrderRemoved.
                                Application.getInstance().getModules().get(IOrderMediator.class).deleteOrder(getOrder().getId());
                            } catch (ObjectNotFoundException e) {
                                // A missing order is only logged, with no message shown to the
                                // user.
                                Log.error("Order already deleted", e);
                            } catch (ObjectCouldNotBeDeletedException e) {
                                Log.error("Order could not be deleted", e);
                                Toast.makeText(getActivity(), getString(R.string.order_msg_objectcouldnotbedeletedexception), Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Stops mediator callbacks from touching views that are being torn down.
            _orderMediator.removeOrderListener(_orderListener);
        } catch (MwlListenerException e) {
            Log.error("Error removing OrderListener.", e);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.order_details_action_items, menu);
    }

    protected void loadStatusSpinner() {
        // With no order, the spinner's adapter is left as it was.
        if (getOrder() != null) {

            IStatusMediator statusMediator = (IStatusMediator) Application.getInstance().getModules().get(IStatusMediator.class);

            // The choices depend on the current status, so every redraw rebuilds the list from the
            // order's latest status.
            ArrayAdapter<Type> adapter = new StatusAdapter(getActivity(), statusMediator.getPossibleNextStatusTypes(getOrder().getStatusType()));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            _spinnerOrderStatus.setAdapter(adapter);
        }
    }

    /**
     * This method allows you to set the data shown for an order
     * @param order A {@link se.calvedor.mwl.interfaces.IOrder} object.
     */
    protected void setOrderDetails(final IOrder order) {
        _txtOrderExternalId.setText(order.getExternalId());

        // -1 marks an unassigned order (onItemSelected checks for it as well); for example id 42
        // with no User found shows "42", and -1 shows the "none" string unless User.Read(-1)
        // returns a user.
        int credentialId = order.getAssignedTo();
        String credId = (credentialId != -1) ? String.valueOf(credentialId) : getActivity().getString(R.string.none);
        String assignedTo = (User.Read(credentialId) != null) ? User.Read(credentialId).getUsername() : credId;

        _txtOrderAssignTo.setText(assignedTo);
        // The adapter is built first, then the current status is selected, and only then is the
        // listener attached. onItemSelected ignores a selection equal to the order's status, so
        // redrawing does not trigger another update.
        loadStatusSpinner();
        // Selection matches against the fragment's stored order, not the order parameter.
        selectSpinnerItem(_spinnerOrderStatus, getOrder());
        _spinnerOrderStatus.setOnItemSelectedListener(this);
        _txtOrderDescription.setText(order.getDescription());
        // A null created date shows as empty text.
        _txtOrderCreatedDate.setText((order.getCreated() != null) ? _dateFormatter.getFormattedDate(order.getCreated()) : "");
        _txtOrderCreatedBy.setText(order.getCreatedByName());
        // With no priority, the text view keeps whatever it showed before.
        if (order.getPriority() != null)
            _txtOrderPriority.setText(order.getPriority().getDescription());
        try {
            // A NumberFormatException raised while reading the category is logged, and the
            // category text keeps its previous value.
            _txtOrderCategory.setText(order.getCategory() == null ? "" : order.getCategory().getName());
        } catch (NumberFormatException e) {
            Log.error("Could not acces category from " + order);
        }
    }

    /**
     * Selects the first item whose id equals the order's status id by ==; for items with ids 5, 7
     * and 9 and status id 7, position 1 is selected. With no match the selection is unchanged; any
     * exception selects the current position and stops.
     */
    private static void selectSpinnerItem(final Spinner spinner, final IOrder order) {
        for (int i = 0; i < spinner.getCount(); i++) {
            Type type = (Type)spinner.getItemAtPosition(i);
            try {
                if (type.getId() == order.getStatusType().getId()) {
                    spinner.setSelection(i);
                    break;
                }

            } catch (Exception e) {
                spinner.setSelection(i);
                Log.error("Downloaded order status spinner load Exception.", e);
                break;
            }
        }
    }

    /**
     * Attach a click listener to the "Show on map" button. Call this method in order to decorate your own "Show on map"
     * button.
     *
     * @param btnShowOnMap to be used as the button for showing the order on a map.
     */
    protected void setBtnShowOrderOnMapOnClickListener(final View btnShowOnMap) {
        // A null view gets no listener.
        if (btnShowOnMap != null) {
            //Get a handle to the MapModule.
            _map = (IMap) Application.getInstance().getModules().get(IMap.class);

            // When there is no module, the button is not hidden here; it shows a warning toast
            // instead, so a subclass's own button stays visible.
            if (_map == null) {
                Log.warning("MapModule has not been initialized. Check licensing if the module is activated.");
                btnShowOnMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Toast.makeText(getActivity(), getString(R.string.order_module_no_map_warning), Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                btnShowOnMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The list holds just this one order.
                        List<IMapItem> orders = new ArrayList<IMapItem>();
                        int color = getResources().getColor(R.color.mwl_pmc_red);
                        IMapItem.OnMapItemClickedListener listener = new IMapItem.OnMapItemClickedListener() {

                            @Override
                            public void onMapItemClicked(Context context, IMapItem mapItem) {

                                AlertDialog.Builder d = new AlertDialog.Builder(context);

                                // Tapping the marker opens a dialog that has only the item's label
                                // as its title and no buttons.
                                d.setTitle(mapItem.getLabel());
                                d.show();

                            }
                        };
                        orders.add(MapItemFactory.createOrderMapItem(getOrder(), color, "", listener, getActivity()));
                        try {
                            _map.clear();
                            _map.showMap(
                                    getActivity(),
                                    orders,
                                    true);
                        } catch (ActivityNotFoundException e) {
                            Log.error("Error showing the MapItem on the map view.", e);
                            // The toasts use the application context from Application rather than
                            // the activity.
                            Toast.makeText(Application.getInstance().getContext(),
                                    getString(R.string.order_msg_activitynotfoundexception_mapapi),
                                    Toast.LENGTH_LONG).show();
                        } catch (MapItemsException e) {
                            Log.error("Error in mapitems collection.", e);
                            Toast.makeText(Application.getInstance().getContext(),
                                    getString(R.string.order_msg_mapitemsexception_mapapi),
                                    Toast.LENGTH_LONG).show();
                        } catch (MwlListenerException e) {
                            Log.error("Error occurred in MapitemChangeListener.", e);
                            Toast.makeText(Application.getInstance().getContext(),
                                    getString(R.string.order_msg_mwllistenerexception_mapapi),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns null when the fragment was created without the order argument.
     */
    private IOrder getOrder() {
        return _order;
    }

    @Override
    public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l) {
        // Acts only on this fragment's status spinner, even if this listener is attached to other
        // views.
        if (adapterView == _spinnerOrderStatus) {
            Type newStatusType = (Type) _spinnerOrderStatus.getSelectedItem();
            Type oldStatusType = getOrder().getStatusType();
            // Re-selecting the current status, including the selection made while redrawing, sends
            // nothing to the mediator.
            if (!newStatusType.equals(oldStatusType)) {
                try {
                    getOrder().setStatusType(newStatusType);
                    // Setting a status on an unassigned order also assigns it to the credential id
                    // of the current user.
                    if (getOrder().getAssignedTo() == -1) {
                        int userId = Application.getInstance().getCommunication().getCredentialId();
                        getOrder().setAssignedTo(userId);
                    }
                    // The order was changed in place above, so after success it already holds the
                    // new status and assignee.
                    _orderMediator.updateOrder(getOrder());
                } catch (ObjectCouldNotBeUpdatedException e) {
                    Toast.makeText(getActivity(), R.string.order_msg_could_not_set_status, Toast.LENGTH_SHORT).show();
                    // The in-memory status goes back to the old value first, because setStatus
                    // matches against the order's status, not its argument.
                    getOrder().setStatusType(oldStatusType);
                    setStatus(oldStatusType);
                    Log.error(getString(R.string.order_msg_could_not_set_status), e);
                } catch (ObjectNotFoundException e) {
                    // Here the order keeps the new status and the spinner keeps the new selection.
                    Log.error("Order object cannot be updated because it was not found.", e);
                    Toast.makeText(getActivity(), getString(R.string.order_msg_objectnotfoundexception), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void setStatus(final Type statusType) {
        // Scans every item without stopping, so when several match, the last match stays selected.
        for (int i=0; i<_spinnerOrderStatus.getCount(); i++) {
            Type type = (Type)_spinnerOrderStatus.getItemAtPosition(i);
            if (type.equals(getOrder().getStatusType()))
                _spinnerOrderStatus.setSelection(i);
        }
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }
}
