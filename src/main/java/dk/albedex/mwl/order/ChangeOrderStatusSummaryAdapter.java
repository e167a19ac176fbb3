/*
 * Binds a list of CustomOrderItem to rows that show the consignment id, shipper and consignee,
 * package count, row number, category label and a deviation spinner. getView inflates a row once,
 * keeps its views in a ViewHolder stored as the row's tag, and refills them for each position it
 * is asked to show. Each row's spinner has its own DeviationAdapter over the shared deviation
 * list, plus a SpinnerListener that is told which list position the row currently shows, so a
 * selection is written back into that order. Choosing WITHOUT_SIGNATURE applies it to every order,
 * refreshes the list and posts message 1 to the hosting ChangeOrderStatusActivity's handler; any
 * other choice posts message 2.
 */
package dk.albedex.mwl.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import dk.albedex.order.DeviationCode;
import dk.albedex.order.OrderCategories;

import java.util.List;

/**
 * ListAdapter for the order status list.
 */
public class ChangeOrderStatusSummaryAdapter extends BaseAdapter {
	
	/*
	 * All the dynamic views for one order in the order status list
	 */
    private static class ViewHolder {
    	TextView consignmentId;
    	TextView shipper;
    	TextView consignee;
    	TextView packages;
    	TextView number;
    	TextView orderCategory;
    	Spinner deviation;

        /**
         * The spinner adapter and listener are kept with the recycled row, so a reused row keeps
         * its spinner wiring and getView only has to update the selection and the listener's
         * position.
         */
        DeviationAdapter deviationAdapter;
        SpinnerListener spinnerListener;
    }
    
    public static final int WITHOUT_SIGNATURE = 1;

    private Context _context;
    private LayoutInflater _inflater;
    /**
     * Held by reference, so deviations set by the spinner listener land on the same order objects
     * the caller passed in.
     */
    private List<CustomOrderItem> _items;
    /**
     * Shared by the DeviationAdapter of every row.
     */
    private List<DeviationCode> _deviations;


