/*
 * Mediates order storage and change notification for the application module system. initialize
 * finds the status mediator and wraps the application storage in an OrderStorage; every later call
 * reads and writes orders through that storage. createOrder, updateOrder and deleteOrder persist
 * the change, record a status entry when a status is set or changes, and then tell the registered
 * listeners. Queries load every stored order and filter it in memory with predicates, narrowing to
 * one assignee where a user or credential id is given. Category and priority lookups are forwarded
 * to the storage, and OrderEntity calls back into them to resolve its ids.
 */
package se.calvedor.mwl.ordermediator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import se.calvedor.mwl.common.OrderCategory;
import se.calvedor.mwl.common.Priority;
import se.calvedor.mwl.common.StatusItem;
import se.calvedor.mwl.exceptions.MwlListenerException;
import se.calvedor.mwl.exceptions.ObjectAlreadyExistsException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeCreatedException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeDeletedException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeUpdatedException;
import se.calvedor.mwl.exceptions.ObjectNotFoundException;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IOrderMediator;
import se.calvedor.mwl.interfaces.IStatusMediator;
import se.calvedor.mwl.predicate.OrderAssignedToPredicate;
import se.calvedor.mwl.predicate.PredicateCombiner;
import se.calvedor.mwl.predicate.PredicateFilter;
import se.calvedor.mwl.util.Log;
import se.velrivio.core.Application;
import se.velrivio.core.ModuleBase;
import se.velrivio.core.storage.StorageBase;
import se.velrivio.core.util.Predicate;
import se.velrivio.synchronization.ISynchronizable;

public class OrderMediatorModule extends ModuleBase implements IOrderMediator {
    
    /**
     * Set by registerStorage and not read anywhere in this class.
     */
    private Class<? extends OrderEntity> _entityClass = null;
    private OrderStorage<? extends OrderEntity> _entityStorage = null;
    private IStatusMediator _statusMediator;
    /**
     * Shared between listener registration and notification; every access is synchronized on this
     * list itself.
     */
    private final List<OrderListener> _orderListeners = new ArrayList<IOrderMediator.OrderListener>();

    @Override
    public String getVersion() {
          
          return "2.0";
          
      }

    @Override
    public String getDescription() {
          
          return "Order Mediator Module";
          
      }

    @Override
    public void initialize() throws Exception {
          Log.debug("Initializing Order Mediator");
         
          // A missing status mediator marks the module as not initialized, but storage
          // registration and the rest of setup still run.
          boolean initState = true;
          
          setStatusMediator(Application.getInstance().getModules().get(IStatusMediator.class));          
          
         // Verify that the StatusMediator was Found and Initialized
         if( getStatusMediator() == null){
          Log.error("StatusMediator Module is not initialized");
          initState = false;
      }
         
         // Storage has to be registered before any order call, because every read, write and
         // lookup goes through getEntityStorage.
         registerStorage(Application.getInstance().getStorage());
         
          registerOnSyncEventListener();
         
         setEntityChangedOperation();
         
         setInitialized(initState);
     }
     
     private void registerOnSyncEventListener() {
     }

    protected void setEntityChangedOperation() {
    }  
    
    protected void registerStorage(StorageBase storage){
         // Subclasses can override this to supply their own storage or entity subclass.
         OrderStorage<OrderEntity> orderStorage = new OrderStorage<OrderEntity>(storage);
         setEntityStorage(orderStorage);
         setEntityClass(OrderEntity.class);
     }
     
     @Override
     public void dispose() {
         setInitialized(false);
     }

    @Override
    public IOrder getOrder(String orderId) throws ObjectNotFoundException {
        return getEntityStorage().read(orderId);
    }
    
    
    @Override
    public List<IOrder> getOrders(int credentialId, Predicate<IOrder> orderPredicate) {      
        OrderAssignedToPredicate orderAssignedToPredicate = new OrderAssignedToPredicate(credentialId);
        // The caller's predicate is combined with an assigned-to filter, so only orders assigned
        // to credentialId and matching orderPredicate are returned.
        return PredicateFilter.match(getEntityStorage().readAll(), PredicateCombiner.and(orderPredicate,orderAssignedToPredicate));
    }

    @Override
    public List<IOrder> getOrders(int userId) {
        OrderAssignedToPredicate orderAssignedToPredicate = new OrderAssignedToPredicate(userId);
        return PredicateFilter.match(getEntityStorage().readAll(), orderAssignedToPredicate);
    }

    @Override
    public List<IOrder> getOrders(Predicate<IOrder> orderPredicate) {
        // Reads every stored order each time and filters the whole list in memory.
        return PredicateFilter.match(getEntityStorage().readAll(), orderPredicate);
    }
    
    @Override
    public String createOrder(IOrder order) throws ObjectAlreadyExistsException, ObjectCouldNotBeCreatedException {
        String result = null;
        if(order != null) {
            // A null or empty id means a new order; any other id must not be in storage yet.
            if(order.getId()!= null && !order.getId().isEmpty()) {
                // the newly created order has already a UUID. check that is is a new one
                if(getEntityStorage().contains(order)) {
                    throw new ObjectAlreadyExistsException("Can not create this order : " + order.getId() + ". The order is already in the table.");
                }
            }
            else {
                // Create a new UUID
                String orderId = UUID.randomUUID().toString();
                Log.debug("Creating new order with new orderId = " + orderId);
                // The generated id is written back into the caller's order object, so the caller
                // can see the new id.
                order.setId(orderId);
            }
            // The status record and the ADDED notification follow the storage write, so an
            // exception from the write skips both.
            result = getEntityStorage().createWithReturn(getEntityStorage().createOrderEntity(order));
            // Each created order gets an initial status entry holding its current status type.
            StatusItem status = new StatusItem(order.getStatusType(), order.getId());
            getStatusMediator().createStatus(status);
            notifyOrderListener(order, OrderEvent.ADDED);
        }
        else {
            // A null order is only logged, and the method returns null.
            Log.error("Creating Order failed due to recieving null object as create item");
        }
        return result;
    }

