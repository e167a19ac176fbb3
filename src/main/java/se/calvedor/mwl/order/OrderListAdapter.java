/*
 * Shows a list of selectable orders that can be searched and checked, and reports each check
 * change to a listener. Search text goes through an OrderFilter, which matches it against the full
 * list on a worker thread and then swaps the visible list. Checked orders are kept in a map keyed
 * by order id, separate from both lists. Because of this, a check outlives filtering, updateList
 * and row recycling. Each row keeps an OrderHolder in its view tag, and each row checkbox keeps
 * its change listener in the checkbox tag. populate points that listener at the row's current
 * order before setting the checkbox.
 */
package se.calvedor.mwl.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.predicate.PredicateFilter;
import se.calvedor.mwl.predicate.StringSearchPredicate;
import se.velrivio.core.util.Predicate;

public class OrderListAdapter extends BaseAdapter implements Filterable {

    /**
     * Created on the first getFilter call and reused after that, so every search runs through the
     * same Filter instance.
     */
    private Filter _filter;
    /**
     * Checked orders keyed by order id, kept apart from the shown rows. Example: check order "A",
     * then search for text that "A" lacks, and "A" stays here and is still returned by
     * getCheckedItems.
     */
    private HashMap<String, SelectableOrder> _selectedOrders = new HashMap<>();
    private OrderSelectedListener _listener;
    /**
     * Full unfiltered list: every filter pass starts from it, and updateList replaces it.
     */
    protected List<SelectableOrder> _originalItems;
    /**
     * Lower-cased text of the last filter request, or null before any request. updateList reads it
     * to decide whether new data must be filtered again.
     */
    private String _currentSearchString = null;

    private final Context _context;
    /**
     * Rows the view shows: the same list object as _originalItems when no search is active,
     * otherwise the latest filter result.
     */
    protected List<SelectableOrder> _items;
    private int _layoutResourceId;
    private LayoutInflater _layoutInflater;
    
    /**
     * Called after every checkbox change with the number of orders that are checked once the
     * change is applied.
     */
    public interface OrderSelectedListener {
    	void onOrderSelected(IOrder order, int selectedOrders);
    	void onOrderDeselected(IOrder order, int selectedOrders);
    }

	/**
	 * Both lists start as the passed list itself, so nothing is hidden until a filter runs.
	 * getView inflates the layout id given here.
	 */
	public OrderListAdapter(Context context, int layoutResourceId,
			OrderSelectedListener listener, List<SelectableOrder> orders) {
		_layoutResourceId = layoutResourceId;
		_originalItems = orders;
		_items = orders;
		_layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_context = context;
		_listener = listener;
	}
	
	protected int getResourceId() {
		return R.layout.orderlist_list_item;
	}
	
	protected Context getContext() {
		return _context;
	}

	/**
	 * A new row is inflated only when no recycled view is passed in. Its holder is stored in the
	 * view tag, so a recycled row only has to rebind that holder to the order at this position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        SelectableOrder order = getItem(position);
        
        if (order != null) {
            if (convertView == null) {
                convertView = _layoutInflater.inflate(_layoutResourceId,
                        null);
                createOrderHolder().createView(convertView);             
                convertView.setTag(createOrderHolder().createView(convertView));
            }
            IOrderHolder holder =
                    (IOrderHolder) convertView.getTag();
            holder.populate(order);
        }
        return convertView;
	}

	@Override
	public Filter getFilter() {
		if (_filter == null) {
			_filter = new OrderFilter();
		}
		return _filter;
	}
	
	protected Predicate<SelectableOrder> createFilterPredicate(
			String searchString) {
		return new StringSearchPredicate<>(
				searchString);
	}
	
	private int getNumberOfSelectedOrders() {
		return _selectedOrders.size();
	}
	
	/**
	 * Returns a new list that callers may change freely. Its order follows the HashMap, not the
	 * display order.
	 */
	public List<SelectableOrder> getCheckedItems() {
		List<SelectableOrder> orders = new ArrayList<>();
		for (SelectableOrder order : _selectedOrders.values()) {
			orders.add(order);
		}
		return orders;
	}
	
    protected IOrderHolder createOrderHolder() {
        return new OrderHolder();
    }
	
    /**
     * Matches by id, so a reloaded order object with the same id still shows as checked.
     */
    public boolean isChecked(SelectableOrder order) {
    	return _selectedOrders.get(order.getId()) != null;
    }
	
    /**
     * One instance per row checkbox, kept in the checkbox tag. populate retargets it at whichever
     * order the row currently shows.
     */
    protected class OnOrderCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    	private SelectableOrder _order;
    	
