/*
 * Keeps orders in a local SQL table and answers the synchronization module's create, update,
 * delete and read callbacks from it. The constructor stores the database wrapper and then creates
 * the order item, priority and category tables if they are missing. Sync callbacks go through
 * createWithReturn, updateWithReturn, deleteWithReturn and read, which turn entities of type T
 * into rows and rows back into orders. Rebuilding an order from a row also looks up its category
 * and priority rows and asks the application's status mediator module for its status type.
 * Successful creates and updates notify the registered change listeners, and the listener list is
 * locked on every access.
 */
package se.calvedor.mwl.ordermediator;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import se.calvedor.mwl.common.OrderCategory;
import se.calvedor.mwl.common.OrderItem;
import se.calvedor.mwl.common.Priority;
import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeCreatedException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeDeletedException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeUpdatedException;
import se.calvedor.mwl.exceptions.ObjectNotFoundException;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IStatusMediator;
import se.calvedor.mwl.util.Log;
import se.velrivio.core.Application;
import se.velrivio.core.storage.ObjectType;
import se.velrivio.core.storage.StorageBase;
import se.velrivio.synchronization.ChangeEventArgs;
import se.velrivio.synchronization.CreateArgs;
import se.velrivio.synchronization.DeleteArgs;
import se.velrivio.synchronization.EntityFilter;
import se.velrivio.synchronization.Filter;
import se.velrivio.synchronization.ISynchronizable;
import se.velrivio.synchronization.Operation;
import se.velrivio.synchronization.SynchronizedStorageBase;
import se.velrivio.synchronization.SynchronizedStorageException;
import se.velrivio.synchronization.UpdateArgs;

/**
 * T is the concrete entity type. Entities arriving as ISynchronizable are cast to it in
 * createWithReturn and updateWithReturn, so an entity that is not an OrderEntity fails there with
 * a ClassCastException.
 */
public class OrderStorage<T extends OrderEntity> extends SynchronizedStorageBase<T>
{
    /**
     * These names are used both in the CREATE TABLE statements below and in every query, so a
     * column rename has to keep both in step.
     */
    protected static final String T_NAME_MWL_ORDER_ITEM = "MWL_Order_Item";
    protected static final String C_NAME_MWL_ORDER_ITEM_ID = "_id";
    protected static final String C_NAME_MWL_ORDER_ITEM_DESCRIPTION = "Description";
    protected static final String C_NAME_MWL_ORDER_ITEM_CREATED_DATETIME = "CreatedDateTime";
    protected static final String C_NAME_MWL_ORDER_ITEM_CREATED_BY_NAME = "CreatedByName";
    protected static final String C_NAME_MWL_ORDER_ITEM_EXTERNAL_ID = "ExternalId";
    protected static final String C_NAME_MWL_ORDER_ITEM_CATEGORY_ID = "CategoryId";
    protected static final String C_NAME_MWL_ORDER_ITEM_STATUS_ID = "StatusId";
    protected static final String C_NAME_MWL_ORDER_ITEM_PRIORITY_ID = "PriorityId";
    protected static final String C_NAME_MWL_ORDER_ITEM_CREATED_BY_ID = "CreatedById";
    protected static final String C_NAME_MWL_ORDER_ITEM_ASSIGNED_TO = "AssignedTo";
    protected static final String C_NAME_MWL_ORDER_ITEM_LONGITUDE = "Longitude";
    protected static final String C_NAME_MWL_ORDER_ITEM_LATITUDE = "Latitude";
    protected static final String T_NAME_MWL_ORDER_PRIORITY = "MWL_Order_Priority";
    protected static final String C_NAME_MWL_ORDER_PRIORITY_ID = "_id";
    protected static final String C_NAME_MWL_ORDER_PRIORITY_PRIORITY = "Priority";
    protected static final String C_NAME_MWL_ORDER_PRIORITY_DESCRIPTION = "Description";
    protected static final String T_NAME_MWL_ORDER_CATEGORY = "MWL_Order_Category";
    protected static final String C_NAME_MWL_ORDER_CATEGORY_ID = "_id";
    protected static final String C_NAME_MWL_ORDER_CATEGORY_NAME = "Name";
    protected static final String C_NAME_MWL_ORDER_CATEGORY_DESCRIPTION = "Description";
    /**
     * The database wrapper that every query, insert, update, delete and table check goes through.
     */
    private StorageBase _storage;
    /**
     * Every add, remove and notify locks on this list, so registration from other threads does not
     * race with an ongoing notification.
     */
    private final List<OnEntityChangedListener> _listeners = new ArrayList<OnEntityChangedListener>();

