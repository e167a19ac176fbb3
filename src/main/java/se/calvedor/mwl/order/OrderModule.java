/*
 * Registers the order feature with the application and lets other modules open order screens.
 * initialize can add a main menu entry whose click opens the order list, and dispose removes that
 * entry again; both set the initialized flag. The show methods build explicit Intents for the
 * order activities, and the get methods return fragments for embedding. Where a full order object
 * is needed, an order id is looked up through the registered IOrderMediator module. Lookup and
 * launch errors caught in the show methods are rethrown as ActivityNotFoundException, so callers
 * handle one exception type.
 */
package se.calvedor.mwl.order;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import se.calvedor.mwl.common.ObjectStore;
import se.calvedor.mwl.exceptions.ActivityNotFoundException;
import se.calvedor.mwl.exceptions.ObjectNotFoundException;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IOrderMediator;
import se.calvedor.mwl.interfaces.IOrderUI;
import se.calvedor.mwl.util.Log;
import se.velrivio.core.Application;
import se.velrivio.core.ModuleBase;
import se.velrivio.core.settings.SettingsBase;
import se.velrivio.core.util.Predicate;
import se.velrivio.ui.MainMenuItem;

/**
 * The Order module. Provides methods allowing other modules to present aspects
 * of the Order functionality.
 */
public class OrderModule extends ModuleBase implements IOrderUI {

    /**
     * Predicate used when getting a list of orders to show in an Order List.
     */
    @Deprecated
    public static final String ORDER_PRED_KEY = "orderPredKey";

    /**
     * Key representing the OrderID of an order and is used to start the
     * OrderDetailsActivity/Fragment.
     */
    @Deprecated
    public static final String ORDER_ID = "orderId";

    /**
     * Key representing the UserID used when getting a list of orders to show in
     * an Order List.
     */
    @Deprecated
    public static final String USER_ID = "userId";

    /**
     * The identifier for the {@link OrderCreateEditActivity} activity result to be
     * requested.
     */
    public static int ORDER_CREATE_EDIT_REQUEST_CODE = 1;

    // The menu item that represents this order menu
    private MainMenuItem _menuItem;

    /**
     * One store per module instance, returned as-is by getObjectStore; because it is final, every
     * caller gets the same store for the module's lifetime.
     */
    protected final ObjectStore _objectStore = new ObjectStore();


