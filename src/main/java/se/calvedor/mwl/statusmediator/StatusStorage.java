package se.calvedor.mwl.statusmediator;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import se.calvedor.mwl.common.StatusItem;
import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeCreatedException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeDeletedException;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeUpdatedException;
import se.calvedor.mwl.exceptions.ObjectNotFoundException;
import se.calvedor.mwl.interfaces.IStatus;
import se.calvedor.mwl.util.Log;
import se.velrivio.core.storage.ObjectType;
import se.velrivio.core.storage.StorageBase;
import se.velrivio.synchronization.ChangeEventArgs;
import se.velrivio.synchronization.EntityFilter;
import se.velrivio.synchronization.Filter;
import se.velrivio.synchronization.ISynchronizable;
import se.velrivio.synchronization.Operation;
import se.velrivio.synchronization.SynchronizedStorageException;

public class StatusStorage<T extends StatusEntity> {

	private StatusMediatorModule _mediator;
	private StorageBase _storage;

	// Status Item table
	public static final String T_NAME_MWL_STATUS_ITEM = "MWL_Status_Item";
	// MWL_Status_Item table C_NAME_s
	public static final String C_NAME_MWL_STATUS_ITEM_ID = "_id";
	public static final String C_NAME_MWL_STATUS_ITEM_PARENT_ID = "ParentId";
	public static final String C_NAME_MWL_STATUS_ITEM_TYPE_ID = "TypeId";
	public static final String C_NAME_MWL_STATUS_ITEM_CREATED_DATETIME = "CreatedDateTime";
	public static final String C_NAME_MWL_STATUS_ITEM_POSITION_ID = "PositionId";
	public static final String C_NAME_MWL_STATUS_ITEM_NOTE = "Note";

	// Status type table
	protected static final String T_NAME_MWL_STATUS_TYPE = "MWL_Status_Type";
	// MWL_Status_Type table C_NAME_s
	protected static final String C_NAME_MWL_STATUS_TYPE_ID = "_id";
	protected static final String C_NAME_MWL_STATUS_TYPE_NAME = "Name";
	protected static final String C_NAME_MWL_STATUS_TYPE_DESCRIPTION = "Description";

	// Status rule table
	protected static final String T_NAME_MWL_STATUS_RULE = "MWL_Status_Rule";
	// MWL_Status_Rule table C_NAME_s
	protected static final String C_NAME_MWL_STATUS_RULE_ID = "_id";
	protected static final String C_NAME_MWL_STATUS_RULE_CURRENT = "FK_Status_Type_Current";
	protected static final String C_NAME_MWL_STATUS_RULE_NEXT = "FK_Status_Type_Next";
	protected static final String C_NAME_MWL_STATUS_RULE_DESCRIPTION = "Description";

	public StatusStorage(StorageBase storage, StatusMediatorModule mediator) {
		setMediator(mediator);
		setStorage(storage);
		createStatusTypeTable();
		createStatusRuleTable();
		createStatusTable();
	}