    /**
     * setStorage has to run first, because each table creation method calls getStorage(). The
     * three tables have no foreign keys, so their creation order does not matter.
     */
    public OrderStorage(StorageBase storage) {
		setStorage(storage);
        createOrderTable();
        createMWLOrderPriorityTable();
        createMWLOrderCategoryTable();
    }

	/**
	 * Inserts the entities one at a time. The first ObjectCouldNotBeCreatedException ends the
	 * loop, and rows inserted before it stay in the table.
	 */
	@Override
	protected void onCreate(List<ISynchronizable> entities, CreateArgs createArgs) throws SynchronizedStorageException 
	{
		try {
				for(ISynchronizable entity : entities) {
					createWithReturn(entity);
					
					Log.information("The Order with id " + entity.getGuid().toString() + " created via sync module create.");
				}
			} catch (ObjectCouldNotBeCreatedException e) {
				Log.error("Error inserting Order.", e);
				// The failure is rethrown as the sync module's exception type, so the caller sees
				// the create as failed.
				throw new SynchronizedStorageException(e);
			}
	}

	/**
	 * The stored order is read before the write so listeners get both the old and the new version.
	 * A missing id makes read throw ObjectNotFoundException, which the catch-all wraps like any
	 * other failure.
	 */
	@Override
	protected void onUpdate(ISynchronizable entity, UpdateArgs updateArgs) throws SynchronizedStorageException 
	{
		try {
			IOrder order = read(entity.getGuid().toString());
			
			// oldEntity is built from the row as it was before this update, which is why read must
			// come before updateWithReturn.
			ISynchronizable oldEntity = createOrderEntity(order);
			updateWithReturn(entity, oldEntity);
			
			Log.information("The Order with id " + entity.getGuid().toString() + " updated via sync module update.");
		}
		catch(Exception ex)
		{
			Log.error("Order update failed.", ex);
			throw new SynchronizedStorageException(ex);
		}
	}

	/**
	 * Deletes by the entity's UUID. Exceptions from the delete are logged and rethrown as
	 * SynchronizedStorageException.
	 */
	@Override
	protected void onDelete(UUID uuid, DeleteArgs deleteArgs) throws SynchronizedStorageException 
	{
		try {
			deleteWithReturn(uuid);
			
			Log.information("The Order with id " + uuid.toString() + " deleted via sync module delete.");
		} 
		catch (Exception e) {
			Log.error("Error deleting Order.", e);
			throw new SynchronizedStorageException(e);			
		}
	}

	/**
	 * Looks up each id with read and wraps every order it finds with createOrderEntity. An id that
	 * is missing or cannot be built makes read throw; that is logged and the id is skipped, so the
	 * result can be shorter than the input.
	 */
	@Override
	protected List<ISynchronizable> onRead(List<UUID> ids) throws SynchronizedStorageException 
	{
		List<ISynchronizable> resultList = null;
		
		// Both a null list and an empty list return null, not an empty list, so callers must check
		// for null.
		if (ids != null && ids.size() > 0) {
			resultList = new ArrayList<ISynchronizable>();

			for (UUID uuid : ids) {
				try {
					IOrder order = read(uuid.toString());
					
					if(order != null)
					{
						ISynchronizable entity = createOrderEntity(order);
						resultList.add(entity);
					}
				} catch(Exception e) {
					Log.error("Could not create synchronizable list from entities",e);
				}
			}
		}
		
		return resultList;
	}

