package dk.albedex.mwl.order;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.albedex.mwl.login.IAdditionalLogin;
import dk.albedex.mwl.login.UserSettings;
import dk.albedex.order.OrderCategories;

import java.util.ArrayList;
import java.util.List;

import se.calvedor.mwl.common.OrderCategory;
import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.interfaces.IStatusHelper;
import se.calvedor.mwl.util.Log;
import se.velrivio.core.Application;

@SuppressLint("ViewConstructor")
/**
 *  Spinner adapter for Status spinner 
 */
public class CustomStatusAdapter extends ArrayAdapter<Type> implements ICustomSpinnerAdapter
{
    protected LayoutInflater	_inflater;

    protected IStatusHelper _statusHelper;
    protected ICustomOrderCollectionHandler _orderCollectionHandler;
    /**
     * This list is kept apart from the adapter's backing list, which clear() and add() change, so
     * every rebuild starts from the full status list.
     */
    protected List<Type> _originalStatusList;

    public CustomStatusAdapter(Context context, List<Type> statusList, ICustomOrderCollectionHandler orderCollectionHandler, IStatusHelper statusHelper)
    {
        this(context, statusList);

        _originalStatusList = new ArrayList<Type>();

        // We make a copy of the original list in order to invalidate all spinner items later on with status list specific info
        _originalStatusList.addAll(statusList);

        _orderCollectionHandler = orderCollectionHandler;
        _statusHelper = statusHelper;
    }

    /**
     * Only the four-argument constructor sets the status helper and the original list. Rendering
     * and invalidateAllSpinnerItems rely on both.
     */
    public CustomStatusAdapter(Context context, List<Type> statusList)
    {
        super(context, 0, statusList);
        _inflater = LayoutInflater.from(context);
    }

    /**
     * Caches a row's container and title so findViewById runs once per inflated view.
     */
    public static class ViewHolder
    {
        View _container;
        TextView _title;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Type status = getItem(position);

        View view;
        ViewHolder viewHolder;