	/**
	 * Read an Status details with the specified status id
	 * 
	 * @param statusId
	 *            The status id the user wish to read
	 */
	public IStatus read(String statusId) throws ObjectNotFoundException {
		if (statusId == null || statusId.isEmpty()) {
			throw new ObjectNotFoundException("taskId is null or empty");
		}

		String whereStatement = C_NAME_MWL_STATUS_ITEM_ID + "=?";
		Cursor cursor = null;
		try {
			cursor = getStorage().query(false, T_NAME_MWL_STATUS_ITEM, null,
					whereStatement, new String[] { statusId }, null, null,
					null, null);

			if (cursor.moveToFirst()) {
				IStatus statusItem = createStatusItemFromCursor(cursor);
				return statusItem;
			} else {
				throw new ObjectNotFoundException("Status not found, ID:"
						+ statusId);
			}
		} catch (Exception ex) {
			Log.error("Error executing query for " + whereStatement + " on "
					+ T_NAME_MWL_STATUS_ITEM, ex);
			throw new ObjectNotFoundException(ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	protected IStatus createStatusItemFromCursor(Cursor cursor)
			throws ParseException {
		IStatus statusItem = createStatusItem();
		statusItem.setId(cursor.getString(cursor
				.getColumnIndex(C_NAME_MWL_STATUS_ITEM_ID)));
		statusItem.setParentId(cursor.getString(cursor
				.getColumnIndex(C_NAME_MWL_STATUS_ITEM_PARENT_ID)));
		statusItem
				.setType(getType(cursor.getInt(cursor
						.getColumnIndex(C_NAME_MWL_STATUS_ITEM_TYPE_ID))));
		Date createdDatetime = new Date(
				cursor.getLong(cursor
						.getColumnIndex(C_NAME_MWL_STATUS_ITEM_CREATED_DATETIME)));

		statusItem.setCreatedDateTime(createdDatetime);

		// TODO: add get position from PositionId
		statusItem.setPosition(null);
		statusItem
				.setNote(cursor.getString(cursor
						.getColumnIndex(C_NAME_MWL_STATUS_ITEM_NOTE)));
		return statusItem;
	}

	/**
	 * Retrieves the history of statuses connected to a parent id.
	 * 
	 * @param statusParentId
	 *            The parent id of the statuses
	 * @return The statuses ordered by creation date, empty if there are none
	 */
	public List<IStatus> getStatusHistory(String statusParentId) {
		List<IStatus> statuses = new ArrayList<IStatus>();
		Cursor cursor = null;
		try {
			cursor = getStorage().query(false, T_NAME_MWL_STATUS_ITEM, null,
					C_NAME_MWL_STATUS_ITEM_PARENT_ID + "=?",
					new String[] { statusParentId }, null, null,
					C_NAME_MWL_STATUS_ITEM_CREATED_DATETIME, null);
			while (cursor.moveToNext()) {
				statuses.add(createStatusItemFromCursor(cursor));
			}
		} catch (Exception ex) {
			Log.error("Error reading the status history of " + statusParentId, ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return statuses;
	}

	/**
	 * Gets all the possible next status of the current status
	 * 
	 * @param currentStatusType
	 *            The current status type
	 * 
	 * @return A list of the possible next status types
	 */

	public List<Type> getPossibleNextStatusTypes(Type currentStatusType) {
		List<Type> statusTypes = new ArrayList<Type>();

		if (currentStatusType != null) {

			// add the current status type to the returned list
			statusTypes.add(currentStatusType);

			String tables = T_NAME_MWL_STATUS_RULE
					+ " LEFT OUTER JOIN "
					+ T_NAME_MWL_STATUS_TYPE
					+ " ON ("
					+ "MWL_Status_Rule."
					+ C_NAME_MWL_STATUS_RULE_NEXT
					+ "="
					+ T_NAME_MWL_STATUS_TYPE
					+ "."
					+ C_NAME_MWL_STATUS_TYPE_ID
					+ ")";

			String[] columns = { T_NAME_MWL_STATUS_TYPE + "."
					+ C_NAME_MWL_STATUS_TYPE_ID,
					T_NAME_MWL_STATUS_TYPE + "." + C_NAME_MWL_STATUS_TYPE_NAME,
					T_NAME_MWL_STATUS_TYPE + "." + C_NAME_MWL_STATUS_TYPE_DESCRIPTION };

			String selection = C_NAME_MWL_STATUS_RULE_CURRENT + "='"
					+ currentStatusType.getId() + "'";
			Cursor cursor = getStorage().query(false, tables, columns,
					selection, null, null, null, null, null);

			while (cursor.moveToNext()) {
				Type nextStatusType = new Type();
				int typeId = cursor.getInt(cursor
						.getColumnIndex(C_NAME_MWL_STATUS_TYPE_ID));
				String typeName = cursor.getString(cursor
						.getColumnIndex(C_NAME_MWL_STATUS_TYPE_NAME));
				String typeDescription = cursor.getString(cursor
						.getColumnIndex(C_NAME_MWL_STATUS_TYPE_DESCRIPTION));

				nextStatusType.setId(typeId);
				nextStatusType.setName(typeName);
				nextStatusType.setDescription(typeDescription);
				statusTypes.add(nextStatusType);
			}
			cursor.close();
		} else {
			Type type = getType(0);
			statusTypes.add(type);
		}

		return statusTypes;
	}

	/**
	 * Get status type from DB using it's id
	 * 
	 * @param typeId
	 *            int id fetched from db
	 * @return Type object if found, empty type with unknown name otherwise
	 */
	public Type getType(int typeId) {
		Type type = null;
		Cursor cursor = null;
		try {
			String where = C_NAME_MWL_STATUS_TYPE_ID + "="
					+ Integer.toString(typeId);
			cursor = getStorage().query(true, T_NAME_MWL_STATUS_TYPE, null,
					where, null, null, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					type = new Type();
					type.setId(cursor.getInt(cursor
							.getColumnIndex(C_NAME_MWL_STATUS_TYPE_ID)));
					type.setName(cursor.getString(cursor
							.getColumnIndex(C_NAME_MWL_STATUS_TYPE_NAME)));
					type.setDescription(cursor
							.getString(cursor
									.getColumnIndex(C_NAME_MWL_STATUS_TYPE_DESCRIPTION)));

				}
			}
		} catch (Exception exc) {
			Log.error("Exception in query execution Tables :"
					+ T_NAME_MWL_STATUS_TYPE, exc);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (type == null) {
			type = new Type();
			type.setId(typeId);
			type.setName("Unknown");
		}
		return type;
	}

	/**
	 * Retrieves list of all status types.
	 * 
	 * @return List of status types
	 */
	public List<Type> getTypes() {
		List<Type> types = new ArrayList<Type>();
		Cursor cursor = null;
		try {
			cursor = getStorage().query(true, T_NAME_MWL_STATUS_TYPE, null,
					null, null, null, null, null, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					Type type = new Type();
					type.setId(cursor.getInt(cursor
							.getColumnIndex(C_NAME_MWL_STATUS_TYPE_ID)));
					type.setName(cursor.getString(cursor
							.getColumnIndex(C_NAME_MWL_STATUS_TYPE_NAME)));
					type.setDescription(cursor
							.getString(cursor
									.getColumnIndex(C_NAME_MWL_STATUS_TYPE_DESCRIPTION)));
					types.add(type);
				}
			}
		} catch (Exception ex) {
			Log.error("Exception in query execution Tables :"
					+ T_NAME_MWL_STATUS_TYPE, ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return types;
	}

	/**
	 * Check if the status id exists in DB
	 * 
	 * @param status
	 *            The status which the user wants to check the id against the DB
	 *            status
	 * @return TRUE if exists, FALSE otherwise
	 */
	public boolean contains(IStatus status) {
		boolean statusExists = false;
		String whereStatement = C_NAME_MWL_STATUS_ITEM_ID + "=?";
		Cursor cursor = getStorage().query(false, T_NAME_MWL_STATUS_ITEM, null,
				whereStatement, new String[] { String.valueOf(status.getId()) },
				null, null, null, null);

		// If a status exists with the same Id, return true, else return false
		if (cursor.getCount() > 0) {
			statusExists = true;
		}
		cursor.close();
		return statusExists;
	}

	protected boolean deleteObjectStatusesWithReturn(String statusParentId) {
		return getStorage().delete(T_NAME_MWL_STATUS_ITEM,
				C_NAME_MWL_STATUS_ITEM_PARENT_ID + "=?",
				new String[] { statusParentId }) > 0;
	}

	protected ISynchronizable createStatusEntity(IStatus status) {
		return new StatusEntity(status);
	}

	protected IStatus createStatusItem() {
		return new StatusItem();
	}

	/**
	 * Calling create here will execute the create without any exceptions being
	 * thrown. In case of exceptions the error will be logged. The return value,
	 * the id, is not used here.
	 */
	public void create(Object originator, ISynchronizable entity) {
		try {
			// Call the method which creates the status, with return value of
			// the id.
			createWithReturn(originator, entity);
			Log.information("The Status item with id "
					+ entity.getGuid().toString()
					+ " created via sync module update");
		} catch (ObjectCouldNotBeCreatedException e) {
			Log.error("Error creating new Status", e);
		}
	}

	/**
	 * Calling this function deletes the Status specified by the entity id.
	 * Exceptions are logged and rethrown as SynchronizedStorageException.
	 */
	public void delete(Object originator, UUID entityId)
			throws SynchronizedStorageException {

		try {

			deleteWithReturn(originator, entityId);
			Log.information("The Status with id " + entityId.toString()
					+ " deleted via sync module delete.");

		} catch (Exception e) {
			Log.error("Error deleting Status.", e);

			throw new SynchronizedStorageException(e.getMessage());

		}
	}
	
	/**
	 * Will do update on the entity with verification. In case of exceptions the
	 * error will be logged and rethrown as SynchronizedStorageException.
	 */
	public void update(Object originator, ISynchronizable entity)
			throws SynchronizedStorageException {

		ISynchronizable oldStatusEntity = null;
		try {

			oldStatusEntity = createStatusEntity(read(entity.getGuid()
					.toString()));
			updateWithReturn(originator, entity, oldStatusEntity);
			Log.information("The Status item with id "
					+ entity.getGuid().toString()
					+ " updated via sync module update");
		} catch (Exception ex) {
			Log.error("Error updating Status", ex);
			
			throw new SynchronizedStorageException(ex.getMessage());
		}
	}

	// ======================= CRUD operations =============================
	/**
	 * Creates status with verification and returns the id of the created
	 * status.
	 * 
	 * @return The id of the created status, or null if the insert failed.
	 * @throws ObjectCouldNotBeCreatedException
	 *             if the creation fails.
	 * 
	 */
	protected String createWithReturn(Object originator,
			ISynchronizable entity)
			throws ObjectCouldNotBeCreatedException {

		// If something goes wrong and createStatusItem returns guid as null
		String createdStatusId = null;
		Log.debug("Creating StatusEntity " + entity.getGuid());

		// Cast the input parameter to the correct object type
		T statusEntity = (T) entity;

		try {
			ContentValues values = new ContentValues();
			values.put(C_NAME_MWL_STATUS_ITEM_ID, statusEntity.getId());
			values.put(C_NAME_MWL_STATUS_ITEM_PARENT_ID,
					statusEntity.getParentId());
			values.put(C_NAME_MWL_STATUS_ITEM_TYPE_ID, statusEntity.getType()
					.getId());
			values.put(C_NAME_MWL_STATUS_ITEM_CREATED_DATETIME, statusEntity
					.getCreatedDateTime().getTime());
			values.put(
					C_NAME_MWL_STATUS_ITEM_POSITION_ID,
					(statusEntity.getPosition() == null) ? null : statusEntity
							.getPosition().getGuid().toString());
			values.put(C_NAME_MWL_STATUS_ITEM_NOTE, statusEntity.getNote());

			// Check if the insert succeeded
			if (getStorage().insert(T_NAME_MWL_STATUS_ITEM, values) > -1) {

				// Everything was fine, the return value will now be the status
				// id.
				createdStatusId = statusEntity.getId();

				//
				// The status was added to the database, now call all listeners
				// and notifiy that a status were added.
				//
				getMediator().notifyStatusListener(
						statusEntity.convertToIStatus(),
						StatusMediatorModule.StatusEvent.ADDED);

				// Change event args for the added Status
				ChangeEventArgs args = new ChangeEventArgs();
				args.setEntityChange(Operation.CREATED);
				args.setId(statusEntity.getGuid());
				args.setEntityType(statusEntity.getClass().getSimpleName());
			}

		} catch (Exception sqle) {

			// Throw exception if insert fails
			throw new ObjectCouldNotBeCreatedException(sqle);
		}

		return createdStatusId;
	}
	
	/**
	 * Updates status with verification
	 * 
	 * If there is an error in the update step this method throws an exception.
	 * 
	 * 
	 * @param entity
	 *            The Status which needs to be updated
	 * @param oldEntity
	 *            The old entity, the one before the update
	 * @return true if it succeeds, false if it fails.
	 * @throws ObjectCouldNotBeUpdatedException
	 *             if the update operation fails
	 */
	protected boolean updateWithReturn(Object originator,
			ISynchronizable entity, ISynchronizable oldEntity)
			throws ObjectCouldNotBeUpdatedException, ObjectNotFoundException {

		Log.debug("Updating StatusEntity "
				+ entity.getGuid());

		// First cast incoming interface object to represented specific instance
		T statusEntity = (T) entity;

		// Update the database
		try {
			// Check at first if the status exists in the database
			String whereStatement = C_NAME_MWL_STATUS_ITEM_ID + "=?";
			String[] whereArgs = { String.valueOf(statusEntity.getId()) };
			Cursor cursor = getStorage().query(false, T_NAME_MWL_STATUS_ITEM,
					null, whereStatement, whereArgs, null, null, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.close();
				ContentValues values = new ContentValues();

				values.put(C_NAME_MWL_STATUS_ITEM_PARENT_ID,
						statusEntity.getParentId());
				values.put(C_NAME_MWL_STATUS_ITEM_TYPE_ID, statusEntity
						.getType().getId());
				values.put(C_NAME_MWL_STATUS_ITEM_CREATED_DATETIME,
						statusEntity.getCreatedDateTime().getTime());
				values.put(C_NAME_MWL_STATUS_ITEM_POSITION_ID,
						(statusEntity.getPosition() == null) ? null
								: statusEntity.getPosition().getGuid()
										.toString());
				values.put(C_NAME_MWL_STATUS_ITEM_NOTE, statusEntity.getNote());

				boolean updateResult = (getStorage().update(
						T_NAME_MWL_STATUS_ITEM, values, whereStatement, whereArgs) > 0) ? true
						: false;

				if (updateResult) {
					//
					// The status was updated in the database, now call all
					// listeners
					// and notifiy that a status was updated.
					//
					getMediator().notifyStatusListener(
							statusEntity.convertToIStatus(),
							StatusMediatorModule.StatusEvent.UPDATED);

					// Change event args for the updated Status
					ChangeEventArgs args = new ChangeEventArgs();
					args.setEntityChange(Operation.UPDATED);
					args.setId(statusEntity.getGuid());
					args.setEntityType(statusEntity.getClass().getSimpleName());

					// Old and new Status, for handling a conflict.
					args.setNewEntity(statusEntity);
					args.setOldEntity(oldEntity);
				}
				return updateResult;
			} else {
				if (cursor != null) {
					cursor.close();
				}
				// Throw exception if the status doesn't exist in database
				Log.error("Could not find the status to update");
				throw new ObjectNotFoundException(
						"Could not find the status to update");
			}

		} catch (Exception sqle) {
			// Throw exception if update fails
			Log.error("Error updating the status", sqle);
			throw new ObjectCouldNotBeUpdatedException(sqle);
		}
	}


	/**
	 * Deletes the status with verification
	 * 
	 * @param entityId
	 *            The id of the status to get deleted
	 * @return true if it succeeds, false if it fails.
	 * @throws ObjectNotFoundException
	 *             when the read status fails
	 * @throws ObjectCouldNotBeDeletedException
	 *             if the delete operation fails
	 */
	protected boolean deleteWithReturn(Object originator, UUID entityId)
			throws ObjectNotFoundException,
			ObjectCouldNotBeDeletedException {

		Log.debug("Deleting StatusEntity " + entityId);

		// Get the Status which needs to be deleted.
		IStatus status = read(entityId.toString());

		try {
			// Delete the status with the Input Id
			int rowsAffected = getStorage().delete(T_NAME_MWL_STATUS_ITEM,
					C_NAME_MWL_STATUS_ITEM_ID + "=?",
					new String[] { entityId.toString() });
			boolean scc = (rowsAffected != 0) ? true : false;

			if (scc) {
				//
				// The status was removed from the database, now call all
				// listeners
				// and notifiy that a status was removed.
				//
				getMediator().notifyStatusListener(status,
						StatusMediatorModule.StatusEvent.REMOVED);
			}
			return scc;

		} catch (Exception ex) {
			Log.error("Error deleting the status", ex);
			throw new ObjectCouldNotBeDeletedException(ex);
		}
	}

	/**
	 * Get a list of all status
	 * 
	 * @param filter
	 *            EntityFilter used for filtering the status list
	 * @return Returns a list of Status
	 */
	public List<ISynchronizable> read(EntityFilter filter) {

		// Query to execute to get the statuses
		StringBuilder statusQueryStatement = new StringBuilder();

		// Create the query
		statusQueryStatement.append("SELECT * ");
		statusQueryStatement.append("from [" + T_NAME_MWL_STATUS_ITEM + "] ");
		List<String> queryArgs = new ArrayList<String>();

		// Add the filter.
		if (filter != null && filter.getFilterList() != null
				&& filter.getFilterList().size() > 0) {
			statusQueryStatement.append("WHERE ");

			int index = 0;
			for (Filter f : filter.getFilterList()) {
				index++;
				statusQueryStatement.append(quoteIdentifier(f.getPropertyName())
						+ " " + f.getOperator() + " ?");
				queryArgs.add(String.valueOf(f.getValue()));

				if (index < filter.getFilterList().size()) {
					statusQueryStatement.append(" AND ");
				} else {
					statusQueryStatement.append(";");
				}
			}
		}

		// Create a list with the found statuses and execute the query
		Cursor cursor = getStorage().rawQuery(statusQueryStatement.toString(),
				queryArgs.toArray(new String[queryArgs.size()]));
		List<ISynchronizable> statusEntities = new ArrayList<ISynchronizable>();

		if (cursor != null && cursor.moveToFirst()) {
			do {
				String statusId = cursor.getString(cursor
						.getColumnIndex(C_NAME_MWL_STATUS_ITEM_ID));

				try {
					ISynchronizable status = createStatusEntity(read(statusId));
					statusEntities.add(status);
				} catch (ObjectNotFoundException e) {
					Log.error("Status not found", e);
				}

			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}

		return statusEntities;
	}

	/**
	 * Gets the Ids of the Status which matches the Filter defined as input. If the
	 * Filter is null then all status will be returned.
	 * 
	 * @param filter
	 *            The filter used for filtering the status. If this is null then
	 *            it means that all status will match the filter.
	 * @return all ids of the Status which matches filter
	 */
	public List<UUID> readIds(EntityFilter filter) {
		
		StringBuilder statusQueryStatement = new StringBuilder();
		
		//
		// Create the query
		//
		statusQueryStatement.append("SELECT ");
		statusQueryStatement.append(C_NAME_MWL_STATUS_ITEM_ID);
		statusQueryStatement.append(" from [" + T_NAME_MWL_STATUS_ITEM + "] ");
		List<String> queryArgs = new ArrayList<String>();

		//
		// Add the filter is there is one
		//
		if (filter != null && filter.getFilterList() != null
				&& filter.getFilterList().size() > 0) {

			statusQueryStatement.append("WHERE ");

			int index = 0;
			for (Filter f : filter.getFilterList()) {
				index++;

				// Add the filter to the query.
				statusQueryStatement.append(quoteIdentifier(f.getPropertyName())
						+ f.getOperator() + "?");
				queryArgs.add(String.valueOf(f.getValue()));

				// check if another filter exsists, if other
				// filter exists we have to add AND between the filters.
				if (index < filter.getFilterList().size()) {
					statusQueryStatement.append(" AND ");
				} else {
					statusQueryStatement.append(";");
				}
			}
		}

		//
		// Create a list with the found statuses and execute the query
		//
		Cursor cursor = getStorage().rawQuery(statusQueryStatement.toString(),
				queryArgs.toArray(new String[queryArgs.size()]));
		List<UUID> statusIds = new ArrayList<UUID>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				// Gets the id of the status and then add the
				// id to the list.
				String statusId = cursor.getString(cursor
						.getColumnIndex(C_NAME_MWL_STATUS_ITEM_ID));
				statusIds.add(UUID.fromString(statusId));
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return statusIds;
	}

	/**
	 * Gets a list of Status for a list of ids
	 * 
	 * @param entityIds
	 *            The list of StatusIds which needs to be found
	 * @return Returns a list of Status which matches the ids in the inputlist,
	 *         or null if the input list is null or empty
	 */
	public List<ISynchronizable> read(List<UUID> entityIds) {
		// Init a list that will be returned when all items are added to it
		List<ISynchronizable> statusEntities = null;
		if (entityIds != null && entityIds.size() > 0) {
			statusEntities = new ArrayList<ISynchronizable>();
			for (UUID statusId : entityIds) {
				try {
					ISynchronizable task = createStatusEntity(read(statusId
							.toString()));
					statusEntities.add(task);
				} catch (ObjectNotFoundException e) {
					Log.error("Error reading the status list.", e);
				}
			}
		}
		return statusEntities;
	}
	
	/**
	 * Create the status type table header 
	 */
	protected void createStatusTypeTable() {
		if (!getStorage().objectExists(T_NAME_MWL_STATUS_TYPE, ObjectType.Table)) {
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE " + T_NAME_MWL_STATUS_TYPE + " (");
			sb.append(C_NAME_MWL_STATUS_TYPE_ID + " integer PRIMARY KEY AUTOINCREMENT ,");
			sb.append(C_NAME_MWL_STATUS_TYPE_NAME + " TEXT ,");
			sb.append(C_NAME_MWL_STATUS_TYPE_DESCRIPTION + " TEXT");
			sb.append(");");
			getStorage().execSQL(sb.toString());
			Log.information(T_NAME_MWL_STATUS_TYPE + " table created successfully");
		}else {
			Log.information("Table creation skipped, " + T_NAME_MWL_STATUS_TYPE + " table already exists");
		}
	}

	/**
	 * Create the status rule table header 
	 */
	protected void createStatusRuleTable() {
		// Create the rule table if not exixts
		if (!getStorage().objectExists(T_NAME_MWL_STATUS_RULE, ObjectType.Table)) {
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE " + T_NAME_MWL_STATUS_RULE + " (");
			sb.append(C_NAME_MWL_STATUS_RULE_ID + " integer PRIMARY KEY AUTOINCREMENT ,");
			sb.append(C_NAME_MWL_STATUS_RULE_CURRENT + " integer ,");
			sb.append(C_NAME_MWL_STATUS_RULE_NEXT + " integer ,");
			sb.append(C_NAME_MWL_STATUS_RULE_DESCRIPTION + " TEXT");
			sb.append(");");
			getStorage().execSQL(sb.toString());
			Log.information(T_NAME_MWL_STATUS_RULE + " table created successfully");
		}else {
			Log.information("Table creation skipped, " + T_NAME_MWL_STATUS_RULE + " table already exists");
		}
	}

	/**
	 * Create the status table header 
	 */
	protected void createStatusTable() {
		// Create the status header table if not exixts
		if (!getStorage().objectExists(T_NAME_MWL_STATUS_ITEM, ObjectType.Table)) {
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE " + T_NAME_MWL_STATUS_ITEM + " (");
			sb.append(C_NAME_MWL_STATUS_ITEM_ID + " TEXT ,");
			sb.append(C_NAME_MWL_STATUS_ITEM_PARENT_ID + " TEXT,");
			sb.append(C_NAME_MWL_STATUS_ITEM_TYPE_ID + " integer,");
			sb.append(C_NAME_MWL_STATUS_ITEM_CREATED_DATETIME + " TEXT,");
			sb.append(C_NAME_MWL_STATUS_ITEM_POSITION_ID + " TEXT,");
			sb.append(C_NAME_MWL_STATUS_ITEM_NOTE + " TEXT");
			sb.append(")");

			// Execute the query
			getStorage().execSQL(sb.toString());
			Log.debug("Created " + T_NAME_MWL_STATUS_ITEM);
		} else {
			Log.information("Table creation skipped, " + T_NAME_MWL_STATUS_ITEM + " table already exists");
		}
	}

	private static String quoteIdentifier(String name) {
		return "[" + String.valueOf(name).replace("]", "]]") + "]";
	}

	public StorageBase getStorage() {
		return _storage;
	}

	public void setStorage(StorageBase aStorage) {
		this._storage = aStorage;
	}

	public StatusMediatorModule getMediator() {
		return _mediator;
	}

	public void setMediator(StatusMediatorModule aMediator) {
		this._mediator = aMediator;
	}
}
