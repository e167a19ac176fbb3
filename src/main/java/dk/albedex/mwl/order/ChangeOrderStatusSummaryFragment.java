/*
 * Shows a summary of the orders supplied by the host activity: a header with counts and a list
 * that uses ChangeOrderStatusSummaryAdapter. The host is expected to implement
 * ChangeOrderStatusListener. onAttach keeps it, and onCreateView pulls both the order list and the
 * deviation codes from it. The status passed to newInstance travels in the arguments bundle and is
 * read back into _statusId in onCreate.
 */
package dk.albedex.mwl.order;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import dk.albedex.order.OrderCategories;

import java.util.List;

import se.calvedor.mwl.util.Log;

public class ChangeOrderStatusSummaryFragment extends Fragment {

    protected ListView _summaryList;
    
    /*
     * Listener is implemented by the Change status Activity 
     */
    protected ChangeOrderStatusListener _listener;

    // OrderStatus must be recreated on orientation change, therefore saved as
    // argument
    protected static final String ARG_ORDER_STATUS = "orderStatus";
    /**
     * Stays 0 if the fragment was created without arguments.
     */
    protected int _statusId;


    /**
     * Use this factory rather than the constructor so that onCreate finds the status in the
     * arguments.
     */
    public static ChangeOrderStatusSummaryFragment newInstance(int status) {
    	ChangeOrderStatusSummaryFragment fragment = new ChangeOrderStatusSummaryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ORDER_STATUS, status);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // On a failed cast the error is only logged and _listener stays null.
            _listener = (ChangeOrderStatusListener)activity;
        } catch (Exception e) {
            Log.error("The activity " + activity.toString() + " must implement OrderCreateEditListener.", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            _statusId = getArguments().getInt(ARG_ORDER_STATUS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		/*
		 * Inflate total view
		 */
		View v = inflater.inflate(R.layout.fragment_change_status_summary, null);

    	_summaryList = (ListView) v.findViewById(R.id.list_summary);
    	
    	// The same list object is later given to the adapter, so deviation changes made in the
    	// rows affect the host's orders.
    	List<CustomOrderItem> orders = _listener.getOrderList();

		// Example: two deliveries with 3 and 1 packages plus one pickup with 2 packages give 2
		// deliveries, 1 pickup and 6 packages; the total uses orders.size(), so it is 3.
		int deliveries = 0;
		int pickups = 0;
		int packages = 0;
		
    	/*
    	 * Calculate number of deliveries, pickups and packages
    	 */
    	for (CustomOrderItem order : orders) {
			// Orders whose category is neither delivery nor collection add only to the package
			// count and the total.
			if (order.getCategory().getId() == OrderCategories.DELIVERY.id)
				deliveries++;
			else if (order.getCategory().getId() == OrderCategories.COLLECTION.id)
				pickups++;

			packages += order.getPackages();
		}
    	
		/*
		 * Get the dynamic header
		 */
    	View header = inflater.inflate(R.layout.change_status_summary_header, null);

		((TextView) header.findViewById(R.id.text_change_status_summary_total)).setText(
				getString(R.string.summary_total_consignments, orders.size()));
		((TextView) header.findViewById(R.id.text_change_status_summary_delivery)).setText(String.valueOf(deliveries));
		((TextView) header.findViewById(R.id.text_change_status_summary_pickups)).setText(String.valueOf(pickups));
		((TextView) header.findViewById(R.id.text_change_status_summary_packages)).setText(String.valueOf(packages));
		((TextView) header.findViewById(R.id.text_change_status_summary_total)).setText(
				getString(R.string.summary_total_consignments, orders.size()));

		/*
		 * Add header
		 */
    	_summaryList.addHeaderView(header);
    	
    	/*
    	 * Set adapter
    	 */
		ChangeOrderStatusSummaryAdapter adapter = new ChangeOrderStatusSummaryAdapter(getActivity(),
					orders, _listener.getDeviations());
    	
    	// The header is added before setAdapter, which older Android versions require; it occupies
    	// list position 0, so adapter rows sit one position lower in the ListView.
    	_summaryList.setAdapter(adapter);
    	
    	return v;
    }
	
	

}
