/*
 * Shows a cancellable dialog that lists the statuses available for a set of checked orders and
 * reports the picked one to the host activity. The orders arrive through the fragment arguments. A
 * loader started in onActivityCreated builds the status list; when it finishes, the list gets its
 * adapter and replaces the progress bar. A click hands the chosen Type and the same order list to
 * the listener that the host activity must implement.
 */
package dk.albedex.mwl.order;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.interfaces.IStatusHelper;

public class OrderStatusesDialogFragment extends DialogFragment
        implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<Type>> {
    private static final String ARG_ORDER_LIST = "orderList";
    private static final int LOADER_STATUSES = 0;

    private List<CustomOrderItem> _orderList;
    private ListView _orderStatusList;
    private ProgressBar _loadingProgress;
    private OrderStatusesDialogAdapter _statusAdapter;
    private CustomOrderStatusDialogFragmentListener _statusDialogListener;

    public interface CustomOrderStatusDialogFragmentListener {
        public void onOrderStatusSelected(OrderStatusesDialogFragment fragment, Type type, List<CustomOrderItem> orderList);
        public IStatusHelper getStatusHelperForOrderStatusDialog();
    }

    public OrderStatusesDialogFragment() {
        // Required empty public constructor
    }

    /**
     * The orders travel in the arguments bundle as a parcelable list, which the framework keeps
     * when it recreates the fragment.
     */
    public static OrderStatusesDialogFragment newInstance(ArrayList<CustomOrderItem> checkedOrders) {
        OrderStatusesDialogFragment fragment = new OrderStatusesDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_ORDER_LIST, checkedOrders);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement the listener; any other activity makes this cast throw
        // ClassCastException.
        _statusDialogListener = (CustomOrderStatusDialogFragmentListener)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, _orderList stays null and is passed on as null to the loader and to
        // the listener.
        if (getArguments() != null) {
            _orderList = getArguments().getParcelableArrayList(ARG_ORDER_LIST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_status_list, null);

        _orderStatusList = (ListView)view.findViewById(R.id.custom_order_status_list);
        _orderStatusList.setOnItemClickListener(this);
        _loadingProgress = (ProgressBar)view.findViewById(R.id.custom_order_status_progress);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.custom_order_list_set_status);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started here, after the views from onCreateView exist, because onLoadFinished writes to
        // the list and the progress bar.
        getLoaderManager().initLoader(LOADER_STATUSES, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Type statusType = (Type)_statusAdapter.getItem(position);
        _statusDialogListener.onOrderStatusSelected(this, statusType, _orderList);
    }

    @Override
    public Loader<List<Type>> onCreateLoader(int id, Bundle args) {
        // Any id other than LOADER_STATUSES yields a null loader.
        OrderStatusesLoader loader = null;
        switch(id) {
            case LOADER_STATUSES:
                loader = new OrderStatusesLoader(getActivity(), _orderList);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<Type>> loader, List<Type> statusList) {
        switch(loader.getId()) {
            case LOADER_STATUSES:
                // The status helper comes from the host activity, so the row colors follow its
                // rules.
                _statusAdapter = new OrderStatusesDialogAdapter(getActivity(), _statusDialogListener.getStatusHelperForOrderStatusDialog(), statusList);
                _orderStatusList.setAdapter(_statusAdapter);
                _orderStatusList.setVisibility(View.VISIBLE);
                _loadingProgress.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Type>> loader) {

    }
}