        // Inflates only when no recycled view is given. A recycled view carries its holder in its
        // tag.
        if (convertView == null)
        {
            view = _inflater.inflate(R.layout.mwl_spinner_status_view, null);

            viewHolder = new ViewHolder();
            viewHolder._container = view;
            viewHolder._title = (TextView) view.findViewById(R.id.status_title);

            view.setTag(viewHolder);
        }
        else
        {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        // Put new data on views
        viewHolder._title.setText(status.getName());
        viewHolder._title.setTextColor(_statusHelper.getStatusTextColor(status, getContext()));
        viewHolder._container.setBackgroundColor(_statusHelper.getStatusColor(status, getContext()));

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        Type status = getItem(position);

        LinearLayout view;
        ViewHolder viewHolder;

        if (convertView == null)
        {
            view = (LinearLayout)_inflater.inflate(R.layout.mwl_spinner_status_dropdown_view, null);

            viewHolder = new ViewHolder();
            viewHolder._container   = view;
            viewHolder._title       = (TextView) view.findViewById(R.id.status_dropdown_title);

            view.setTag(viewHolder);
        }
        else
        {
            view = (LinearLayout)convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        // Put data on views
        if(status.getId() == OrderStatuses.ACCEPTED.getId())
    	{
    		viewHolder._title.setVisibility(View.GONE);
    		viewHolder._container.setVisibility(View.GONE);
    	}
    	else
    	{
    		// Visibility is reset explicitly because a recycled row may have been hidden for
    		// Accepted.
    		viewHolder._title.setVisibility(View.VISIBLE);
    		viewHolder._container.setVisibility(View.VISIBLE);
    		viewHolder._title.setText(status.getName());
            viewHolder._title.setTextColor(_statusHelper.getStatusTextColor(status, getContext()));
            viewHolder._container.setBackgroundColor(_statusHelper.getStatusColor(status, getContext()));
    	}

        return view;
    }

    @Override
    public boolean isEnabled(int position)
    {
        Type status = getItem(position);
        // Items with a negative id cannot be selected.
        if(status.getId() < 0)
        {
            return false;
        }

        return super.isEnabled(position);
    }

    /**
     * Creates a default handler when none is set, so callers never get null here.
     */
    protected ICustomOrderCollectionHandler getOrderCollectionHandler()
    {
        if(_orderCollectionHandler == null)
        {
            _orderCollectionHandler = new CustomOrderCollectionHandler();
        }

        return _orderCollectionHandler;
    }

    @Override
    public void setOrderCollectionHandler(ICustomOrderCollectionHandler _orderCollectionHandler) {
        this._orderCollectionHandler = _orderCollectionHandler;
        // Rebuilding at once keeps the items in step with the new collection.
        invalidateAllSpinnerItems();
    }

    @Override
    public void invalidateAllSpinnerItems()
    {
        // With no orders, the current items stay as they are.
        if(getOrderCollectionHandler() == null || getOrderCollectionHandler().getOrderCollection() == null || getOrderCollectionHandler().getOrderCollection().size() == 0)
        {
            return;
        }

        // The category of the first order is the reference for detecting mixed categories
        boolean hasMixedCategories = false;
        OrderCategory orderCategory = ((CustomOrderItem)getOrderCollectionHandler().getOrderCollection().get(0)).getCategory();
        int numberOfOrders = getOrderCollectionHandler().getOrderCollection().size();

        CustomOrderItem order;

        // Starts from every status and narrows down to those reachable from each order's status.
        List<OrderStatuses> availableOrderStatuses = new ArrayList<OrderStatuses>();
        availableOrderStatuses.addAll(OrderStatuses.AllOrderStatus);

        for (int i = 0; i < getOrderCollectionHandler().getOrderCollection().size(); i++)
        {
            order = (CustomOrderItem)getOrderCollectionHandler().getOrderCollection().get(i);

            // The collection is mixed when an order's category differs from the first order's category
            if(order.getCategory().getId() != orderCategory.getId())
            {
                hasMixedCategories = true;
            }

            // Get the status for the current order
            OrderStatuses currentOrderStatus = OrderStatuses.OrderStatusMapWithIdKey.get(order.getStatusType().getId());

            if(currentOrderStatus == null)
            {
                String error = "An unsupported order status was found. StatusId = " +
                        (order != null && order.getStatusType() != null ? order.getStatusType().getId() : 0);
                Log.error(error);
                android.util.Log.e("CustomStatusAdapter", error);
                // An unknown status stops the rebuild before clear(), so the previous items
                // remain.
                return;
            }
            else
            {
                // A final status leaves no further statuses available
                if(currentOrderStatus.isFinal)
                {
                    availableOrderStatuses.clear();
                }

                // This is a standard way to always retain only those statuses that can be shown for all orders
                availableOrderStatuses.retainAll(OrderStatuses.NextOrderStatusMapWithOrderStatusKey.get(currentOrderStatus));

                // With a single order whose own status is no longer available, keep that status shown
                // unless the status list has a default item
                if(numberOfOrders <= 1 && !availableOrderStatuses.contains(currentOrderStatus))
                {
                    boolean hasDefaultStatusItem = false;

                    for(Type s : _originalStatusList)
                    {
                        if(s.getId() == OrderStatuses.DEFAULT_UPPER_ITEM.getId())
                        {
                            hasDefaultStatusItem = true;
                        }
                    }

                    if(!hasDefaultStatusItem)
                    {
                        availableOrderStatuses.add(currentOrderStatus);
                    }
                }

                // For the first order, drop the EPOD and PPOD variants of completed
                if(i == 0)
                {
                    // Removes them before the swap below, so EPOD and PPOD return only when the
                    // swap conditions hold. A later order's retainAll can drop them again.
                    availableOrderStatuses.remove(OrderStatuses.COMPLETED_EPOD);
                    availableOrderStatuses.remove(OrderStatuses.COMPLETED_PPOD);
                }

                // Swap "Completed" for "Completed_EPOD" and "Completed_PPOD" when the user settings show both PPOD and EPOD
                // Moreover, this is only done when order is of DELIVERY category
                IAdditionalLogin loginModule = Application.getInstance().getModules().get(IAdditionalLogin.class);
                // The login module must be registered. Settings are read again for each order.
                UserSettings userSettings = loginModule.getUserSettings();

                if(!currentOrderStatus.isFinal && availableOrderStatuses.contains(OrderStatuses.COMPLETED) && userSettings.getReceivedUserSettings().isShowPpod() && userSettings.getReceivedUserSettings().isShowEpod() && order.getCategory() != null && order.getCategory().getId() == OrderCategories.DELIVERY.id)
                {
                    availableOrderStatuses.remove(OrderStatuses.COMPLETED);
                    availableOrderStatuses.add(OrderStatuses.COMPLETED_EPOD);
                    availableOrderStatuses.add(OrderStatuses.COMPLETED_PPOD);
                }
            }
        }

        // Empties the adapter's list. The items are re-added from the original copy in its
        // original order.
        clear();

        // While looping through all order statuses for the orders in the collection we got a list of available statuses allowed to show for all orders
        // Check if those to be in the collection are found in the original status type list
        OrderStatuses currentOrderStatus;

        // DEFAULT_UPPER_ITEM passes the availability check for any collection. Statuses without an
        // OrderStatuses mapping are never added.
        for(Type status : _originalStatusList)
        {
            // Map the status type id to one of the hard coded ORDER STATUS vales
            currentOrderStatus = OrderStatuses.OrderStatusMapWithIdKey.get(status.getId());

            // Check if this status value was approved to be in the list
            if(currentOrderStatus != null && (currentOrderStatus == OrderStatuses.DEFAULT_UPPER_ITEM || availableOrderStatuses.contains(currentOrderStatus)))
            {
                // Make sure to not add any finished statuses if order collection contains mixed items (eg. COLLECTED + DELIVERY)
                if(!hasMixedCategories || !currentOrderStatus.isFinal)
                {
                    add(status);
                }
            }
        }
    }
}
