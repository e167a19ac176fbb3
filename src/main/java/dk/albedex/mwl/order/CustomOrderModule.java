/*
 * Keeps the local order store in step with the server for the current transport run and alerts the
 * user to newly arrived orders. initialize registers a broadcast receiver: LOGIN_DONE clears local
 * orders, subscribes _receiveListener to server order lists and schedules a repeating
 * SYNC_RECEIVED alarm, and each SYNC_RECEIVED runs sync, which queries the server on a worker
 * thread. Server batches reach _receiveListener, which creates or updates orders in the mediator
 * and notifies about created orders in status NEW. postOrderListToServer sends orders back with
 * location and time zone, and dispose removes what initialize registered.
 */
package dk.albedex.mwl.order;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import dk.albedex.mwl.login.IAdditionalLogin;
import dk.albedex.mwl.login.UserSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import se.calvedor.mwl.exceptions.ActivityNotFoundException;
import se.calvedor.mwl.exceptions.ObjectAlreadyExistsException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeCreatedException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeDeletedException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeUpdatedException;
import se.calvedor.mwl.exceptions.ObjectNotFoundException;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IOrderMediator;
import se.calvedor.mwl.order.OrderModule;
import se.calvedor.mwl.ordermediator.OrderMediatorModule;
import se.velrivio.core.Application;
import se.velrivio.core.communication.CommunicationBase;
import se.velrivio.core.communication.EntityList;
import se.velrivio.core.communication.LoginStatusDetails;
import se.velrivio.core.communication.MaxMessageSizeException;
import se.velrivio.core.communication.NotLoggedInException;
import se.velrivio.core.communication.RequestArgs;
import se.velrivio.core.communication.SendPriority;
import se.velrivio.core.communication.UriHelper;
import se.velrivio.core.util.Predicate;
import se.velrivio.directoryservices.entity.User;

public class CustomOrderModule extends OrderModule implements ICustomOrderUI  {

    private final CommunicationBase communication;
    private final Context _context;
    private final IOrderMediator orderMediator;
    private final IAdditionalLogin additionalLogin;
    /**
     * Holds, under PREF_LAST_TRANSPORT_NUMBER, the request number of the run last synced; sync
     * writes it and _receiveListener reads it to drop entities of any other run.
     */
    private SharedPreferences _sharedPreferences;
    private static final String SHARED_PREFERENCES_ORDER = "orderPreferences";
    private static final String PREF_LAST_TRANSPORT_NUMBER = "lastTransportNumber";
    /**
     * Notification ids; at most one of the two is shown at a time, since posting either one
     * cancels the other.
     */
    private static final int NOTIFICATION_SINGLE_ORDER = 0;
    private static final int NOTIFICATION_MULTIPLE_ORDER = 1;
    private NotificationManager _notificationManager;
    private CommunicationBase.OnLoginStatusListener _loginStatusListener;
    private static final String TAG = "CustomOrderModule";
    /**
     * Pin code copied from the latest accepted server entity and read from several threads; while
     * it is non-empty and not the literal "GRANTED", the order list and both notifications open
     * TransportPinCodeActivity instead.
     */
    public static volatile String transportPinCode = null;
    /**
     * Alarm period: 300000 ms is five minutes, used both as the delay before the first sync and as
     * the repeat interval.
     */
    private static final int SYNC_DELAY_MS = 300000;

    /**
     * Only stores the injected collaborators; everything that needs the context or the
     * communication layer waits for initialize.
     */
    @Inject
    public CustomOrderModule(Context context, CommunicationBase communication, IOrderMediator orderMediator, IAdditionalLogin additionalLogin) {
        this.communication = communication;
        this.orderMediator = orderMediator;
        this.additionalLogin = additionalLogin;
        _context = context;
    }

