package dk.albedex.mwl.order;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import dk.albedex.order.DeviationCode;

import java.util.Date;
import java.util.UUID;

import se.calvedor.mwl.exceptions.ObjectCouldNotBeCreatedException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeDeletedException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeUpdatedException;
import se.calvedor.mwl.exceptions.ObjectNotFoundException;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.ordermediator.OrderEntity;
import se.calvedor.mwl.ordermediator.OrderStorage;
import se.calvedor.mwl.util.Log;
import se.velrivio.core.storage.StorageBase;
import se.velrivio.synchronization.ISynchronizable;

/**
 * Keeps the custom fields in a separate Custom_Order table keyed by the order id, while
 * OrderStorage keeps the base order columns. Create, update and delete touch both inside one
 * transaction.
 */
public class CustomOrderStorage extends OrderStorage<CustomOrderEntity> {

	private static final String T_NAME_CUSTOM_ORDER = "Custom_Order";
	private static final String C_NAME_CUSTOM_ORDER_ID = "Id";
	private static final String C_NAME_CUSTOM_ORDER_VERSION = "Version";
	private static final String C_NAME_CUSTOM_ORDER_CREATED = "CreatedAt";
	private static final String C_NAME_CUSTOM_ORDER_UPDATED = "UpdatedAt";
	private static final String C_NAME_CUSTOM_ORDER_RECEIVER_COMPANY_NAME = "ReceiverCompanyName";
	private static final String C_NAME_CUSTOM_ORDER_RECEIVER_ADDRESS = "ReceiverAddress";
	private static final String C_NAME_CUSTOM_ORDER_RECEIVER_ZIPCODE = "ReceiverZipCode";
	private static final String C_NAME_CUSTOM_ORDER_RECEIVER_CITY = "ReceiverCity";
	private static final String C_NAME_CUSTOM_ORDER_RECEIVER_COUNTRY = "ReceiverCountry";
	private static final String C_NAME_CUSTOM_ORDER_SENDER_COMPANY_NAME = "SenderCompanyName";
	private static final String C_NAME_CUSTOM_ORDER_SENDER_ADDRESS = "SenderAddress";
	private static final String C_NAME_CUSTOM_ORDER_SENDER_ZIPCODE = "SenderZipCode";
	private static final String C_NAME_CUSTOM_ORDER_SENDER_CITY = "SenderCity";
	private static final String C_NAME_CUSTOM_ORDER_SENDER_COUNTRY = "SenderCountry";
	private static final String C_NAME_CUSTOM_ORDER_CONTENTS = "Content";
	private static final String C_NAME_CUSTOM_ORDER_WEIGHT = "Weight";
	private static final String C_NAME_CUSTOM_ORDER_VOLUME = "Volume";
	private static final String C_NAME_CUSTOM_ORDER_LOADING_METERS = "LoadingMeters";
	private static final String C_NAME_CUSTOM_ORDER_PACKAGES = "Packages";
	private static final String C_NAME_CUSTOM_ORDER_EARLIEST_PERFORMED = "EarliestPerformedAt";
	private static final String C_NAME_CUSTOM_ORDER_LATEST_PERFORMED = "LatestPerformedAt";
	private static final String C_NAME_CUSTOM_ORDER_CUSTOMER_COMPANY_NAME = "CustomerCompanyName";
	private static final String C_NAME_CUSTOM_ORDER_CUSTOMER_ADDRESS = "CustomerAddress";
	private static final String C_NAME_CUSTOM_ORDER_CUSTOMER_ZIPCODE = "CustomerZipCode";
	private static final String C_NAME_CUSTOM_ORDER_CUSTOMER_CITY = "CustomerCity";
	private static final String C_NAME_CUSTOM_ORDER_CUSTOMER_COUNTRY = "CustomerCountry";
	private static final String C_NAME_CUSTOM_ORDER_ADDITIONAL_INFORMATION = "AdditionalInformation";
	private static final String C_NAME_CUSTOM_ORDER_PRINTED_NAME = "PrintedName";
	private static final String C_NAME_CUSTOM_ORDER_SIGNATURE = "Signature";
	private static final String C_NAME_CUSTOM_ORDER_DEVIATION = "Deviation";
	private static final String C_NAME_CUSTOM_ORDER_TIME_OFFSET = "TimeOffset";