    	public void setOrder(SelectableOrder order) {
    		_order = order;
    	}
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			CheckBox checkbox = (CheckBox) buttonView;
			// Updates _selectedOrders before calling the listener, so the count passed on already
			// includes this change. Example: with two orders checked, checking a third calls
			// onOrderSelected(order, 3).
			if (checkbox.isChecked()) {
                _selectedOrders.put(_order.getId(), _order);
                _listener.onOrderSelected(_order.getOrder(), getNumberOfSelectedOrders());
            } else {
                _selectedOrders.remove(_order.getId());
                _listener.onOrderDeselected(_order.getOrder(), getNumberOfSelectedOrders());
            }
		}
    	
    }
    
    /**
     * Caches a row's views so findViewById runs once per inflated row. Any view the layout lacks
     * stays null and is skipped by populate.
     */
    public class OrderHolder implements IOrderHolder {
        public TextView _orderIdTextView = null;
        public CheckBox _orderCheckBox = null;
        public TextView _orderDateTextView = null;
        public TextView _orderPriorityTextView = null;
        public TextView _orderStatusTextView = null;
        public TextView _orderDescriptionTextView = null;
        public TextView _orderCompanyNameView = null;

        @Override
        public IOrderHolder createView(View convertView) {
            TextView txtId = (TextView) convertView
                    .findViewById(R.id.orderlist_list_item_txt_order_id);
            if (null != txtId) {
                _orderIdTextView = txtId;
            }
                  
            txtId = (TextView) convertView
                    .findViewById(R.id.orderlist_list_item_txt_order_company_name);
            if (null != txtId) {
                _orderCompanyNameView = txtId;
            }

            CheckBox chkOrder = (CheckBox) convertView
                    .findViewById(R.id.orderlist_list_item_chk_order_select);
            if (null != chkOrder) {
                _orderCheckBox = chkOrder;

                // The listener is attached once here and found again later through the checkbox
                // tag, so rebinding a recycled row needs no new listener.
                OnOrderCheckedChangeListener listener = new OnOrderCheckedChangeListener();
                _orderCheckBox.setOnCheckedChangeListener(listener);
                _orderCheckBox.setTag(listener);
            }
            txtId = (TextView) convertView
                    .findViewById(R.id.orderlist_list_item_txt_date);
            if (null != txtId) {
                _orderDateTextView = txtId;
            }

            txtId = (TextView) convertView
                    .findViewById(R.id.orderlist_list_item_txt_prio);
            if (null != txtId) {
                _orderPriorityTextView = txtId;
            }

            txtId = (TextView) convertView
                    .findViewById(R.id.orderlist_list_item_txt_order_status);
            if (null != txtId) {
                _orderStatusTextView = txtId;
            }

            txtId = (TextView) convertView
                    .findViewById(R.id.orderlist_list_item_txt_order_description);
            if (null != txtId) {
                _orderDescriptionTextView = txtId;
            }

            return this;
        }

        @Override
        public IOrderHolder populate(SelectableOrder order) {
        	if (_orderCheckBox != null) { 
        		// The order is set on the listener before setChecked, because setChecked calls the
        		// listener when the state changes. Set afterwards, that callback would act on the
        		// row's previous order.
        		OnOrderCheckedChangeListener listener = (OnOrderCheckedChangeListener) _orderCheckBox.getTag();
        		listener.setOrder(order);
        		_orderCheckBox.setChecked(isChecked(order));
        	}
            if (_orderIdTextView != null) {
                _orderIdTextView.setText(order.getTitle());
            }
            if (_orderDateTextView != null) {
                _orderDateTextView.setText(order.getDate() != null ? order.getDate() : "");
            }
            if (_orderPriorityTextView != null) {
                _orderPriorityTextView.setText(order.getPriorityDescription() != null ? order
                        .getPriorityDescription() : "");
            }
            if (_orderStatusTextView != null) {
            	_orderStatusTextView.setBackgroundColor(order.getStatusColor());
            	// The status text is reset when null so a recycled row never shows the previous
            	// order's status. Date, priority and description are reset the same way.
            	if (order.getStatusText() != null) {
            		_orderStatusTextView.setText(order.getStatusText());
            	} else {
            		_orderStatusTextView.setText("");
            	}
            }
            if (_orderDescriptionTextView != null) {
                _orderDescriptionTextView.setText(order.getDescription() != null ? order
                        .getDescription() : "");
            }

            return this;
        }
    }
    
    private class OrderFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults oReturn = new FilterResults();
            // performFiltering runs on a worker thread and publishResults on the main thread. The
            // predicate always receives lower-case text.
            _currentSearchString = constraint.toString().toLowerCase();

            // An empty search yields a copy of every order, so after it _items no longer shares
            // its list object with _originalItems.
            if (_currentSearchString == null
                    || _currentSearchString.length() == 0) {
                ArrayList<SelectableOrder> list = new ArrayList<>(
                        _originalItems);
                oReturn.values = list;
                oReturn.count = list.size();
            } else {
                List<SelectableOrder> list = PredicateFilter.match(_originalItems,
                        createFilterPredicate(_currentSearchString));
                oReturn.values = list;
                oReturn.count = list.size();
            }
            return oReturn;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                FilterResults results) {
        	// Replacing the list and notifying redraws the rows. Selection state is untouched
        	// because it lives in _selectedOrders.
        	_items = (List<SelectableOrder>) results.values;
            notifyDataSetChanged();
        }
    }

	@Override
	public int getCount() {
		return _items != null ? _items.size() : 0;
	}

	@Override
	public SelectableOrder getItem(int position) {		
		return _items.get(position);	
	}

	@Override
	public long getItemId(int position) {
		// Derived from the hash of the order id, so an order keeps its row id across filtering and
		// reloads, as hasStableIds declares.
		return _items.get(position).getId().hashCode();
	}
	
	@Override
	public boolean hasStableIds () {
		return true;
	}

	/**
	 * With a search active, the new list is filtered again asynchronously and appears when the
	 * filter publishes. Without one, it is shown at once.
	 */
	public void updateList(List<SelectableOrder> orders) {
		_originalItems = orders;
		if (_currentSearchString != null && _currentSearchString.length() > 0) {
			getFilter().filter(_currentSearchString);
		} else {
			_items = orders;
			notifyDataSetChanged();
		}

	}
	
	/**
	 * The listener is not called here directly. After the redraw, rows whose checkbox switches off
	 * report a deselection through their checkbox listener, with a count of zero.
	 */
	public void clearSelected() {
		_selectedOrders.clear();
		notifyDataSetChanged();
	}
	
	public interface IOrderHolder {
		public IOrderHolder createView(View view);
		public IOrderHolder populate(SelectableOrder order);
	}
	
}