	/**
	 * Builds a SELECT with one AND-joined condition per filter. Property names are bracket-quoted,
	 * values are bound as parameters, and each matching row is then loaded in full through read.
	 */
	@Override
	protected List<ISynchronizable> onRead(EntityFilter filter) throws SynchronizedStorageException 
	{
		StringBuilder sql = new StringBuilder();
		List<String> args = new ArrayList<String>();
        // The table name is written literally here rather than through T_NAME_MWL_ORDER_ITEM, so a
        // table rename must change this string too.
        sql.append("SELECT * from [MWL_Order_Item] ");

        if (filter != null && filter.getFilterList() != null && filter.getFilterList().size() > 0) {
            sql.append("WHERE ");

            // filterCount tracks the position so " AND " goes between conditions and ";" only
            // after the last. For example, filters Description = "x" and PriorityId > 2 give WHERE
            // [Description] = ? AND [PriorityId] > ?; with args "x" and "2".
            int filterCount = 0;
            for (Filter f : filter.getFilterList()) {
                filterCount += 1;
                // The operator is added as given, unquoted, so it must be a valid SQL comparison
                // token such as "=" or ">".
                sql.append(quoteIdentifier(String.valueOf(f.getPropertyName())) + " " + f.getOperator() + " ?");
                // Each value is bound as text through String.valueOf, in the same order as its "?"
                // placeholder.
                args.add(String.valueOf(f.getValue()));

                if (filterCount < filter.getFilterList().size()) {
                    sql.append(" AND ");
                } else {
                    sql.append(";");
                }
            }
        }

        // With no filters, args is an empty array and the query returns every row.
        Cursor cursor = getStorage().rawQuery(sql.toString(), args.toArray(new String[args.size()]));
       
        List<ISynchronizable> result = new ArrayList<ISynchronizable>();
        
        if(cursor != null && cursor.moveToFirst()) {
            do {
            	try {
                    // Only _id is taken from this row. The full order comes from a second query
                    // through read, so it uses the same mapping as a single read.
                    String id = cursor.getString(cursor.getColumnIndex(C_NAME_MWL_ORDER_ITEM_ID));
                    ISynchronizable entity = createOrderEntity(read(id));
                    if(entity != null) {
                        result.add(entity);
                    }
                } catch (Exception e) {
                	// A row that cannot be loaded is logged and left out, and iteration continues
                	// with the next row.
                	Log.error("Could not create synchronizable list from filter",e);
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
        
		return result;
	}
	
	/**
	 * A subclass can override this to wrap orders in its own entity type. Both onRead overloads
	 * and onUpdate build their entities through it.
	 */
	protected OrderEntity createOrderEntity(IOrder order) {
		return new OrderEntity(order);
	}

	/**
	 * Wraps the name in square brackets and doubles any "]" inside, so the name cannot close the
	 * bracket early. For example, a]b becomes [a]]b].
	 */
	private static String quoteIdentifier(String name) {
		return "[" + name.replace("]", "]]") + "]";
	}

	/**
	 * Uses the same WHERE building as onRead(EntityFilter) but selects only _id and parses each
	 * value with UUID.fromString.
	 */
	@Override
	protected List<UUID> onReadIds(EntityFilter filter) throws SynchronizedStorageException 
	{
		StringBuilder sql = new StringBuilder();
		List<String> args = new ArrayList<String>();
        sql.append("SELECT _id from [MWL_Order_Item] ");

        if (filter != null && filter.getFilterList() != null && filter.getFilterList().size() > 0) {
            sql.append("WHERE ");

            int filterCount = 0;
            for (Filter f : filter.getFilterList()) {
                filterCount += 1;
                sql.append(quoteIdentifier(String.valueOf(f.getPropertyName())) + " " + f.getOperator() + " ?");
                args.add(String.valueOf(f.getValue()));

                if (filterCount < filter.getFilterList().size()) {
                    sql.append(" AND ");
                } else {
                    sql.append(";");
                }
            }
        }

        Cursor cursor = getStorage().rawQuery(sql.toString(), args.toArray(new String[args.size()]));

        List<UUID> result = new ArrayList<UUID>();
        
        // The finally closes the cursor even when UUID.fromString throws IllegalArgumentException
        // on an _id that is not a UUID. That exception is not caught here and ends the call.
        try {
        if(cursor != null && cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex(C_NAME_MWL_ORDER_ITEM_ID));
                result.add(UUID.fromString(id));
            } while (cursor.moveToNext());
        }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

		return result;
	}

	/**
	 * The same listener can be added twice and is then notified twice per event.
	 */
	@Override
	public void addOnEntityChangedListener(OnEntityChangedListener onEntityChangedListener) 
	{
		synchronized (_listeners) 
        {
            _listeners.add(onEntityChangedListener);
        }
	}

	/**
	 * ArrayList.remove removes only the first matching entry, so a listener added twice needs two
	 * removals.
	 */
	@Override
	public void removeOnEntityChangedListener(OnEntityChangedListener onEntityChangedListener) 
	{
		synchronized (_listeners) 
		{
			_listeners.remove(onEntityChangedListener);
        }
	}
	
	/**
	 * Writes every field of the entity as a new row and returns its order id, or null when the
	 * insert fails. The category, status type and priority are stored by id only, so each of those
	 * getters must return a non-null object.
	 */
	public String createWithReturn(ISynchronizable entity) throws ObjectCouldNotBeCreatedException 
	{
		Log.debug("Creating OrderEntity " + entity.getGuid());
		 
    	T orderEntity = (T) entity;
    	String createdOrderId = null;
    	
    	ContentValues values = new ContentValues();

        values.put(C_NAME_MWL_ORDER_ITEM_ID, orderEntity.getOrderId());
        values.put(C_NAME_MWL_ORDER_ITEM_DESCRIPTION, orderEntity.getDescription());
        // The created date is stored as epoch milliseconds, even though the column is declared
        // TEXT. createOrderItemFromCursor reads it back with getLong.
        values.put(C_NAME_MWL_ORDER_ITEM_CREATED_DATETIME, orderEntity.getCreated().getTime());
        values.put(C_NAME_MWL_ORDER_ITEM_CREATED_BY_NAME, orderEntity.getCreatedByName());
        values.put(C_NAME_MWL_ORDER_ITEM_EXTERNAL_ID, orderEntity.getExternalId());
        values.put(C_NAME_MWL_ORDER_ITEM_CATEGORY_ID, orderEntity.getCategory().getId());
        values.put(C_NAME_MWL_ORDER_ITEM_STATUS_ID, orderEntity.getStatusType().getId());
        values.put(C_NAME_MWL_ORDER_ITEM_PRIORITY_ID, orderEntity.getPriority().getId());
        values.put(C_NAME_MWL_ORDER_ITEM_CREATED_BY_ID, orderEntity.getCreatedBy());
        values.put(C_NAME_MWL_ORDER_ITEM_ASSIGNED_TO, orderEntity.getAssignedTo());
        values.put(C_NAME_MWL_ORDER_ITEM_LONGITUDE,Double.valueOf(orderEntity.getLongitude()));
        values.put(C_NAME_MWL_ORDER_ITEM_LATITUDE,Double.valueOf(orderEntity.getLatitude()));

        // Insert the new row and notify the listeners if it succeeded
        if (getStorage().insert(T_NAME_MWL_ORDER_ITEM, values) > -1) {
        	// This branch runs only when insert returned a value above -1. Otherwise null is
        	// returned and no CREATED event is raised.
        	createdOrderId = orderEntity.getOrderId();
            ChangeEventArgs eventArgs = new ChangeEventArgs();
            eventArgs.setEntityChange(Operation.CREATED);
            eventArgs.setId(orderEntity.getGuid());
            // The event's entity type is the runtime class's simple name, so a subclass of
            // OrderEntity reports its own name.
            eventArgs.setEntityType(orderEntity.getClass().getSimpleName());
            notifyOnEntityChangedListeners(eventArgs);
        }

        return createdOrderId;
	}
	/**
	 * Checks that a row with the entity's order id exists, then overwrites every column except
	 * _id, so an order's id never changes. Returns true and raises an UPDATED event carrying the
	 * new and old entities only when the update changed at least one row.
	 */
	public boolean updateWithReturn(ISynchronizable entity, ISynchronizable oldEntity) throws ObjectCouldNotBeUpdatedException, ObjectNotFoundException {
		Log.debug("Updating OrderEntity " + entity.getGuid());
		
    	T orderEntity = (T) entity;
    	boolean result = false;
    	Cursor cursor = null;
		try {
			//First check if the object exists
            String selection = C_NAME_MWL_ORDER_ITEM_ID + "=?";
            // The order id is matched as text against _id, the same key createWithReturn wrote.
            String[] selectionArgs = new String[] { String.valueOf(orderEntity.getOrderId()) };
            
            cursor = getStorage().query(false, T_NAME_MWL_ORDER_ITEM, null, selection, selectionArgs, null, null, null, null);
            
            if(cursor != null && cursor.getCount() > 0) {
                ContentValues values = new ContentValues();

                values.put(C_NAME_MWL_ORDER_ITEM_DESCRIPTION, orderEntity.getDescription());
                values.put(C_NAME_MWL_ORDER_ITEM_CREATED_DATETIME, orderEntity.getCreated().getTime());
                values.put(C_NAME_MWL_ORDER_ITEM_CREATED_BY_NAME, orderEntity.getCreatedByName());
                values.put(C_NAME_MWL_ORDER_ITEM_EXTERNAL_ID, orderEntity.getExternalId());
                values.put(C_NAME_MWL_ORDER_ITEM_CATEGORY_ID, orderEntity.getCategory().getId());
                values.put(C_NAME_MWL_ORDER_ITEM_STATUS_ID, orderEntity.getStatusType().getId());
                values.put(C_NAME_MWL_ORDER_ITEM_PRIORITY_ID, orderEntity.getPriority().getId());
                values.put(C_NAME_MWL_ORDER_ITEM_CREATED_BY_ID, orderEntity.getCreatedBy());
                values.put(C_NAME_MWL_ORDER_ITEM_ASSIGNED_TO, orderEntity.getAssignedTo());
                values.put(C_NAME_MWL_ORDER_ITEM_LONGITUDE,Double.valueOf(orderEntity.getLongitude()));
                values.put(C_NAME_MWL_ORDER_ITEM_LATITUDE,Double.valueOf(orderEntity.getLatitude()));

                if (getStorage().update(T_NAME_MWL_ORDER_ITEM, values, selection, selectionArgs) > 0) {
                    result = true;
                }
                
                if(result)
                {
                	ChangeEventArgs eventArgs = new ChangeEventArgs();
                	eventArgs.setEntityChange(Operation.UPDATED);
                	eventArgs.setId(orderEntity.getGuid());
                	eventArgs.setEntityType(orderEntity.getClass().getSimpleName());
                	eventArgs.setNewEntity(orderEntity);
                	eventArgs.setOldEntity(oldEntity);
                	notifyOnEntityChangedListeners(eventArgs);
                }
            } else {
            	String message = "Could not find the order to update";
            	Log.error(message);
            	// This exception is thrown inside the try, so the catch-all below catches it and
            	// callers receive it wrapped in ObjectCouldNotBeUpdatedException.
            	throw new ObjectNotFoundException(message);
            }
        } catch (Exception ex) {
        	throw new ObjectCouldNotBeUpdatedException(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;

	}

	/**
	 * Deletes every row whose _id equals the UUID's text and returns whether any row was removed.
	 * A missing id gives false rather than an exception, and no change event is raised.
	 */
	public boolean deleteWithReturn(UUID entityId) throws ObjectCouldNotBeDeletedException, ObjectNotFoundException {

		Log.debug("Deleting OrderEntity " + entityId);
		
		int affectedRows = getStorage().delete(T_NAME_MWL_ORDER_ITEM, C_NAME_MWL_ORDER_ITEM_ID + "=?", new String[] { String.valueOf(entityId) });

		return (affectedRows != 0);

	}
	
	/**
	 * Returns the order with this id or throws ObjectNotFoundException; it never returns null. The
	 * exception covers both a missing row and a row that could not be built, for example when the
	 * status mediator is absent.
	 */
	public IOrder read(String id) throws ObjectNotFoundException
	{
		IOrder order = null;
		
		Cursor cursor = null;
            String selection = C_NAME_MWL_ORDER_ITEM_ID + "=?";
            String[] selectionArgs = new String[] { String.valueOf(id) };
            
            try {
                cursor = getStorage().query(false, T_NAME_MWL_ORDER_ITEM, null, selection, selectionArgs, null, null, null, null);

                if(cursor != null && cursor.moveToFirst()) {
                	// Only the first matching row is used when several rows share the same _id.
                	order = createOrderItemFromCursor(cursor);
                }

            } catch (ObjectCouldNotBeCreatedException e) {
            	throw new ObjectNotFoundException(e);
            }finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            
            if(order == null)
            	throw new ObjectNotFoundException("object not found in db with id " + id);
            
            return order;	
	}
	
	/**
	 * Reads every row with a DISTINCT query and builds an order from each. A row that cannot be
	 * built is logged and left out instead of failing the whole list.
	 */
	public List<IOrder> readAll() 
	{
		List<IOrder> result = null;

        Cursor cursor = getStorage().query(true, T_NAME_MWL_ORDER_ITEM, null, null, null, null, null, null, null);

        result  =  new ArrayList<IOrder>();
        
        if(cursor.moveToFirst()) {
            do {
                
                try {
                    result.add(createOrderItemFromCursor(cursor));
                } catch (ObjectCouldNotBeCreatedException e) {
                	Log.error("Object could not be created when reading all objects", e);
                }

            } while (cursor.moveToNext());
        }
        
        if(cursor != null) {
            cursor.close();
        }

        return result;
	}
	
	/**
	 * Creates the object through the createOrderItem hook and then fills it column by column. Each
	 * row costs extra queries for its category and priority, plus a status lookup through the
	 * application's module registry.
	 */
	protected IOrder createOrderItemFromCursor(Cursor cursor) throws ObjectCouldNotBeCreatedException {
		IOrder orderItem;
		
        orderItem= createOrderItem();

        orderItem.setId(cursor.getString(cursor.getColumnIndex(C_NAME_MWL_ORDER_ITEM_ID)));
        orderItem.setDescription(cursor.getString(cursor.getColumnIndex(C_NAME_MWL_ORDER_ITEM_DESCRIPTION)));

        Date createdDateTime = new Date(cursor.getLong(cursor.getColumnIndex(C_NAME_MWL_ORDER_ITEM_CREATED_DATETIME)));
        orderItem.setCreated(createdDateTime);

        orderItem.setCreatedByName(cursor.getString(cursor.getColumnIndex(C_NAME_MWL_ORDER_ITEM_CREATED_BY_NAME)));
        orderItem.setExternalId(cursor.getString(cursor.getColumnIndex(C_NAME_MWL_ORDER_ITEM_EXTERNAL_ID)));

        // getOrderCategory never returns null, so an unknown category id gives a placeholder
        // category instead of an error.
        OrderCategory category = getOrderCategory(cursor.getInt(cursor.getColumnIndex(C_NAME_MWL_ORDER_ITEM_CATEGORY_ID)));
        
        orderItem.setCategory(category);

        //Get the status type from the status mediator
        int statusId = cursor.getInt(cursor.getColumnIndex(C_NAME_MWL_ORDER_ITEM_STATUS_ID));
		IStatusMediator _statusMediator = Application.getInstance().getModules().get(IStatusMediator.class);
		
		// Without a registered status mediator no order can be built. The checked exception lets
		// read report the row as not found and readAll skip it.
		if(_statusMediator == null) {
			throw new ObjectCouldNotBeCreatedException("Status mediator is null!");
		}
		
        Type type = _statusMediator.getType(statusId);
        
        orderItem.setStatusType(type);

        Priority priority = getOrderPriority(cursor.getInt(cursor.getColumnIndex(C_NAME_MWL_ORDER_ITEM_PRIORITY_ID)));
        
        orderItem.setPriority(priority);

        orderItem.setCreatedBy(cursor.getInt(cursor.getColumnIndex(C_NAME_MWL_ORDER_ITEM_CREATED_BY_ID)));
        orderItem.setAssignedTo(cursor.getInt(cursor.getColumnIndex(C_NAME_MWL_ORDER_ITEM_ASSIGNED_TO)));
        
        // Longitude and latitude are read as strings and parsed with Float.valueOf, so the doubles
        // stored by create and update come back at float precision. A NULL column gives a null
        // string, and Float.valueOf then throws NullPointerException, which is not the checked
        // exception the callers catch.
        orderItem.setLongitude(Float.valueOf(cursor.getString(cursor.getColumnIndex(C_NAME_MWL_ORDER_ITEM_LONGITUDE))).floatValue());
        orderItem.setLatitude(Float.valueOf(cursor.getString(cursor.getColumnIndex(C_NAME_MWL_ORDER_ITEM_LATITUDE))).floatValue());
        
        return orderItem;
	}

	/**
	 * Returns true when at least one row has the order's id. Only getId is used, so the other
	 * fields are not compared.
	 */
	public boolean contains(IOrder order) 
	{
		boolean orderExistStatus = false;

        String selection = C_NAME_MWL_ORDER_ITEM_ID + "=?";
        String[] selectionArgs = new String[] { String.valueOf(order.getId()) };

        Cursor cursor = getStorage().query(false, T_NAME_MWL_ORDER_ITEM, null, selection, selectionArgs, null, null, null, null);
        
        if(cursor.moveToFirst()) {
            orderExistStatus = true;
        }

        cursor.close();
		
        return orderExistStatus;
	}

	/**
	 * Returns every category row. A query failure is logged and the list built so far is returned,
	 * which may be empty.
	 */
	public List<OrderCategory> getOrderCategories() {
        List<OrderCategory> categories = new ArrayList<OrderCategory>();

        Cursor cursor = null;
        try {
            cursor = getStorage().query(false, T_NAME_MWL_ORDER_CATEGORY, null, null, null, null, null, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                do {
                    OrderCategory category = new OrderCategory();
                    
                    category.setId(cursor.getInt(cursor.getColumnIndex(C_NAME_MWL_ORDER_CATEGORY_ID)));
                    category.setName(cursor.getString(cursor.getColumnIndex(C_NAME_MWL_ORDER_CATEGORY_NAME)));
                    category.setDescription(cursor.getString(cursor.getColumnIndex(C_NAME_MWL_ORDER_CATEGORY_DESCRIPTION)));

                    categories.add(category);
                } while(cursor.moveToNext());
            }
        } catch (Exception ex) {
            Log.error("Error executing query on table :" + T_NAME_MWL_ORDER_CATEGORY, ex);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return categories;
    }

    /**
     * Returns the category with this id, or a placeholder with the requested id and the name
     * "Unknown" when no row matches or the query fails. For example, id 7 with no row gives
     * category 7 named "Unknown" with no description.
     */
    public OrderCategory getOrderCategory(int id) {
        OrderCategory category = null;
        Cursor categoryCursor = null;
        try {
            // The int id is written into the selection text rather than bound as an argument.
            String selection = C_NAME_MWL_ORDER_CATEGORY_ID + "=" + Integer.toString(id);

            categoryCursor = getStorage().query(true, T_NAME_MWL_ORDER_CATEGORY, null, selection, null, null, null, null, null);

            if(categoryCursor != null && categoryCursor.moveToFirst()){
                category = new OrderCategory();
                category.setId(categoryCursor.getInt(categoryCursor.getColumnIndex(C_NAME_MWL_ORDER_CATEGORY_ID)));
                category.setName(categoryCursor.getString(categoryCursor.getColumnIndex(C_NAME_MWL_ORDER_CATEGORY_NAME)));
                category.setDescription(categoryCursor.getString(categoryCursor.getColumnIndex(C_NAME_MWL_ORDER_CATEGORY_DESCRIPTION)));
            }
        } catch (Exception ex) {
            Log.error("Error executing query on table :" + T_NAME_MWL_ORDER_CATEGORY, ex);
        } finally {
            if(categoryCursor != null) {
                categoryCursor.close();
            }
        }

        if(category == null) {
            category = new OrderCategory();
            category.setId(id);
            category.setName("Unknown");
        }

        return category;
    }

    /**
     * Returns every priority row. A query failure is logged and the list built so far is returned.
     */
    public List<Priority> getOrderPriorities() {
        List<Priority> priorities = new ArrayList<Priority>();

        Cursor priorityCursor = null;
        try {
            priorityCursor = getStorage().query(false, T_NAME_MWL_ORDER_PRIORITY, null, null, null, null, null, null, null);

            if(priorityCursor != null && priorityCursor.moveToFirst()) {
                do {
                    Priority priority = new Priority();

                    priority.setId(priorityCursor.getInt(priorityCursor.getColumnIndex(C_NAME_MWL_ORDER_PRIORITY_ID)));
                    priority.setPriority(priorityCursor.getInt(priorityCursor.getColumnIndex(C_NAME_MWL_ORDER_PRIORITY_PRIORITY)));
                    priority.setDescription(priorityCursor.getString(priorityCursor.getColumnIndex(C_NAME_MWL_ORDER_PRIORITY_DESCRIPTION)));

                    priorities.add(priority);
                } while (priorityCursor.moveToNext());
            }
        } catch (Exception ex) {
            Log.error("Error executing query on table :" + T_NAME_MWL_ORDER_PRIORITY,ex);
        } finally {
            if(priorityCursor != null){
                priorityCursor.close();
            }
        }

        return priorities;
    }

    /**
     * Returns the priority with this id, or a placeholder when none is found. Unlike the category
     * fallback, it sets the description, not a name, to "Unknown" and leaves the priority value
     * unset.
     */
    public Priority getOrderPriority(int id) {
        Priority priority = null;

        Cursor priorityCursor = null;
        try {
            String selection = C_NAME_MWL_ORDER_PRIORITY_ID + "=" + Integer.toString(id);
            priorityCursor = getStorage().query(true, T_NAME_MWL_ORDER_PRIORITY, null, selection, null, null, null, null, null);
            if(priorityCursor != null && priorityCursor.moveToFirst()){
                priority = new Priority();

                priority.setId(priorityCursor.getInt(priorityCursor.getColumnIndex(C_NAME_MWL_ORDER_PRIORITY_ID)));
                priority.setPriority(priorityCursor.getInt(priorityCursor.getColumnIndex(C_NAME_MWL_ORDER_PRIORITY_PRIORITY)));
                priority.setDescription(priorityCursor.getString(priorityCursor.getColumnIndex(C_NAME_MWL_ORDER_PRIORITY_DESCRIPTION)));
            }
        } catch (Exception ex) {
            Log.error("Error executing query on table :" + T_NAME_MWL_ORDER_PRIORITY,ex);
        } finally {
            if(priorityCursor != null){
                priorityCursor.close();
            }
        }

        if(priority == null) {
            priority = new Priority();
            priority.setId(id);
            priority.setDescription("Unknown");
        }

        return priority;
    }

	
	/**
	 * A subclass can override this to return its own IOrder implementation.
	 * createOrderItemFromCursor fills whatever this returns.
	 */
	protected IOrder createOrderItem() throws ObjectCouldNotBeCreatedException {
        return new OrderItem();
    }
	
	/**
	 * Creates the table only when it does not exist. An existing table is never altered, so a
	 * column added here does not reach databases that already have the table.
	 */
	protected void createOrderTable() 
	{
		if(!getStorage().objectExists(T_NAME_MWL_ORDER_ITEM, ObjectType.Table)) 
		{
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE " + T_NAME_MWL_ORDER_ITEM + " (");
            // _id is plain TEXT with no PRIMARY KEY or UNIQUE constraint, so the table itself
            // allows two rows with the same id. Update and delete by _id then affect every such
            // row.
            sql.append(C_NAME_MWL_ORDER_ITEM_ID + " TEXT ,");
            sql.append(C_NAME_MWL_ORDER_ITEM_DESCRIPTION + " TEXT,");
            sql.append(C_NAME_MWL_ORDER_ITEM_CREATED_DATETIME + " TEXT,");
            sql.append(C_NAME_MWL_ORDER_ITEM_CREATED_BY_NAME + " TEXT,");
            sql.append(C_NAME_MWL_ORDER_ITEM_EXTERNAL_ID + " TEXT,");
            sql.append(C_NAME_MWL_ORDER_ITEM_CATEGORY_ID + " INTEGER,");
            sql.append(C_NAME_MWL_ORDER_ITEM_STATUS_ID + " INTEGER,");
            sql.append(C_NAME_MWL_ORDER_ITEM_PRIORITY_ID + " INTEGER,");
            sql.append(C_NAME_MWL_ORDER_ITEM_CREATED_BY_ID + " INTEGER,");
            sql.append(C_NAME_MWL_ORDER_ITEM_ASSIGNED_TO + " INTEGER,");
            sql.append(C_NAME_MWL_ORDER_ITEM_LONGITUDE + " REAL,");
            sql.append(C_NAME_MWL_ORDER_ITEM_LATITUDE + " REAL");
            sql.append(")");

            getStorage().execSQL(sql.toString());
            
            Log.debug("Created " + T_NAME_MWL_ORDER_ITEM );
		} else {
			Log.information("Table creation skipped, MWL_Order_Item table already exists");
		}
	}
	
	/**
	 * The priority and category tables get autoincrementing integer ids. Nothing in this class
	 * inserts into them, so lookups fall back to "Unknown" until another component fills them.
	 */
	protected void createMWLOrderPriorityTable() 
	{
		if(!getStorage().objectExists(T_NAME_MWL_ORDER_PRIORITY, ObjectType.Table)) {
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE " + T_NAME_MWL_ORDER_PRIORITY + " (");
            sql.append(C_NAME_MWL_ORDER_PRIORITY_ID + " integer PRIMARY KEY AUTOINCREMENT ,");
            sql.append(C_NAME_MWL_ORDER_PRIORITY_PRIORITY + " integer ,");
            sql.append(C_NAME_MWL_ORDER_PRIORITY_DESCRIPTION + " TEXT");
            sql.append(");");

            getStorage().execSQL(sql.toString());

            Log.information( T_NAME_MWL_ORDER_PRIORITY + " table created successfully");
        } else {
        	Log.information("Table creation skipped, MWL_Order_Priority table already exists");
        }
		
	}
	
	protected void createMWLOrderCategoryTable() 
	{
        if(!getStorage().objectExists(T_NAME_MWL_ORDER_CATEGORY, ObjectType.Table)) {
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE " + T_NAME_MWL_ORDER_CATEGORY + " (");
            sql.append(C_NAME_MWL_ORDER_CATEGORY_ID + " integer PRIMARY KEY AUTOINCREMENT ,");
            sql.append(C_NAME_MWL_ORDER_CATEGORY_NAME + " TEXT ,");
            sql.append(C_NAME_MWL_ORDER_CATEGORY_DESCRIPTION + " TEXT");
            sql.append(");");

            getStorage().execSQL(sql.toString());

            Log.information( T_NAME_MWL_ORDER_CATEGORY + " table created successfully");
        } else {
        	Log.information("Table creation skipped, MWL_Order_Category table already exists");
        }
	}
	
	/**
	 * Listeners run on the caller's thread while the list lock is held. Another thread's add or
	 * remove waits until every listener returns. A listener that adds or removes a listener from
	 * inside onEntityChanged gets the lock again, because Java locks are reentrant, and then
	 * changes the list mid-iteration, which throws ConcurrentModificationException.
	 */
	private void notifyOnEntityChangedListeners(ChangeEventArgs eventArgs) {
        synchronized (_listeners) 
        {
	        if (_listeners != null) {
	        	 for (OnEntityChangedListener onEntityChangedListener : _listeners) 
	         	 {
	        		 onEntityChangedListener.onEntityChanged(eventArgs);
	        	 }
	        	
	        }
        }
    }
	
	public StorageBase getStorage() {
		return _storage;
	}
	
	/**
	 * Tables are created only in the constructor, so swapping the storage later does not create
	 * them in the new database.
	 */
	public void setStorage(StorageBase storage) {
		this._storage = storage;
	}

}