	/**
	 * Constructor for the storage class.
	 * @param storage The {@link StorageBase} object that holds the database.
	 * @throws SQLException
	 */
	public CustomOrderStorage(StorageBase storage) throws SQLException {
		super(storage);
		// Runs on every construction. IF NOT EXISTS makes repeats no-ops, which also means column
		// changes are not applied to an existing table.
		createCustomOrderTable(storage);
	}

	/**
	 * Creating a {@link CustomOrderEntity} object from a {@link CustomOrderItem} object.
	 */
	@Override
	protected OrderEntity createOrderEntity(IOrder order) {
		// Only CustomOrderItem is accepted; any other IOrder throws ClassCastException.
		return new CustomOrderEntity((CustomOrderItem) order);
	}

	/**
	 * Creating a {@link CustomOrderItem} object with no values.
	 */
	@Override
	protected IOrder createOrderItem() {
		return new CustomOrderItem();
	}

	/**
	 * Creating a {@link CustomOrderItem} object from a cursor object.
	 * The Custom_Order table will be searched for the id of the order.
	 * If a row is found then the values of that row are
	 * set on the CustomOrderItem object.
	 * 
	 * @param cursor Cursor with values from the database.
	 */
	@Override
	public IOrder createOrderItemFromCursor(Cursor cursor) throws ObjectCouldNotBeCreatedException {
		CustomOrderItem orderItem;
		// The base class builds the order from the base columns. Its failure is logged and
		// rethrown unchanged.
		try {
			// Creating a CustomOrder from the cursor (which represents all the Base_Order columns).
			orderItem = (CustomOrderItem) super.createOrderItemFromCursor(cursor);
		} catch (ObjectCouldNotBeCreatedException e) {
			Log.error("CustomOrderStorage.createOrderItemFromCursor(Cursor cursor): Error while createOrderItemFromCursor", e);
			throw e;
		}

		// Checking if the orderItem is not null.
		if (orderItem == null) {
			Log.error("Object could not be created. orderItem == null");
			throw new ObjectCouldNotBeCreatedException("Object could not be created. orderItem == null");
		}

		// Searching for the order id in the database.
		String where =  C_NAME_CUSTOM_ORDER_ID + "='" + orderItem.getId() + "'";
		// If no Custom_Order row exists for the id, the item is returned with base values only,
		// and custom fields stay as createOrderItem left them.
		Cursor customOrderCursor = getStorage().query(true, T_NAME_CUSTOM_ORDER, null, where, null, null, null, null, null);

		// If the id is found, getting the values from the row.
		if (customOrderCursor != null && customOrderCursor.moveToFirst()) {
			// The timestamps are read as epoch milliseconds into Date, so getOrderContentValues
			// must write them in the same unit.
			orderItem.setVersion(customOrderCursor.getInt(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_VERSION)));
			orderItem.setOrderCreatedAt(new Date(customOrderCursor.getLong(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_CREATED))));
			orderItem.setOrderUpdatedAt(new Date(customOrderCursor.getLong(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_UPDATED))));

			orderItem.setEarliestPerformedAt(new Date(customOrderCursor.getLong(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_EARLIEST_PERFORMED))));
			orderItem.setLatestPerformedAt(new Date(customOrderCursor.getLong(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_LATEST_PERFORMED))));

			// Each Company is built fresh from its five columns. The column names must match those
			// written in getOrderContentValues.
			Company reciever = new Company();
			reciever.setCompanyName(customOrderCursor.getString(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_RECEIVER_COMPANY_NAME)));
			reciever.setAddress(customOrderCursor.getString(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_RECEIVER_ADDRESS)));
			reciever.setZipCode(customOrderCursor.getString(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_RECEIVER_ZIPCODE)));
			reciever.setCity(customOrderCursor.getString(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_RECEIVER_CITY)));
			reciever.setCountry(customOrderCursor.getString(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_RECEIVER_COUNTRY)));
			orderItem.setReceiver(reciever);

			Company sender = new Company();
			sender.setCompanyName(customOrderCursor.getString(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_SENDER_COMPANY_NAME)));
			sender.setAddress(customOrderCursor.getString(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_SENDER_ADDRESS)));
			sender.setZipCode(customOrderCursor.getString(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_SENDER_ZIPCODE)));
			sender.setCity(customOrderCursor.getString(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_SENDER_CITY)));
			sender.setCountry(customOrderCursor.getString(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_SENDER_COUNTRY)));
			orderItem.setSender(sender);

			Company customer = new Company();
			customer.setCompanyName(customOrderCursor.getString(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_CUSTOMER_COMPANY_NAME)));
			customer.setAddress(customOrderCursor.getString(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_CUSTOMER_ADDRESS)));
			customer.setZipCode(customOrderCursor.getString(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_CUSTOMER_ZIPCODE)));
			customer.setCity(customOrderCursor.getString(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_CUSTOMER_CITY)));
			customer.setCountry(customOrderCursor.getString(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_CUSTOMER_COUNTRY)));
			orderItem.setCustomer(customer);

			orderItem.setContents(customOrderCursor.getString(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_CONTENTS)));

			// Packages is declared TEXT but read with getInt. SQLite converts numeric text such as
			// "3" to 3, and non-numeric text reads as 0.
			orderItem.setPackages(customOrderCursor.getInt(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_PACKAGES)));
			// Weight, volume and loading meters stay strings on both write and read.
			orderItem.setWeight(customOrderCursor.getString(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_WEIGHT)));
			orderItem.setVolume(customOrderCursor.getString(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_VOLUME)));
			orderItem.setLoadingMeters(customOrderCursor.getString(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_LOADING_METERS)));
			orderItem.setAdditionalInformation(customOrderCursor.getString(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_ADDITIONAL_INFORMATION)));

			orderItem.setPrintedName(customOrderCursor.getString(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_PRINTED_NAME)));
			orderItem.setSignature(customOrderCursor.getString(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_SIGNATURE)));
			// The deviation is stored as its integer key (getDeviationCode) and mapped back
			// through DeviationMapWithEdifactKey, so both sides must use the same key.
			orderItem.setDeviation(DeviationCode.DeviationMapWithEdifactKey.get(customOrderCursor.getInt(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_DEVIATION))));
			orderItem.setTimeZoneOffset(customOrderCursor.getInt(customOrderCursor.getColumnIndex(C_NAME_CUSTOM_ORDER_TIME_OFFSET)));
		}

		// Closing the cursor.
		if (customOrderCursor != null) {
			// Closed on both the found and the not-found path.
			customOrderCursor.close();
		}

		// Returns the whole order.
		return orderItem;
	}

	/**
	 * Creating a {@link CustomOrderEntity} object in the user defined storage table.
	 * 
	 * @throws ObjectCouldNotBeCreatedException
	 */
	@Override
	public String createWithReturn(ISynchronizable entity) throws ObjectCouldNotBeCreatedException {
		String resultOfBaseCreateWithReturn;

		// Cast the entity to the correct class
		CustomOrderEntity orderEntity = (CustomOrderEntity) entity;

		// Starting a transaction.
		try {
			// The custom row is inserted before the base order in the same transaction. If either
			// step throws, setTransactionSuccessful is skipped and the finally block ends the
			// transaction without committing.
			getStorage().beginTransaction();

			// Getting the ContentValues object.
			ContentValues orderValues = getOrderContentValues(orderEntity);

			// Inserting the whole order into the database.
			long resultOfInsert = getStorage().insert(T_NAME_CUSTOM_ORDER, orderValues);

			// If the result is -1 then the insertion failed.
			if (resultOfInsert == -1) {
				// Android's insert returns -1 on failure. Throwing here skips the success mark, so
				// nothing is committed.
				throw new ObjectCouldNotBeCreatedException("Error inserting custom order");
			}

			// Inserting the CustomOrder's Base_Order values.
			resultOfBaseCreateWithReturn = super.createWithReturn(entity);

			// Transaction succesful.
			getStorage().setTransactionSuccessful();

			// Information that everything went OK.
			Log.information(resultOfInsert + " orders created.");

		} finally {
			getStorage().endTransaction();
		}
		// The caller gets the base storage's result, not the custom row id.
		return resultOfBaseCreateWithReturn;
	}

	/**
	 * The method creates a {@link ContentValues} object from an 
	 * existing {@link CustomOrderEntity} object.
	 * While doing so it will put the values into the object.
	 * 
	 * @return ContentValues with the values filled in.
	 */
	private ContentValues getOrderContentValues(CustomOrderEntity orderEntity) {
		// Keys must match the column names in createCustomOrderTable, since update and read use
		// the same names.
		ContentValues orderValues = new ContentValues();
		// This value is what the Id lookups in the read, update and delete where clauses compare
		// against.
		orderValues.put(C_NAME_CUSTOM_ORDER_ID, orderEntity.getOrderId());
		orderValues.put(C_NAME_CUSTOM_ORDER_VERSION, orderEntity.getVersion());
		orderValues.put(C_NAME_CUSTOM_ORDER_CREATED, orderEntity.getDsvOrderCreatedAt());
		orderValues.put(C_NAME_CUSTOM_ORDER_UPDATED, orderEntity.getDsvOrderUpdatedAt());

		orderValues.put(C_NAME_CUSTOM_ORDER_EARLIEST_PERFORMED, orderEntity.getEarliestPerformedAt());
		orderValues.put(C_NAME_CUSTOM_ORDER_LATEST_PERFORMED, orderEntity.getLatestPerformedAt());

		orderValues.put(C_NAME_CUSTOM_ORDER_RECEIVER_COMPANY_NAME, orderEntity.getReceiver().getCompanyName());
		orderValues.put(C_NAME_CUSTOM_ORDER_RECEIVER_ADDRESS, orderEntity.getReceiver().getAddress());
		orderValues.put(C_NAME_CUSTOM_ORDER_RECEIVER_ZIPCODE, orderEntity.getReceiver().getZipCode());
		orderValues.put(C_NAME_CUSTOM_ORDER_RECEIVER_CITY, orderEntity.getReceiver().getCity());
		orderValues.put(C_NAME_CUSTOM_ORDER_RECEIVER_COUNTRY, orderEntity.getReceiver().getCountry());

		orderValues.put(C_NAME_CUSTOM_ORDER_SENDER_COMPANY_NAME, orderEntity.getSender().getCompanyName());
		orderValues.put(C_NAME_CUSTOM_ORDER_SENDER_ADDRESS, orderEntity.getSender().getAddress());
		orderValues.put(C_NAME_CUSTOM_ORDER_SENDER_ZIPCODE, orderEntity.getSender().getZipCode());
		orderValues.put(C_NAME_CUSTOM_ORDER_SENDER_CITY, orderEntity.getSender().getCity());
		orderValues.put(C_NAME_CUSTOM_ORDER_SENDER_COUNTRY, orderEntity.getSender().getCountry());

		orderValues.put(C_NAME_CUSTOM_ORDER_CUSTOMER_COMPANY_NAME, orderEntity.getCustomer().getCompanyName());
		orderValues.put(C_NAME_CUSTOM_ORDER_CUSTOMER_ADDRESS, orderEntity.getCustomer().getAddress());
		orderValues.put(C_NAME_CUSTOM_ORDER_CUSTOMER_ZIPCODE, orderEntity.getCustomer().getZipCode());
		orderValues.put(C_NAME_CUSTOM_ORDER_CUSTOMER_CITY, orderEntity.getCustomer().getCity());
		orderValues.put(C_NAME_CUSTOM_ORDER_CUSTOMER_COUNTRY, orderEntity.getCustomer().getCountry());

		orderValues.put(C_NAME_CUSTOM_ORDER_PACKAGES, orderEntity.getPackages());
		orderValues.put(C_NAME_CUSTOM_ORDER_CONTENTS, orderEntity.getContents());
		orderValues.put(C_NAME_CUSTOM_ORDER_WEIGHT, orderEntity.getWeight());
		orderValues.put(C_NAME_CUSTOM_ORDER_VOLUME, orderEntity.getVolume());
		orderValues.put(C_NAME_CUSTOM_ORDER_LOADING_METERS, orderEntity.getLoadingMeters());
		orderValues.put(C_NAME_CUSTOM_ORDER_ADDITIONAL_INFORMATION, orderEntity.getAdditionalInformation());
		orderValues.put(C_NAME_CUSTOM_ORDER_PRINTED_NAME, orderEntity.getPrintedName());
		orderValues.put(C_NAME_CUSTOM_ORDER_SIGNATURE, orderEntity.getSignature());
		// Written as the integer key that createOrderItemFromCursor maps back to a DeviationCode.
		orderValues.put(C_NAME_CUSTOM_ORDER_DEVIATION, orderEntity.getDeviationCode());
		orderValues.put(C_NAME_CUSTOM_ORDER_TIME_OFFSET, orderEntity.getTimeZoneOffset());
		return orderValues;
	}

	/**
	 * Deletes the {@link CustomOrderEntity} object and its base order in the 
	 * database. If there is any problems then a {@link ObjectCouldNotBeDeletedException} 
	 * will be thrown.
	 * 
	 * @param entityId The user defined order entities ID.
	 * 
	 * @return The result of deleting the base order.
	 * @throws ObjectCouldNotBeDeletedException
	 * If the delete of this object fails.
	 */
	@Override
	public boolean deleteWithReturn(UUID entityId) throws ObjectCouldNotBeDeletedException {
		// The custom row is deleted first, then the base order. Any exception becomes
		// ObjectCouldNotBeDeletedException, and the transaction ends uncommitted.
		getStorage().beginTransaction();

		boolean result;
		try {
			// Delete the user defined order
			getStorage().delete(T_NAME_CUSTOM_ORDER, C_NAME_CUSTOM_ORDER_ID + "='" + entityId + "'", null);

			// Delete from base storage
			result = super.deleteWithReturn(entityId);

			// Transaction was succesful.
			getStorage().setTransactionSuccessful();
		} catch (Exception e) {
			throw new ObjectCouldNotBeDeletedException(e);
		} finally {
			getStorage().endTransaction();
		}
		// Only the base delete result is returned. The custom delete's row count is not checked,
		// so a missing custom row does not fail the call.
		return result;
	}

	/**
	 * Updates an existing custom order. If the order does not 
	 * exist then an {@link ObjectCouldNotBeUpdatedException} is thrown.
	 * Returns the result of updating the base order.
	 * @param entity The updated order.
	 * @param oldEntity The old order.
	 * @throws ObjectCouldNotBeUpdatedException
	 * 		If the order cant be found or something else went wrong.
	 */
	@Override
	public boolean updateWithReturn(ISynchronizable entity, ISynchronizable oldEntity) 
			throws ObjectCouldNotBeUpdatedException, ObjectNotFoundException {
		
		// Starting transaction
		getStorage().beginTransaction();
		
		// Cast entity to order
		CustomOrderEntity orderEntity = (CustomOrderEntity) entity;

		// Declared outside the try so the finally block can close it on every path.
		Cursor cursor = null;
		boolean result;
		// The existence check, custom update and base update all run in one transaction. The
		// success mark is set only after the base update returns.
		try {
			// Use cursor to check if object exist else throw ObjectNotFoundException
			String whereStatement = C_NAME_CUSTOM_ORDER_ID + "='" + orderEntity.getOrderId() + "'";
			cursor = getStorage().query(false, T_NAME_CUSTOM_ORDER, null, whereStatement, null, null, null, null, null);
			// This ObjectNotFoundException is caught below and rethrown wrapped, so callers see
			// ObjectCouldNotBeUpdatedException for a missing order too.
			if (cursor == null || cursor.getCount() <= 0) {
				Log.error("Could not find the order to update");
				throw new ObjectNotFoundException("Could not find the order to update");
			}
			
			// Getting new order values
			ContentValues orderValues = getOrderContentValues(orderEntity);
			
			// Updating database.
			int updatedRows = getStorage().update(T_NAME_CUSTOM_ORDER, orderValues, whereStatement, null);
			
			// Updating base order
			result = super.updateWithReturn(entity, oldEntity);
			
			// Setting transaction succesful.
			getStorage().setTransactionSuccessful();
					
			Log.information(updatedRows + " orders updated.");

		} catch (Exception e) {
			Log.error("Object could not be created.");
			e.printStackTrace();
			throw new ObjectCouldNotBeUpdatedException(e);
		} finally {
			// The transaction ends before the cursor closes. Both run even when the update threw.
			getStorage().endTransaction();
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Creating the custom orders table.
	 * 
	 * @param storage The database.
	 * @throws SQLException
	 */
	private void createCustomOrderTable(StorageBase storage) throws SQLException{
		StringBuilder sb = new StringBuilder();

		// Dates use the declared type LONG, which SQLite gives NUMERIC affinity, so the
		// millisecond values written there are stored as integers.
		sb.append("CREATE TABLE IF NOT EXISTS " + T_NAME_CUSTOM_ORDER + " (");
		sb.append(C_NAME_CUSTOM_ORDER_ID + " TEXT, ");
		sb.append(C_NAME_CUSTOM_ORDER_VERSION + " INTEGER, ");
		sb.append(C_NAME_CUSTOM_ORDER_CREATED + " LONG, ");
		sb.append(C_NAME_CUSTOM_ORDER_UPDATED + " LONG, ");

		sb.append(C_NAME_CUSTOM_ORDER_EARLIEST_PERFORMED + " LONG, ");
		sb.append(C_NAME_CUSTOM_ORDER_LATEST_PERFORMED + " LONG, ");

		sb.append(C_NAME_CUSTOM_ORDER_RECEIVER_COMPANY_NAME + " TEXT, ");
		sb.append(C_NAME_CUSTOM_ORDER_RECEIVER_ADDRESS + " TEXT, ");
		sb.append(C_NAME_CUSTOM_ORDER_RECEIVER_ZIPCODE + " TEXT, ");
		sb.append(C_NAME_CUSTOM_ORDER_RECEIVER_CITY + " TEXT, ");
		sb.append(C_NAME_CUSTOM_ORDER_RECEIVER_COUNTRY + " TEXT, ");

		sb.append(C_NAME_CUSTOM_ORDER_SENDER_COMPANY_NAME + " TEXT, ");
		sb.append(C_NAME_CUSTOM_ORDER_SENDER_ADDRESS + " TEXT, ");
		sb.append(C_NAME_CUSTOM_ORDER_SENDER_ZIPCODE + " TEXT, ");
		sb.append(C_NAME_CUSTOM_ORDER_SENDER_CITY + " TEXT, ");
		sb.append(C_NAME_CUSTOM_ORDER_SENDER_COUNTRY + " TEXT, ");

		sb.append(C_NAME_CUSTOM_ORDER_CUSTOMER_COMPANY_NAME + " TEXT, ");
		sb.append(C_NAME_CUSTOM_ORDER_CUSTOMER_ADDRESS + " TEXT, ");
		sb.append(C_NAME_CUSTOM_ORDER_CUSTOMER_ZIPCODE + " TEXT, ");
		sb.append(C_NAME_CUSTOM_ORDER_CUSTOMER_CITY + " TEXT, ");
		sb.append(C_NAME_CUSTOM_ORDER_CUSTOMER_COUNTRY + " TEXT, ");

		sb.append(C_NAME_CUSTOM_ORDER_PACKAGES + " TEXT, ");
		sb.append(C_NAME_CUSTOM_ORDER_CONTENTS + " TEXT, ");
		sb.append(C_NAME_CUSTOM_ORDER_WEIGHT + " TEXT, ");
		sb.append(C_NAME_CUSTOM_ORDER_VOLUME + " TEXT, ");
		sb.append(C_NAME_CUSTOM_ORDER_LOADING_METERS + " TEXT, ");
		sb.append(C_NAME_CUSTOM_ORDER_ADDITIONAL_INFORMATION + " TEXT, ");

		sb.append(C_NAME_CUSTOM_ORDER_PRINTED_NAME + " TEXT, ");
		sb.append(C_NAME_CUSTOM_ORDER_SIGNATURE + " TEXT, ");
		sb.append(C_NAME_CUSTOM_ORDER_DEVIATION + " INTEGER, ");
		// The last column has no trailing comma, so new columns must be added before this line or
		// the comma moved.
		sb.append(C_NAME_CUSTOM_ORDER_TIME_OFFSET + " INTEGER");
		sb.append(")");

		storage.execSQL(sb.toString());
		Log.debug("Table creation of Custom_Order done.");
	}

	/**
	 * Returns the newest UpdatedAt value of the stored orders.
	 * @return Newest UpdatedAt value if the table has entries.
	 * 		-1 (minus 1) if the table is empty.	 
	 */
	public long getNewestOrderUpdatedDate()
	{
	     StorageBase storage = this.getStorage();
	     String[] columns = new String[] { C_NAME_CUSTOM_ORDER_UPDATED };
	     // Sorted on UpdatedAt descending with limit "1", so only the newest row is read. SQLite
	     // sorts NULLs last in DESC order, so a row without UpdatedAt comes first only if every
	     // row lacks it.
	     Cursor cursor = storage.query(false, T_NAME_CUSTOM_ORDER, columns, null, null, null, null, C_NAME_CUSTOM_ORDER_UPDATED + " DESC", "1");
	     // Stays -1 when the table is empty or the query returns no cursor.
	     long date = -1;
	     if (cursor != null && cursor.moveToFirst()) {
	    	 // Index 0 because only the UpdatedAt column is requested.
	    	 date = cursor.getLong(0); 
	     }
	     if (cursor != null) {
	    	 cursor.close();
	     }
	     android.util.Log.v("DSV.Sync", "getNewestOrderUpdatedDate(): latestStrDate = " + date);
	     return date;
	}
}
