/*
 * Dialog offering two choices, add picture and completed, that reports the tapped position to the
 * host activity. onCreateView inflates the list and progress bar. onActivityCreated fills the list
 * using the status helper from the app's IStatusMediator module, and a tap reports the position
 * and closes the dialog. The host activity must implement ICameraStatusesDialogFragmentListener,
 * or onItemClick throws ClassCastException.
 */
package dk.albedex.mwl.order.ppod;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import dk.albedex.mwl.order.OrderStatusesDialogAdapter;
import dk.albedex.mwl.order.R;

import java.util.ArrayList;
import java.util.List;

import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.interfaces.IStatusMediator;
import se.velrivio.core.Application;

public class CameraStatusesDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    private ListView _orderStatusList;
    private ProgressBar _loadingProgress;
    private OrderStatusesDialogAdapter _statusAdapter;

    public static CameraStatusesDialogFragment newInstance() {
        CameraStatusesDialogFragment fragment = new CameraStatusesDialogFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_order_status_list, null);

        _orderStatusList = (ListView) v.findViewById(R.id.custom_order_status_list);
        // Taps go to onItemClick below.
        _orderStatusList.setOnItemClickListener(this);

        _loadingProgress = (ProgressBar) v.findViewById(R.id.custom_order_status_progress);

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Set title
        dialog.setTitle(R.string.more_pictures_spinner_title);
        dialog.setCancelable(true);

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listener receives only the tapped position, so its meaning depends on the order in
        // which the statuses are added here.
        List<Type> customStatusList = new ArrayList<Type>();
        customStatusList.add(CustomCameraStatuses.ADD_PICTURE);
        customStatusList.add(CustomCameraStatuses.COMPLETED);

        // The IStatusMediator module must already be registered; a null result here would throw on
        // getStatusHelper.
        IStatusMediator statusMediator = Application.getInstance().getModules().get(IStatusMediator.class);

        _statusAdapter = new OrderStatusesDialogAdapter(getActivity(), statusMediator.getStatusHelper(), customStatusList);
        _orderStatusList.setAdapter(_statusAdapter);

        // Both statuses are known up front, so the list is shown and the progress bar hidden as
        // soon as the adapter is set.
        _orderStatusList.setVisibility(View.VISIBLE);
        _loadingProgress.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ICameraStatusesDialogFragmentListener ac = (ICameraStatusesDialogFragmentListener) getActivity();
        ac.onChosenCameraStatus(position);

        // Dismissed only after the host's callback has returned.
        dismiss();
    }
}