    /**
     * The menu entry is created only when the OrderList/MainMenuButton setting reads true;
     * otherwise _menuItem stays null and getMainMenuItem returns null.
     */
    @Override
    public void initialize() throws Exception {
        boolean addMainMenuBtn = Application.getInstance().getSettings()
                .read("OrderList", "MainMenuButton", true, true);

        if(addMainMenuBtn) {
            // Create and add menu item
            _menuItem = new MainMenuItem(R.string.order_module_mainmenu_icon_name, R.drawable.mwl_ic_main_menu_order_selector,
                    new MainMenuItem.OnMainMenuItemClickListener() {
                        @Override
                        public void onMainMenuItemClick(Context context, MainMenuItem item) {
                            try {
                                // The current communication credential id is passed as the user id
                                // for the list.
                                showOrderList(context, Application.getInstance().getCommunication().getCredentialId());
                            } catch(ActivityNotFoundException e) {
                                // A failed launch is logged and shown to the user as a long toast
                                // rather than escaping the click handler.
                                Log.error("Cannot start the OrderListActivity.", e);
                                Toast.makeText(context, context.getString(
                                        R.string.order_msg_activitynotfoundexception_showorderlist), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
            );

            Application.getInstance().getUIManager().getMainMenu().add(_menuItem);
        }

        // The module is marked initialized whether or not the menu entry was added.
        setInitialized(true);
    }

    public MainMenuItem getMainMenuItem() {
        return _menuItem;
    }

    @Override
    public String getVersion() {
        return "2.0";
    }

    @Override
    public String getDescription() {
        return "Order Module";
    }

    /**
     * Looks the order up through the IOrderMediator module; for an unknown id the stack trace is
     * printed and null is returned, so callers must handle a null fragment.
     */
    @Override
    public Fragment getOrderDetailsFragment(String orderID) {
        OrderDetailsFragment fragment = null;
        try {
            IOrder order = Application.getInstance().getModules().get(IOrderMediator.class)
                    .getOrder(orderID);
            fragment = OrderDetailsFragment.newInstance(order);
        } catch (ObjectNotFoundException e) {
            e.printStackTrace();
        }

        return fragment;
    }

    /**
     * Create and edit both use OrderCreateEditFragment and differ only in which newInstance
     * overload they call: an int user id or a String order id.
     */
    @Override
    public Fragment getOrderCreateFragment(int userID) {
        return OrderCreateEditFragment.newInstance(userID);
    }

    @Override
    public Fragment getOrderEditFragment(String orderID) {
        return OrderCreateEditFragment.newInstance(orderID);
    }

    @Override
    public Fragment getOrderListFragment(int userID, Predicate<IOrder> orderPredicate) {
        return OrderListFragment.newInstance(userID);
    }

    @Override
    public Fragment getOrderListFragment(int userID) {
        return OrderListFragment.newInstance(userID);
    }

    /**
     * An unknown order id starts nothing and is reported as an ActivityNotFoundException.
     */
    @Override
    public void showOrderDetails(Context context, String orderID) throws ActivityNotFoundException {
        try {
            IOrder order = Application.getInstance().getModules().get(IOrderMediator.class)
                    .getOrder(orderID);

            // The resolved order object itself, not its id, is put in the "order" extra.
            Intent intent = new Intent(context, OrderDetailsActivity.class);
            intent.putExtra("order", order);
            context.startActivity(intent);
        } catch (ObjectNotFoundException e) {
            throw new ActivityNotFoundException(e);
        }
    }

    /**
     * Started for a result with ORDER_CREATE_EDIT_REQUEST_CODE, so the outcome comes back to the
     * calling activity's onActivityResult. The context must be an Activity: any other context
     * fails the cast, and that exception is wrapped in ActivityNotFoundException like any other
     * launch error.
     */
    @Override
    public void showCreateOrder(Context context, int userID) throws ActivityNotFoundException {
        try {
            Intent intent = new Intent(context, OrderCreateEditActivity.class);
            intent.putExtra(OrderModule.USER_ID, userID);
            ((Activity)context).startActivityForResult(intent, OrderModule.ORDER_CREATE_EDIT_REQUEST_CODE);
        } catch (Exception ex) {
            throw new ActivityNotFoundException(ex);
        }
    }

    /**
     * Same launch as showCreateOrder, except that the ORDER_ID extra carries the order to edit
     * instead of a USER_ID.
     */
    @Override
    public void showEditOrder(Context context, String orderID) throws ActivityNotFoundException {
        try {
            Intent intent = new Intent(context, OrderCreateEditActivity.class);
            intent.putExtra(OrderModule.ORDER_ID, orderID);
            ((Activity)context).startActivityForResult(intent, OrderModule.ORDER_CREATE_EDIT_REQUEST_CODE);
        } catch (Exception ex) {
            throw new ActivityNotFoundException(ex);
        }
    }

    /**
     * Uses plain startActivity, so any Context works here; the user id travels in the USER_ID
     * extra.
     */
    @Override
    public void showOrderList(Context context, int userID) throws ActivityNotFoundException {
        try {
            Intent intent = new Intent(context, OrderListActivity.class);
            intent.putExtra(USER_ID, userID);
            context.startActivity(intent);
        } catch (Exception ex) {
            throw new ActivityNotFoundException(ex);
        }
    }

    /**
     * Takes out the menu entry that initialize may have added, then clears the initialized flag.
     */
    @Override
    public void dispose() {
        Application.getInstance().getUIManager().getMainMenu().remove(_menuItem);
        setInitialized(false);
    }

    @Override
    public ObjectStore getObjectStore() {
        return _objectStore;
    }

    /**
     * Cached setting shared by all module instances because it is static; -1 marks it as not yet
     * read.
     */
    private static int _orderStatusAssigned = -1;
    @Override
    public int getOrderStatusAssigned() throws SettingsBase.ReadException {
        // The setting is read only on the first call. A stored value of -1 looks unread, so in
        // that case it is read again on every call.
        if(_orderStatusAssigned == -1) {
            _orderStatusAssigned = Application.getInstance().getSettings().read("MWL",
                    "OrderStatusAssigned", 110, true);
        }
        return _orderStatusAssigned;
    }

}