    public ChangeOrderStatusSummaryAdapter(
            Context context, List<CustomOrderItem> items, List<DeviationCode> deviations)
    {
        super();

        _context = context;
        _items = items;
        _deviations = deviations;

        _inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public CustomOrderItem getItem(int position) {
        return _items.get(position);
    }

    /**
     * Combined with hasStableIds() returning true, the ListView treats rows whose orders have
     * equal id hashes as the same row across data changes.
     */
    @Override
    public long getItemId(int position) {
        // StringId Hash
        return getItem(position).getId().hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Returning false makes the ListView ask isEnabled per row; that is not overridden here, so
     * BaseAdapter's default applies.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        /*
         * Reuse old row
         */
        if (convertView == null) {
        	// Inflated with a null root; the ListView attaches the returned row itself.
        	convertView = _inflater.inflate(R.layout.change_status_summary_row, null);
        	
            holder = new ViewHolder();
            holder.consignmentId = (TextView)convertView.findViewById(R.id.summary_row_consignment_id);
            holder.number = (TextView)convertView.findViewById(R.id.summary_row_number);
            holder.consignee = (TextView)convertView.findViewById(R.id.summary_row_consignee);
            holder.packages = (TextView)convertView.findViewById(R.id.summary_row_packages);
            holder.shipper = (TextView)convertView.findViewById(R.id.summary_row_shipper);
            holder.deviation = (Spinner)convertView.findViewById(R.id.summary_row_deviation);
            holder.orderCategory = (TextView) convertView.findViewById(R.id.summary_row_category);

            holder.deviationAdapter = new DeviationAdapter(_context, android.R.layout.simple_spinner_item, _deviations);
            holder.deviation.setAdapter(holder.deviationAdapter);

            /*
             * Create Listener for spinner so that we know which item was
             * changed
             */
            holder.spinnerListener = new SpinnerListener();
            holder.deviation.setOnItemSelectedListener(holder.spinnerListener);

            // The tag lets the else branch recover the holder when the ListView hands this row
            // back as convertView.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        /*
         * Fill the fields
         */
        CustomOrderItem item = getItem(position);

        /*
         * Consignment number 
         */
        holder.consignmentId.setText(item.getExternalId());
        
        /*
         * Shipper and consignee are opposite if it is a delivery
         */
        if (item.getCategory() != null && item.getCategory().getId() == OrderCategories.DELIVERY.id) {
            // For a delivery the customer is shown as shipper and the receiver as consignee; any
            // other category, including a null one, shows the sender as shipper and the customer
            // as consignee.
            holder.shipper.setText(item.getCustomer().getCompanyName());
            holder.consignee.setText(item.getReceiver().getCompanyName());
        }
        else {
            holder.shipper.setText(item.getSender().getCompanyName());
            holder.consignee.setText(item.getCustomer().getCompanyName());
        }

        // Converted to text first, because passing a number directly would pick
        // TextView.setText(int), which looks up a string resource.
        holder.packages.setText(String.valueOf(item.getPackages()));
        
        /*
         * Line number (1., 2., 3, ...)
         */
        holder.number.setText((position + 1) + ". ");

        /*
         * Order category (pickup/delivery)
         */
        if (item.getCategory() != null && item.getCategory().getId() == OrderCategories.COLLECTION.id) {
            // COLLECTION shows the pickup label, DELIVERY the delivery label, and a null category
            // or any other id the invalid label.
            holder.orderCategory.setText(R.string.category_pickup_caps);
        }
        else if (item.getCategory() != null && item.getCategory().getId() == OrderCategories.DELIVERY.id) {
            holder.orderCategory.setText(R.string.category_delivery_caps);
        }
        else {
            holder.orderCategory.setText(R.string.category_invalid_caps);
        }

        // Finds the spinner entry matching the order's current deviation so the spinner reflects
        // stored data.
        int listPosition = holder.deviationAdapter.getPosition(item.getDeviation());
        holder.deviation.setSelection(listPosition);
        // Must be reset on every bind: a recycled row's listener still holds the position of the
        // order it showed before, and onItemSelected writes to whichever position was set last.
        holder.spinnerListener.setListPosition(position);

        return convertView;
    }


    /**
     * Inner (non-static) so it can reach getItem, _items, notifyDataSetChanged and _context of the
     * enclosing adapter.
     */
    private class SpinnerListener implements AdapterView.OnItemSelectedListener {
        /**
         * Position of the order in the list, not of the entry in the spinner.
         */
        private int _listPosition;

        public void setListPosition(int listPosition) {
            this._listPosition = listPosition;
        }

        /**
         * Here position is the spinner entry and _listPosition selects the order. Both branches
         * cast _context, so the context given to the adapter has to be a
         * ChangeOrderStatusActivity.
         */
        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
        	
        	/*
        	 * Get new deviation
        	 */
            DeviationCode deviation = (DeviationCode)adapter.getItemAtPosition(position);
            // The chosen deviation is stored on the order before the WITHOUT_SIGNATURE check, so
            // the single-row case needs no further work.
            getItem(_listPosition).setDeviation(deviation);
            
            if (deviation.equals(DeviationCode.WITHOUT_SIGNATURE)) {
            	/*
            	 * If the deviation is set to 'without sign.', we need to set all of the deviations to 'without sign.'
            	 */
            	for (CustomOrderItem order : _items)
            		order.setDeviation(DeviationCode.WITHOUT_SIGNATURE);
            	
            	/*
            	 * update the order status list
            	 */
            	notifyDataSetChanged();
            	
            	/*
            	 * notify the activity
            	 */
            	((ChangeOrderStatusActivity)_context).getHandler().obtainMessage(1, "1").sendToTarget();
            }
            else
            	((ChangeOrderStatusActivity)_context).getHandler().obtainMessage(2, "2").sendToTarget();
        }

        /**
         * Clearing the selection leaves the order's deviation unchanged.
         */
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
		}
        
    }
}
