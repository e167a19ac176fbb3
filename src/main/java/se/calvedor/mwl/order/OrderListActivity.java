package se.calvedor.mwl.order;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import se.calvedor.mwl.interfaces.IMap;
import se.calvedor.mwl.interfaces.IMapItem;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.util.Log;
import se.calvedor.mwl.util.MapItemFactory;
import se.velrivio.core.Application;
import se.velrivio.ui.ActivityBase2;

/**
 * The OrderListActivity is a concrete subclass of the {@link se.velrivio.ui.ActivityBase2 ActivityBase2} and provides a way of viewing a list of orders relevant to a specific user
 * identified by adding the int {@link #PARAM_USER_ID} key and user identifier value to the intent extras.
 *
 */
public class OrderListActivity extends ActivityBase2 {

    /**
     * Name of the user id parameter in the intent extras.
     */
    public static final String PARAM_USER_ID = "userId";

    private IMap _map;
    private int _userId;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_list_activity); //NB: Layout must be set before fragments



        Bundle extras = getIntent().getExtras();
        // A missing extra reads as 0, the same as an explicit 0, and both count as no user.
        _userId = (extras != null) ? extras.getInt(PARAM_USER_ID) : 0;
        if (_userId == 0) {
            Log.error("Order list can only be loaded for an existing user");
            finish();
        }

        //Get a handle to the MapModule.
        _map = (IMap) Application.getInstance().getModules().get(IMap.class);

        // A missing map module is only logged, and the activity still opens.
        if (_map == null)
            Log.warning("MapModule has not been initialized. Check licensing if the module is activated.");

        // This still runs after finish() above, because finish() does not end onCreate.
        initFragments();
    }

    /**
     * This method makes sure that fragments are in place when this activity is created.
     */
    protected void initFragments() {
        //Make sure we are not recreating the fragment if it exists.
        Fragment existingOrderListFragment =  getOrderListFragment();

        // After a recreation the fragment manager has already restored the fragment into the
        // container, so adding another would duplicate it.
        if (existingOrderListFragment == null) {
            //No existing fragment found, insert a new.
            Fragment fragment = insertOrderListFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.order_list_container, fragment);
            fragmentTransaction.commit();
        }
    }

    protected int getOrderListUserId() {
        return _userId;
    }

    /**
     * This method creates a new order list fragment.
     *
     * @return the new {@link Fragment}.
     */
    protected Fragment insertOrderListFragment() {
        Fragment fragment = OrderListFragment.newInstance(_userId);
        return fragment;
    }

    /**
     * This method locates the order list fragment.
     *
     * @return the {@link se.calvedor.mwl.order.OrderListFragment}.
     */
    protected OrderListFragment getOrderListFragment() {
        return (OrderListFragment) getFragmentManager().findFragmentById(R.id.order_list_container);
    }

    /**
     * Override this method to provide your own implementation of how {@link se.calvedor.mwl.interfaces.IOrder}s are
     * wrapped inside {@link se.calvedor.mwl.interfaces.IMapItem}s. What actions are taken when user is clicking the map view etc.
     *
     * @param orders a list of {@link se.calvedor.mwl.interfaces.IOrder}s to display items for
     * @return a list of {@link se.calvedor.mwl.interfaces.IMapItem}s.
     */
    protected List<IMapItem> getMapItems(final List<IOrder> orders) {
        List<IMapItem> mapItems = new ArrayList<IMapItem>();
        // A running index is used as each item's label: three orders get "0", "1" and "2".
        int i = 0;
        for (IOrder order : orders) {
            // Captured on each pass, so each map item opens its own order.
            final String orderId = order.getId();
            IMapItem.OnMapItemClickedListener listener = new IMapItem.OnMapItemClickedListener() {
                @Override
                public void onMapItemClicked(final Context context, final IMapItem mapItem) {
                    Intent mIntent = new Intent(context, OrderOverviewDialogActivity.class);
                    // Needed when the given context is not an Activity.
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mIntent.putExtra("orderId", orderId);
                    context.startActivity(mIntent);
                }
            };
            int color = getResources().getColor(R.color.mwl_pmc_red);
            mapItems.add(MapItemFactory.createOrderMapItem(order, color, i++ + "", listener, this));
        }
        return mapItems;
    }
}