    @Override
    public boolean deleteOrder(String orderId) throws ObjectNotFoundException, ObjectCouldNotBeDeletedException    {
        // The order is read before deletion so listeners can still receive it afterwards;
        // UUID.fromString below requires orderId in UUID text form.
        IOrder order = getEntityStorage().read(orderId);
        boolean result = getEntityStorage().deleteWithReturn(UUID.fromString(orderId));
        if(result) {
            notifyOrderListener(order, OrderEvent.REMOVED);
        }
        return result;
    }

    @Override
    public  boolean updateOrder(IOrder order) throws ObjectNotFoundException, ObjectCouldNotBeUpdatedException {

        // Get the Original to the change
        int previousOrderStatusType = getEntityStorage().read(order.getId()).getStatusType().getId();

        // The stored version is passed along as the old entity so the storage can compare the old
        // and new states.
        ISynchronizable oldEntity = getEntityStorage().createOrderEntity(getEntityStorage().read(order.getId().toString()));

        boolean result = getEntityStorage().updateWithReturn(getEntityStorage().createOrderEntity(order),oldEntity );

        android.util.Log.v("orderMediator", (result ? "updated " : " could not update ") + " order " + order.getId());

        // Compare Status Type
        int currentOrderStatusType = order.getStatusType().getId();
        // Record a new status if the type changed
        if(result && previousOrderStatusType != currentOrderStatusType){
            android.util.Log.v("orderMediator", "changing status type from " + previousOrderStatusType + " to " + currentOrderStatusType + " on order " + order.getId());
            StatusItem status = new StatusItem(order.getStatusType(), order.getId());
            try {
                getStatusMediator().createStatus(status);
            } catch (ObjectAlreadyExistsException e) {
                Log.error("Order's status object already exists", e);
            } catch (ObjectCouldNotBeCreatedException e) {
                Log.error("Order's status object could not be created", e);
            }
        }
        if(result) {
            notifyOrderListener(order, OrderEvent.UPDATED);
        }
        return result;
    }

    @Override
    public void addOrderListener(
            se.calvedor.mwl.interfaces.IOrderMediator.OrderListener listener)
            throws MwlListenerException {
        // Adding the same listener twice registers it twice, and it is then called twice per
        // event.
        synchronized (getOrderListeners()) {
            try {
                getOrderListeners().add(listener);
            } catch (Exception e) {
                throw new MwlListenerException(e);
            }
        }

    }

    @Override
    public void removeOrderListener(
            se.calvedor.mwl.interfaces.IOrderMediator.OrderListener listener)
            throws MwlListenerException {
                synchronized (getOrderListeners()) {
                    try {
                        // Removes only the first occurrence of a listener registered more than
                        // once.
                        getOrderListeners().remove(listener);
                    } catch (Exception e) {
                        throw new MwlListenerException(e);
                    }
                }

            }

    protected void notifyOrderListener(IOrder order, OrderEvent eventType) {
        Log.debug("Notifying OrderListeners for:" + order.getId() + ", Event: " + eventType.name());
        // Listeners run while the lock is held, over a copy of the list, so that a callback may
        // add or remove a listener on this thread (a list loader that is reset on delivery).
        synchronized (getOrderListeners()) {
            for (OrderListener listener : new ArrayList<OrderListener>(getOrderListeners())) {
                try {
                    switch (eventType) {
                        case UPDATED:
                            listener.onOrderUpdated(order);
                            break;
                        case ADDED:
                            listener.onOrderAdded(order);
                            break;
                        case REMOVED:
                            listener.onOrderRemoved(order);
                            break;
                    }
                } catch (Exception e) {
                    Log.error("Exception calling OrderListener", e);
                }
            }
        }
    }

    protected List<OrderListener> getOrderListeners() {
        return _orderListeners;
    }

    @Override
    public List<OrderCategory> getOrderCategories() {
        // The storage is read on every call, and no results are cached.
        return getEntityStorage().getOrderCategories();
    }

    @Override
    public OrderCategory getOrderCategory(int id) {
        return getEntityStorage().getOrderCategory(id);
    }

    @Override
    public List<Priority> getOrderPriorities() {
        return getEntityStorage().getOrderPriorities();
    }

    @Override
    public Priority getOrderPriority(int id) {
        return getEntityStorage().getOrderPriority(id);
    }
    
    public OrderStorage<? extends OrderEntity> getEntityStorage() {
        return _entityStorage;
    }

    public void setEntityStorage(OrderStorage<? extends OrderEntity> entityStorage) {
        this._entityStorage = entityStorage;
    }
    
    public Class<? extends OrderEntity> getEntityClass() {
        return _entityClass;
    }

    public void setEntityClass(Class<? extends OrderEntity> entity) {
        this._entityClass = entity;
    }
    
    public IStatusMediator getStatusMediator() {
        return _statusMediator;
    }

    public void setStatusMediator(IStatusMediator statusMediator) {
        this._statusMediator = statusMediator;
    }

    protected enum OrderEvent {
        UPDATED, ADDED, REMOVED
    }

}