    @Override
    public void initialize() throws Exception {
        super.initialize();

        // Listen for LOGIN_DONE and SYNC_RECEIVED broadcasts
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("dk.albedex.mwl.broadcast.LOGIN_DONE");
        intentFilter.addAction("dk.albedex.mwl.broadcast.SYNC_RECEIVED");
        // Registered here and unregistered in dispose, so dispose must only run after initialize.
        _context.registerReceiver(_broadcastReceiver, intentFilter);

        _notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

        _loginStatusListener = new CommunicationBase.OnLoginStatusListener() {
            @Override
            public void onLoginStatus(LoginStatusDetails status) {
                // A login that is not a background login clears both order notifications.
                if (!status.isBackground()) {
                    _notificationManager.cancel(NOTIFICATION_MULTIPLE_ORDER);
                    _notificationManager.cancel(NOTIFICATION_SINGLE_ORDER);
                }
            }
        };
        communication.addOnLoginStatusListener(_loginStatusListener);
        _sharedPreferences = _context.getSharedPreferences(SHARED_PREFERENCES_ORDER, Context.MODE_PRIVATE);
        this.getMainMenuItem().setText(R.string.main_menu_order_list_icon_name);
    }

    @Override
    public void showOrderList(Context context, int logInUser) throws ActivityNotFoundException {
        // The user's orders are fetched only to decide whether to open anything; with none, a
        // short toast is all that happens.
        List<IOrder> orders = orderMediator.getOrders(logInUser);
        if (orders.size() <= 0) {
            Toast.makeText(context, R.string.no_orders_to_show_toast_text, Toast.LENGTH_SHORT).show();
        } else {
            // A pending pin code takes precedence over the order list.
            if ((transportPinCode != null && !transportPinCode.equals("")) && !transportPinCode.equals("GRANTED")) {
                Intent intent = new Intent(context, TransportPinCodeActivity.class);
                context.startActivity(intent);
            } else {
                Intent orderListActivityIntent = new Intent(context, CustomOrderListActivity.class);
                // The list activity receives the user id as the userId extra.
                orderListActivityIntent.putExtra("userId", logInUser);
                context.startActivity(orderListActivityIntent);
            }
        }
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public String getDescription() {
        return "DSV Order Module";
    }

    @Override
    public <T extends IOrder> void postOrderListToServer(List<T> orderList) {

        // One entity is built per order from the mediator's stored copy rather than from the
        // passed object; only the Ppod file names, when non-empty, are taken from the passed item.
        EntityList<CustomOrderEntity> orderEntities = new EntityList<CustomOrderEntity>(orderList.size());

        for (T order : orderList) {
            // Each pass fetches the mediator from the application's module registry rather than
            // using the injected field.
            IOrderMediator orderMediator = Application.getInstance().getModules().get(IOrderMediator.class);
            try {
                // Both the stored and the passed order must be CustomOrderItem instances, or these
                // casts throw ClassCastException.
                CustomOrderItem eOrder = (CustomOrderItem) orderMediator.getOrder(order.getId());
                if (((CustomOrderItem) order).getPpodFileNames() != null && !((CustomOrderItem) order).getPpodFileNames().isEmpty()) {
                    eOrder.setPpodFileNames(((CustomOrderItem) order).getPpodFileNames());
                }
                LocationManager locationManager = (LocationManager) this._context.getSystemService(Context.LOCATION_SERVICE);
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // A last known GPS fix is attached only if it reports an accuracy and is under
                // 600000 ms (ten minutes) old as measured by age_ms; otherwise latitude and
                // longitude are left as stored.
                if (location != null && location.hasAccuracy() && age_ms(location) < 10 * 60L * 1000L) {
                    eOrder.setLatitude(location.getLatitude());
                    eOrder.setLongitude(location.getLongitude());
                }
                Calendar cal = Calendar.getInstance();
                int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
                // Raw offset plus daylight offset, in ms, becomes whole hours by integer division:
                // 3600000 + 3600000 gives 2, while a +5:30 zone (19800000) is truncated to 5.
                int hours = offset / (1000 * 60 * 60);
                eOrder.setTimeZoneOffset(hours);
                CustomOrderEntity orderEntity = new CustomOrderEntity(eOrder);
                orderEntities.add(orderEntity);
            } catch (ObjectNotFoundException e) {
                // An order missing from the mediator is logged and left out; the remaining orders
                // are still sent.
                Log.e(TAG, e.getMessage(), e);
                e.printStackTrace();
            }
        }
        RequestArgs args = new RequestArgs(UriHelper.javaTypeToPath(TYPE_REFERENCE_ORDER_LIST));

        UserSettings additionalLoginUserSettings = additionalLogin.getUserSettings();
        args.getQueryParameters().add("ClientTimestamp", String.valueOf(System.currentTimeMillis()));
        args.getQueryParameters().add("RequestType", "Transport");
        // RequestNumber is the transport number joined with the runs number, the same string sync
        // stores as the last transport number.
        args.getQueryParameters().add("RequestNumber", String.valueOf(additionalLoginUserSettings.getTransportNumber() + additionalLoginUserSettings.getTransportRunsNumber()));
        args.getQueryParameters().add("ResourceId", String.valueOf(additionalLoginUserSettings.getResource().getResourceId()));
        int logInUser = this.communication.getCredentialId();
        // CreatedByUser is the username of the credential the communication layer is logged in
        // with, and the device serial goes out as CreatedByPda.
        String userName = User.Read(logInUser).getUsername();
        args.getQueryParameters().add("CreatedByUser", userName);
        args.getQueryParameters().add("CreatedByPda", Build.SERIAL);

        try {
            // Sent with WHEN_POSSIBLE priority; not being logged in or exceeding the maximum
            // message size is only logged.
            communication.send(orderEntities, args, SendPriority.WHEN_POSSIBLE);
        } catch (NotLoggedInException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (MaxMessageSizeException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Age of a location fix in milliseconds, with the clock chosen by API level.
     */
    public long age_ms (Location last)
    {
        return Build.VERSION.SDK_INT >= 17 ? age_ms_api_17(last) : age_ms_api_pre_17(last);
    }

    @TargetApi(17)
    private long age_ms_api_17 (Location last)
    {
        // From API 17 the age is measured on the elapsed-realtime clock, which wall-clock changes
        // do not affect; nanoseconds are divided by 1000000, so 90000000000 ns becomes 90000 ms.
        long age_ns = SystemClock.elapsedRealtimeNanos () - last.getElapsedRealtimeNanos ();

        return age_ns / 1000000L;
    }

    private long age_ms_api_pre_17 (Location last)
    {
        // Before API 17 only the fix's wall-clock time is available, so the age is the current
        // time minus it and can shift if the system clock is changed.
        long now_ms = System.currentTimeMillis ();
        long fix_ms = last.getTime ();

        return now_ms - fix_ms;
    }

    private BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A sync broadcast while the user-settings login is missing cancels the repeating
            // alarm instead of syncing; getPendingUpdateIntent returns a PendingIntent matching
            // the one the alarm was set with, so the cancel reaches it, and a later LOGIN_DONE
            // sets the alarm again.
            if ("dk.albedex.mwl.broadcast.SYNC_RECEIVED".equals(intent.getAction()) && !additionalLogin.isAdditionalLoggedIn()) {
                Log.v("DSV.Sync", "Not logged in - Sync is paused");
                AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(getPendingUpdateIntent(context));
            } else {
                if ("dk.albedex.mwl.broadcast.SYNC_RECEIVED".equals(intent.getAction())) {
                    sync();
                }

                if ("dk.albedex.mwl.broadcast.LOGIN_DONE".equals(intent.getAction())) {
                    // Local orders are cleared before the listener is attached, so server data for
                    // the new login lands in an empty store.
                    deleteAllOrders();

                    // Registered once, however many times the user settings are confirmed.
                    communication.removeOnReceiveListener(TYPE_REFERENCE_ORDER_LIST, _receiveListener);
                    communication.addOnReceiveListener(TYPE_REFERENCE_ORDER_LIST, _receiveListener);

                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // RTC alarms run on wall-clock time and do not wake the device; the first sync
                    // fires five minutes after login, then every five minutes.
                    alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + SYNC_DELAY_MS, SYNC_DELAY_MS, getPendingUpdateIntent(context));
                }
            }
        }
    };

    private CommunicationBase.OnReceiveListener<EntityList<CustomOrderEntity>> _receiveListener = new CommunicationBase.OnReceiveListener<EntityList<CustomOrderEntity>>() {
        @Override
        public void receive(final EntityList<CustomOrderEntity> orderEntities) {
            // Each server batch is processed on its own new thread, off the thread that delivered
            // it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "Got " + orderEntities.size() + " custom order entities from server.");
                    List<CustomOrderItem> modifiedOrderitems = new ArrayList<>();
                    String transportNumberSharedPreferences = _sharedPreferences.getString(
                            PREF_LAST_TRANSPORT_NUMBER, "");
                    int userId = communication.getCredentialId();
                    for (CustomOrderEntity orderEntity : orderEntities) {
                        // An entity is used only if it is assigned to the logged-in credential and
                        // carries the request number sync last stored; each used entity overwrites
                        // transportPinCode, so the last one in the batch wins.
                        if (orderEntity.getAssignedTo() == userId && transportNumberSharedPreferences.equals(orderEntity.getRequestNumber())) {
                            transportPinCode = orderEntity.getPinCode();
                            try {
                                final IOrder order = orderEntity.convertToIOrder();

                                try {
                                    // getOrder acts as an existence test: if it returns, the order
                                    // is updated without notification; if it throws
                                    // ObjectNotFoundException, the order is created instead.
                                    orderMediator.getOrder(order.getId());
                                    orderMediator.updateOrder(order);

                                    Log.v("DSV-464", order.getStatusType().getName() + ": Order " + order.getExternalId() + "updated, no notification");

                                } catch (ObjectNotFoundException e) {
                                    // The order is not found, so we add it to the order mediator
                                    orderMediator.createOrder(order);

                                    // Only newly created orders in status NEW are collected for
                                    // notification.
                                    if (order.getStatusType().getId() == OrderStatuses.NEW.getId()) {
                                        modifiedOrderitems.add((CustomOrderItem) order);
                                        Log.v("DSV-464", order.getStatusType().getName() + ": Order " + order.getExternalId() + " added to notification");
                                    } else {
                                        Log.v("DSV-464", order.getStatusType().getName() + ": Order " + order.getExternalId() + " skipped notification");
                                    }
                                }
                            } catch (ObjectAlreadyExistsException e) {
                                // A failure on one entity is logged and the loop moves on to the
                                // next.
                                Log.e(TAG, "ObjectAlreadyExistsException", e);
                            } catch (ObjectCouldNotBeCreatedException e) {
                                Log.e(TAG, "ObjectCouldNotBeCreatedException", e);
                            } catch (ObjectCouldNotBeUpdatedException e) {
                                Log.e(TAG, "ObjectCouldNotBeUpdatedException", e);
                            }
                        }
                    }

                    // Notifications are posted once per batch, after every entity has been
                    // handled.
                    if (modifiedOrderitems.size() > 0) {
                        notifyNewOrders(modifiedOrderitems);
                    }
                }
            }).start();
        }
    };

    private PendingIntent getPendingUpdateIntent(Context c) {
        Intent scheduledSyncIntent = new Intent("dk.albedex.mwl.broadcast.SYNC_RECEIVED");
        // Request code 0, the fixed action and FLAG_UPDATE_CURRENT give a matching PendingIntent
        // on every call, which lets setRepeating and cancel refer to the same alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(c, 0, scheduledSyncIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    public void sync() {
        final String TAG = "DSV.Sync";

        String layoutNotLoggedIn = "";

        // Checks framework login, then user-settings login, then connectivity; only the first
        // failing one is logged, and nothing is sent.
        if (!communication.isLoggedIn()) {
            layoutNotLoggedIn += "Not framework logged in";
        } else if (!additionalLogin.isAdditionalLoggedIn()) {
            layoutNotLoggedIn += "Not usersettings logged in";
        } else if (!communication.isConnected()) {
            layoutNotLoggedIn += "Not connected";
        }

        if (layoutNotLoggedIn.length() > 0) {
            Log.v(TAG, layoutNotLoggedIn + " - No sync");
        } else {
            Log.v(TAG, "Do sync");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RequestArgs args = new RequestArgs(UriHelper.javaTypeToPath(TYPE_REFERENCE_ORDER_LIST));
                    try {
                        UserSettings additionalLoginUserSettings = additionalLogin.getUserSettings();
                        String strRequestNumber = additionalLoginUserSettings.getTransportNumber() + additionalLoginUserSettings.getTransportRunsNumber();
                        long selectedTime = additionalLoginUserSettings.getResource().getLogCreatedAt();

                        String transportNumberSharedPreferences = _sharedPreferences.getString(PREF_LAST_TRANSPORT_NUMBER, "");

                        // Switching to a different run wipes local orders and records the new
                        // number with a synchronous commit, so orders of the old run are gone
                        // before the query and the receiver accepts only the new run's entities.
                        if (!transportNumberSharedPreferences.equals(strRequestNumber)) {
                            deleteAllOrders();
                            _sharedPreferences.edit()
                                    .putString(PREF_LAST_TRANSPORT_NUMBER, strRequestNumber)
                                    .commit();
                        }

                        // Relies on the mediator being an OrderMediatorModule whose storage is a
                        // CustomOrderStorage, as CustomOrderMediatorModule sets up in
                        // registerStorage.
                        CustomOrderStorage customOrderStorage = (CustomOrderStorage)((OrderMediatorModule)orderMediator).getEntityStorage();

                        long latestDateTime = customOrderStorage.getNewestOrderUpdatedDate();
                        // A result of -1 is sent as 0, so the server is asked for everything since
                        // the epoch.
                        if ( latestDateTime == -1 ) {
                            latestDateTime = 0;
                        }

                        Log.v(TAG, "Client sync() strLastUpdated = "+ (new Date(latestDateTime)).toString());
                        args.getQueryParameters().add("ResourceId", String.valueOf(additionalLoginUserSettings.getResource().getResourceId()));
                        args.getQueryParameters().add("LatestDateTime", String.valueOf(latestDateTime));
                        // The resource's log creation time is sent both as SelectedTime and as
                        // SelectedDate.
                        args.getQueryParameters().add("SelectedTime", String.valueOf(selectedTime));
                        args.getQueryParameters().add("RequestType", "Transport");
                        args.getQueryParameters().add("SelectedDate", String.valueOf(selectedTime));
                        args.getQueryParameters().add("RequestNumber", strRequestNumber);

                    } catch (Exception e) {
                        // If preparation throws, the query below still runs with whatever
                        // parameters were added before the failure.
                        Log.wtf(TAG, "An error occurred during sync request preparation: " + e.getMessage(), e);
                    }

                    try {
                        communication.query(args, SendPriority.IF_POSSIBLE);
                    } catch (NotLoggedInException e) {
                        Log.e(CustomOrderModule.TAG, "NotLoggedInException", e);
                    }
                }
            }).start();
        }
    }

    /**
     * Deletes each order the mediator holds one by one, using a predicate that accepts every
     * order; a failure on one order is logged and the rest are still deleted.
     */
    private void deleteAllOrders() {

        Log.v("DSV.Sync", "CustomOrderModule.deleteAllOrders()");

        final List<IOrder> orderList = orderMediator.getOrders(new Predicate<IOrder>() {
            @Override
            public boolean evaluate(IOrder iOrder) {
                return true;
            }
        });

        for (IOrder order : orderList) {
            try {
                orderMediator.deleteOrder(order.getId());
            } catch (ObjectNotFoundException e) {
                Log.e(TAG, "ObjectNotFoundException while removing all orders in deleteAllOrders()", e);
                e.printStackTrace();
            } catch (ObjectCouldNotBeDeletedException e) {
                Log.e(TAG, "ObjectCouldNotBeDeletedException while removing all orders in deleteAllOrders()", e);
                e.printStackTrace();
            }
        }
    }

    private void notifyNewOrders(List<CustomOrderItem> orderList) {
        List<CustomOrderItem> newOrders = new ArrayList<>();
        for (CustomOrderItem orderItem : orderList) {
            // Filters again on status NEW; exactly one such order gets a single-order
            // notification, several get one inbox-style notification, and none posts nothing.
            if (orderItem.getStatusType().getId() == OrderStatuses.NEW.getId()) {
                newOrders.add(orderItem);
            }
        }

        if (newOrders.size() == 1) {
            CustomOrderItem orderItem = newOrders.get(0);
            notifySingleOrder(orderItem);
        } else if (newOrders.size() > 1) {
            notifyMultipleOrders(newOrders);
        }
    }

    private void notifyMultipleOrders(List<CustomOrderItem> orders) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context);
        Intent intent;
        if ((transportPinCode != null && !transportPinCode.equals("")) && !transportPinCode.equals("GRANTED")) {
            intent = new Intent(_context, TransportPinCodeActivity.class);
        } else {
            intent = new Intent(_context, CustomOrderListActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing list activity forward, removing any
            // activities stacked above it, instead of starting another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("userId", communication.getCredentialId());
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);
        // The order count is formatted into both ticker and title, and each order adds one inbox
        // line with its external id.
        builder.setTicker(_context.getString(R.string.notification_ticker_new_orders_received, orders.size()));
        builder.setContentTitle(_context.getString(R.string.notification_ticker_new_orders_received, orders.size()));

        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
        for (CustomOrderItem order : orders) {
            inbox.addLine(_context.getString(R.string.notification_content_text_order_received, order.getExternalId()));
        }

        builder.setStyle(inbox);

        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_notification_order);
        builder.setDefaults(Notification.DEFAULT_SOUND);

        // Cancelling the single-order notification first keeps just one order notification
        // visible.
        _notificationManager.cancel(NOTIFICATION_SINGLE_ORDER);
        _notificationManager.notify(NOTIFICATION_MULTIPLE_ORDER, builder.build());
    }

    private void notifySingleOrder(CustomOrderItem order) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context);
        Intent intent;
        if ((transportPinCode != null && !transportPinCode.equals("")) && !transportPinCode.equals("GRANTED")) {
            intent = new Intent(_context, TransportPinCodeActivity.class);
        } else {
            intent = new Intent(_context, CustomOrderListActivity.class);
            // The order itself goes along as the order extra, so the list activity can open with
            // it.
            intent.putExtra("order", order);
            intent.putExtra("userId", communication.getCredentialId());
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);
        builder.setTicker(_context.getString(R.string.notification_ticker_one_new_order_received));
        builder.setContentTitle(_context.getString(R.string.notification_content_title_new_order_received));
        String text = _context.getString(R.string.notification_content_text_order_received, order.getExternalId());
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.ic_notification_order);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_SOUND);

        // Cancelling the multiple-order notification first keeps just one order notification
        // visible.
        _notificationManager.cancel(NOTIFICATION_MULTIPLE_ORDER);
        _notificationManager.notify(NOTIFICATION_SINGLE_ORDER, builder.build());
    }

    @Override
    public void dispose() {
        // Undoes initialize: clears both notifications, detaches the receive and login-status
        // listeners and unregisters the broadcast receiver.
        super.dispose();

        _notificationManager.cancel(NOTIFICATION_MULTIPLE_ORDER);
        _notificationManager.cancel(NOTIFICATION_SINGLE_ORDER);

        communication.removeOnReceiveListener(TYPE_REFERENCE_ORDER_LIST, _receiveListener);
        communication.removeOnLoginStatusListener(_loginStatusListener);

        _context.unregisterReceiver(_broadcastReceiver);
    }
}
