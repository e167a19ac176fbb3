/*
 * Keeps synchronization bookkeeping in four SQLite tables reached through the application's
 * storage: one metadata row per entity id with type, version, status, session id and change id;
 * per-property changed flags; and numbered packets of partial entities and partial pull-invoke
 * messages held per session. createTables builds whatever is missing, and most other methods
 * assume it has run, since only getEntityVersion and getEntityStatus check for the metadata table
 * first. insertEntities creates metadata rows, and optionally property rows, inside one
 * transaction; the update methods then change status, version, change id or session id by entity
 * type and id. Packets are counted, read back ordered by packet number and deleted as a group per
 * entity and session, or per session.
 */
package se.velrivio.synchronization;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import se.velrivio.core.Application;
import se.velrivio.core.storage.ObjectType;
import se.velrivio.core.storage.StorageBase;
import se.velrivio.core.storage.StorageQueryParameter;

/**
 * Every table and column name is fixed in the constructor, so each SQL string built below uses
 * these fields rather than literals, except the ORDER BY clauses, which spell PacketNumber out.
 */
class SyncMetadataStore{

	private final StorageBase storage;
	private final String metadataTable;
	private final String entityTypeColumn;
	private final String entityIdColumn;
	private final String entityVersionColumn;
	private final String statusColumn;
	private final String sessionIdColumn;
	private final String changeIdColumn;

	private final String partialEntityTable;
	private final String packetNumberColumn;
	private final String partialEntityColumn;
	private final String insertionDateColumn;
	
	private final String propertyMetadataTable;
	private final String propertyNameColumn;
	private final String isChangedColumn;
	
	private final String partialPullInvokeMessageTable;
	private final String partialPullInvokeMessageColumn;

	/**
	 * The storage is taken from Application.getInstance() once here, so every call on this
	 * instance works against that same storage object.
	 */
	SyncMetadataStore() {
		metadataTable = "PMC_Synchronization_Metadata";
		entityTypeColumn = "EntityType";
		entityIdColumn = "EntityId";
		entityVersionColumn = "EntityVersion";
		statusColumn = "Status";
		sessionIdColumn = "SessionId";
		changeIdColumn = "ChangeId";

		partialEntityTable = "PMC_Synchronization_Partial_Entity";
		packetNumberColumn = "PacketNumber";
		partialEntityColumn = "PartialEntity";
		insertionDateColumn = "InsertionDate";
		
		propertyMetadataTable = "PMC_Synchronization_Property_Metadata";
		propertyNameColumn = "PropertyName";
		isChangedColumn = "IsChanged";

		partialPullInvokeMessageTable = "PMC_Synchronization_Partial_PullInvokeMessage";
		partialPullInvokeMessageColumn = "PartialPullInvokeMessage";
		
		storage = Application.getInstance().getStorage();
	}

	/**
	 * The column upgrade runs before the create steps so that an existing metadata table gains
	 * ChangeId before anything reads it; indexes come last because they need their tables. Each
	 * step checks for its table, column or index first, so a repeated call creates nothing new.
	 */
	void createTables() {
		addChangeIdColumnIfMissing();
		createMetadataTable();
		createPartialEntityTable();
		createPropertyMetadataTable();
		createPartialPullInvokeMessageTable();
		createIndexes();
	}
	
	/*
	 * Upgrades an existing metadata table that lacks the ChangeId column
	 */
	private void addChangeIdColumnIfMissing() {
		// On a fresh database the table does not exist yet and nothing is altered here;
		// createMetadataTable then adds ChangeId as part of CREATE TABLE.
		if (storage.objectExists(metadataTable, ObjectType.Table)) {

			StorageQueryParameter param = new StorageQueryParameter();
			param.setParentName(metadataTable);
			param.setObjectType(ObjectType.Column);
			param.setObjectName(changeIdColumn);

			if (!storage.objectExists(param)) {
				StringBuilder alterText = new StringBuilder();
				alterText.append("ALTER TABLE ");
				alterText.append(metadataTable);
				alterText.append(" ADD ");
				alterText.append(changeIdColumn).append(" TEXT");

				storage.execSQL(alterText.toString());
			}
		}
	}
	private void createMetadataTable() {
		// The primary key is EntityId alone, so the table holds at most one row per entity id
		// whatever its type, even though the update and delete methods also match on EntityType.
		if (!storage.objectExists(metadataTable, ObjectType.Table)) {

			StringBuilder createText = new StringBuilder();
			createText.append("CREATE TABLE ");
			createText.append(metadataTable).append(" (");
			createText.append(entityIdColumn).append(" TEXT NOT NULL ,");
			createText.append(entityTypeColumn).append(" TEXT NOT NULL ,");
			createText.append(entityVersionColumn).append(" INTEGER NOT NULL ,");
			createText.append(statusColumn).append(" INTEGER NOT NULL,");
			createText.append(sessionIdColumn).append(" TEXT,");
			createText.append(changeIdColumn).append(" TEXT,");
			createText.append("PRIMARY KEY (");
			createText.append(entityIdColumn).append(")");
			createText.append(")");

			storage.execSQL(createText.toString());
		}
	}

	/**
	 * The table has no key, so nothing stops the same packet number being stored twice for one
	 * entity and session. InsertionDate is written by insertPartialItem, but no method in this
	 * class reads it.
	 */
	private void createPartialEntityTable() {
		if (!storage.objectExists(partialEntityTable, ObjectType.Table)) {
			
			StringBuilder createText = new StringBuilder();
			createText.append("CREATE TABLE ");
			createText.append(partialEntityTable).append(" (");
			createText.append(entityIdColumn).append(" TEXT NOT NULL ,");
			createText.append(sessionIdColumn).append(" TEXT NOT NULL ,");
			createText.append(packetNumberColumn).append(" INTEGER NOT NULL ,");
			createText.append(partialEntityColumn).append(" TEXT NOT NULL ,");
			createText.append(insertionDateColumn).append(" DATETIME NOT NULL");
			createText.append(")");
			
			storage.execSQL(createText.toString());
		}
	}
	
	/**
	 * Rows are grouped only by session id; there is no entity column, unlike the partial entity
	 * table.
	 */
	private void createPartialPullInvokeMessageTable() {
		if (!storage.objectExists(partialPullInvokeMessageTable, ObjectType.Table)) {
			
			StringBuilder createText = new StringBuilder();
			createText.append("CREATE TABLE ");
			createText.append(partialPullInvokeMessageTable).append(" (");
			createText.append(sessionIdColumn).append(" TEXT NOT NULL ,");
			createText.append(packetNumberColumn).append(" INTEGER NOT NULL ,");
			createText.append(partialPullInvokeMessageColumn).append(" TEXT NOT NULL");
			createText.append(")");
			
			storage.execSQL(createText.toString());
		}
	}
	
	/**
	 * IsChanged holds a PropertySyncStatus value. There is no key on entity id and property name,
	 * so calling insertPropertyMetadata twice for the same entity adds a second set of rows.
	 */
	private void createPropertyMetadataTable() {
		if (!storage.objectExists(propertyMetadataTable, ObjectType.Table)) {
			
			StringBuilder createText = new StringBuilder();
			createText.append("CREATE TABLE ");
			createText.append(propertyMetadataTable).append(" (");
			createText.append(entityIdColumn).append(" TEXT NOT NULL ,");
			createText.append(propertyNameColumn).append(" TEXT NOT NULL ,");
			createText.append(isChangedColumn).append(" INTEGER NOT NULL )");
			
			storage.execSQL(createText.toString());
		}
	}
	
	/**
	 * Each index matches the column that this class's lookups filter on: EntityId for partial
	 * entities and property metadata, SessionId for pull-invoke messages. The index name is "idx_"
	 * followed by the table name.
	 */
	private void createIndexes() {
		
		StringBuilder sqlString;
		String indexName = "idx_" + partialEntityTable;
		if (!indexExists(indexName)) {
			sqlString = new StringBuilder();
			sqlString.append("CREATE INDEX ").append(indexName).append(" ON ");
			sqlString.append(partialEntityTable).append(" ");
			sqlString.append("( ").append(entityIdColumn).append(" )");
			storage.execSQL(sqlString.toString());
		}
		indexName = "idx_" + propertyMetadataTable;
		if (!indexExists(indexName)) {
			sqlString = new StringBuilder();
			sqlString.append("CREATE INDEX ").append(indexName).append(" ON ");
			sqlString.append(propertyMetadataTable).append(" ");
			sqlString.append("( ").append(entityIdColumn).append(" )");
			storage.execSQL(sqlString.toString());
		}
		indexName = "idx_" + partialPullInvokeMessageTable;
		if (!indexExists(indexName)) {
			sqlString = new StringBuilder();
			sqlString.append("CREATE INDEX ").append(indexName).append(" ON ");
			sqlString.append(partialPullInvokeMessageTable).append(" ");
			sqlString.append("( ").append(sessionIdColumn).append(" )");
			storage.execSQL(sqlString.toString());
		}
		
	}
	
	/*
	 * Returns true if index already exists
	 */
	private boolean indexExists(String indexName) {
		// The index name is matched against SQLite's sqlite_master catalogue, filtering on type
		// 'index'.
		boolean indexExists = false;
		StringBuilder sqlString = new StringBuilder();
		sqlString.append("SELECT count(Name) FROM sqlite_master WHERE type='index' and Name = '" 
				+ indexName + "'");
		Cursor checkIndexExists = null;
		try{
			checkIndexExists = storage.rawQuery(sqlString.toString(), null);
			// count(...) is an aggregate, so the cursor normally carries one row whose first
			// column is the number of matches; a count above zero means the index exists.
			if (checkIndexExists.getCount() != 0) {
				checkIndexExists.moveToFirst();
				if (checkIndexExists.getInt(0) > 0)
					indexExists = true;
			}
		} finally {
			if (checkIndexExists != null) {
				checkIndexExists.close();
			}
		}
		return indexExists;
	}

	/**
	 * Returns null when the metadata table is missing or no row has this id. The INTEGER version
	 * is read as a string, so version 3 comes back as "3". Only the id is matched, not the entity
	 * type.
	 */
	String getEntityVersion(UUID entityGuid) {
		String version = null;
		if (storage.objectExists(metadataTable, ObjectType.Table)) {

			StringBuilder sqlString = new StringBuilder();
			sqlString.append("SELECT ").append(entityVersionColumn);
			sqlString.append(" FROM ").append(metadataTable);
			sqlString.append(" WHERE ");

			sqlString.append(entityIdColumn + "='" + entityGuid.toString() + "'");

			Cursor entityVersionCursor = null;
			try{
				entityVersionCursor = storage.rawQuery(sqlString.toString(), null);
				if (entityVersionCursor.getCount() != 0) {
					entityVersionCursor.moveToFirst();
					version = entityVersionCursor.getString(entityVersionCursor
							.getColumnIndex(entityVersionColumn));
				}
			}finally{
					if(entityVersionCursor != null){
						entityVersionCursor.close();
					}
				}
		}
		return version;
	}
	
	/**
	 * Returns -1 when the table is missing or no row matches, so callers can tell "no metadata"
	 * apart from any stored status value.
	 */
	int getEntityStatus(UUID entityGuid) {
		int status = -1;
		if (storage.objectExists(metadataTable, ObjectType.Table)) {

			StringBuilder sqlString = new StringBuilder();
			sqlString.append("SELECT ").append(statusColumn);
			sqlString.append(" FROM ").append(metadataTable);
			sqlString.append(" WHERE ");

			sqlString.append(entityIdColumn + "='" + entityGuid.toString() + "'");

			Cursor statuCursor = null;
			try{
				statuCursor = storage.rawQuery(sqlString.toString(), null);
				if (statuCursor.getCount() != 0) {
					statuCursor.moveToFirst();
					status = statuCursor.getInt(statuCursor.getColumnIndex(statusColumn));
				}
			}finally{
				if(statuCursor != null){
					statuCursor.close();
				}
			}
		}
		return status;
	}

	/**
	 * Unlike the two getters above, this does not check that the table exists. Any row with this
	 * id counts, whatever its entity type.
	 */
	boolean entityExists(UUID entityGuid) {
		boolean isEntityExist = false;

		StringBuilder sqlString = new StringBuilder();
		sqlString.append("SELECT ").append(entityVersionColumn);
		sqlString.append(" FROM ").append(metadataTable);
		sqlString.append(" WHERE ");

		sqlString.append(entityIdColumn + "='" + entityGuid.toString() + "'");

		Cursor entityVersionCursor = null;
		try{
			entityVersionCursor = storage.rawQuery(sqlString.toString(), null);

			if (entityVersionCursor.getCount() != 0) {
				isEntityExist = true;
			}
		}finally{
			if(entityVersionCursor  != null){
				entityVersionCursor.close();
			}
		}

		return isEntityExist;
	}

	/**
	 * Passes no arguments, for where clauses whose values are already written into the string.
	 */
	private void updateRows(String tableName,ContentValues values,String whereClause) {
		updateRows(tableName, values, whereClause, null);
	}

	/**
	 * Each update runs in its own begin/commit pair; endTransaction in finally ends the
	 * transaction even when update throws, and without setTransactionSuccessful the change is not
	 * committed.
	 */
	private void updateRows(String tableName,ContentValues values,String whereClause,String[] whereArgs) {
		try {
			storage.beginTransaction();
			storage.update(tableName, values, whereClause, whereArgs);
			storage.setTransactionSuccessful();
		} finally {
			storage.endTransaction();
		}

	}

	/**
	 * Both type and id must match; a row stored under another entity type is left unchanged.
	 */
	void updateStatus(String entityType,UUID entityId,SyncStatus status) {
		String whereClause = entityTypeColumn + "=?";
		whereClause += " AND " + entityIdColumn + "=?";

		ContentValues values = new ContentValues();
		values.put(statusColumn, Integer.valueOf(status.getValue()));

		updateRows(metadataTable,values,whereClause,new String[] { entityType, entityId.toString() });
	}
	
	/**
	 * Version and status are written in one UPDATE, so they cannot end up out of step with each
	 * other.
	 */
	void updateSyncStatus(String entityType,UUID entityId,int version,SyncStatus status) {
		String whereClause = entityTypeColumn + "=?";
		whereClause += " AND " + entityIdColumn + "=?";

		ContentValues values = new ContentValues();
		values.put(entityVersionColumn, Integer.valueOf(version));
		values.put(statusColumn, Integer.valueOf(status.getValue()));

		updateRows(metadataTable,values,whereClause,new String[] { entityType, entityId.toString() });
	}

	void updateVersion(String entityType,UUID entityId, int version) {
		String whereClause = entityTypeColumn + "=?";
		whereClause += " AND " + entityIdColumn + "=?";

		ContentValues values = new ContentValues();
		values.put(entityVersionColumn, Integer.valueOf(version));

		updateRows(metadataTable,values,whereClause,new String[] { entityType, entityId.toString() });
	}

	/**
	 * changeId must not be null, since toString is called on it before anything is written.
	 */
	void updateSyncStatus(String entityType,UUID entityId, SyncStatus status, UUID changeId) {

		String whereClause = entityTypeColumn + "=?";
		whereClause += " AND " + entityIdColumn + "=?";

		ContentValues values = new ContentValues();
		values.put(statusColumn, Integer.valueOf(status.getValue()));
		values.put(changeIdColumn, changeId.toString());

		updateRows(metadataTable,values,whereClause,new String[] { entityType, entityId.toString() });
	}

	/**
	 * A null or empty list does nothing. With ids a and b, the clause becomes "EntityId IN
	 * ('a','b')". Rows are matched by id only, and every listed id gets the same session id.
	 */
	void updateSessionId(List<UUID> changeToDeleteList, UUID sessionId) {
		if (changeToDeleteList != null && changeToDeleteList.size() > 0) {
			StringBuilder whereClause = new StringBuilder();
			whereClause.append(entityIdColumn).append(" IN (");
			for (UUID entityId : changeToDeleteList) {
				whereClause.append("'" + entityId.toString() + "',");
			}
			// drop the trailing comma
			whereClause.deleteCharAt(whereClause.length() - 1);
			whereClause.append(")");

			ContentValues values = new ContentValues();
			values.put(sessionIdColumn, sessionId.toString());

			updateRows(metadataTable,values,whereClause.toString());
		}
	}

	/**
	 * Same transaction pattern as updateRows, for a single insert.
	 */
	private void insertRow(String tableName,ContentValues values) {
		try {
			storage.beginTransaction();
			storage.insert(tableName, values);
			storage.setTransactionSuccessful();
		} finally {
			storage.endTransaction();
		}
	}

	/**
	 * Opens no transaction of its own; insertEntities calls it inside its transaction. Each new
	 * row gets a fresh random change id.
	 */
	private void insertMetadata(String entityType, UUID entityId, int version, SyncStatus status) {
		ContentValues values = new ContentValues();
		values.put(entityTypeColumn, entityType);
		values.put(entityIdColumn, entityId.toString());
		values.put(entityVersionColumn, Integer.valueOf(version));
		values.put(statusColumn, Integer.valueOf(status.getValue()));
		values.put(changeIdColumn, (UUID.randomUUID()).toString());

		storage.insert(metadataTable, values);
	}

	/**
	 * The argument order, id first and type second, follows the order of the placeholders in the
	 * clause. Property metadata and partial packets for the entity are left alone.
	 */
	void deleteMetadata(String entityType,UUID entityId) {

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(entityIdColumn + "=?");
		stringBuilder.append(" AND ");
		stringBuilder.append(entityTypeColumn + "=?");

		storage.delete(metadataTable, stringBuilder.toString(), new String[] { entityId.toString(), entityType });
	}

	/**
	 * Defaults of -1 for status and version, plus a random change id, are what the caller gets
	 * when no row matches. A row whose ChangeId is null or empty, as in rows that existed before
	 * the column was added, also gets a random id, and a different one on each call.
	 */
	SyncMetaObject getMetaObject(String entityName, UUID entityId) {

		int status = -1;
		int version = -1;
		UUID changeId = UUID.randomUUID();
		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("SELECT ").append(entityVersionColumn + "," + statusColumn + "," + changeIdColumn);
		sqlQuery.append(" FROM ").append(metadataTable);
		sqlQuery.append(" WHERE ");

		sqlQuery.append(entityTypeColumn + "=?" + " AND ");

		sqlQuery.append(entityIdColumn).append("=?");
		Cursor entityCursor = null;
		try{
			entityCursor = storage.rawQuery(sqlQuery.toString(), new String[] { entityName, entityId.toString() });
			if (entityCursor.getCount() != 0) {
				entityCursor.moveToFirst();
				status = entityCursor.getInt(entityCursor.getColumnIndex(statusColumn));
				version = entityCursor.getInt(entityCursor.getColumnIndex(entityVersionColumn));
				String changeIdStr = entityCursor.getString(entityCursor.getColumnIndex(changeIdColumn));
				if (changeIdStr != null && !changeIdStr.equals("")) {
					changeId = UUID.fromString(changeIdStr);
				}	
			}
		}finally{
			if(entityCursor != null){
				entityCursor.close();
			}
		}

		SyncMetaObject syncMetaObject = new SyncMetaObject(entityId,version);
		syncMetaObject.setStatus(status);
		syncMetaObject.setChangeId(changeId);

		return syncMetaObject;
	}

	/**
	 * Selects every row of this type whose status differs from SYNCHRONIZED's value. Column 0 is
	 * EntityId because of the SELECT order, which is why it is read by position while the other
	 * columns are looked up by name.
	 */
	List<SyncObject> getUnsynchronizedObjects(String entityName){

		List<SyncObject> entityList = new ArrayList<SyncObject>();

		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("SELECT ").append(entityIdColumn + "," + entityVersionColumn + "," + statusColumn + "," + changeIdColumn);
		sqlQuery.append(" FROM ").append(metadataTable);
		sqlQuery.append(" WHERE ");

		sqlQuery.append(statusColumn + "!=" + SyncStatus.SYNCHRONIZED.getValue() + " AND ");

		sqlQuery.append(entityTypeColumn + "=?");
		Cursor syncStatusCursor = null;
		try{
			syncStatusCursor = storage.rawQuery(sqlQuery.toString(), new String[] { entityName });
			if (syncStatusCursor.getCount() != 0) {
				syncStatusCursor.moveToFirst();
				while (!syncStatusCursor.isAfterLast()) {
					UUID entityId;
					entityId = UUID.fromString(syncStatusCursor.getString(0));
					SyncObject metadataObjects = new SyncObject(entityId,
							syncStatusCursor.getInt(syncStatusCursor
									.getColumnIndex(entityVersionColumn)));

					int status = syncStatusCursor.getInt(syncStatusCursor.getColumnIndex(statusColumn));
					metadataObjects.setStatus(status);
					String changeIdStr = syncStatusCursor.getString(syncStatusCursor.getColumnIndex(changeIdColumn));
					// A missing or empty stored change id is replaced by a random one for this
					// result only; nothing is written back.
					UUID changeId = UUID.randomUUID();
					if (changeIdStr != null && !changeIdStr.equals("")) {
						changeId = UUID.fromString(changeIdStr);
					}
					metadataObjects.setChangeId(changeId);
					entityList.add(metadataObjects);
					syncStatusCursor.moveToNext();
				}
			}
		}finally{
			if(syncStatusCursor  != null){
				syncStatusCursor.close();
			}
		}
		return entityList;
	}

	/**
	 * Same row mapping as getUnsynchronizedObjects, limited to rows whose status equals DELETED's
	 * value, and it builds SyncMetaObject instances.
	 */
	List<SyncMetaObject> getDeletedObjects(String entityName){

		List<SyncMetaObject> entityList = new ArrayList<SyncMetaObject>();

		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("SELECT ").append(entityIdColumn + "," + entityVersionColumn + "," + statusColumn + "," + changeIdColumn);
		sqlQuery.append(" FROM ").append(metadataTable);
		sqlQuery.append(" WHERE ");

		sqlQuery.append(statusColumn + "=" + SyncStatus.DELETED.getValue() + " AND ");

		sqlQuery.append(entityTypeColumn + "=?");
		Cursor syncStatusCursor = null;
		try{
			syncStatusCursor = storage.rawQuery(sqlQuery.toString(), new String[] { entityName });
			if (syncStatusCursor.getCount() != 0) {
				syncStatusCursor.moveToFirst();
				while (!syncStatusCursor.isAfterLast()) {
					UUID entityId;
					entityId = UUID.fromString(syncStatusCursor.getString(0));
					SyncMetaObject metadataObjects = new SyncMetaObject(entityId,
							syncStatusCursor.getInt(syncStatusCursor
									.getColumnIndex(entityVersionColumn)));

					int status = syncStatusCursor.getInt(syncStatusCursor.getColumnIndex(statusColumn));
					metadataObjects.setStatus(status);
					String changeIdStr = syncStatusCursor.getString(syncStatusCursor.getColumnIndex(changeIdColumn));
					UUID changeId = UUID.randomUUID();
					if (changeIdStr != null && !changeIdStr.equals("")) {
						changeId = UUID.fromString(changeIdStr);
					}
					metadataObjects.setChangeId(changeId);
					entityList.add(metadataObjects);
					syncStatusCursor.moveToNext();
				}
			}
		}finally{
			if(syncStatusCursor  != null){
				syncStatusCursor.close();
			}
		}
		return entityList;
	}

	/**
	 * Returns "" when no row matches, but whatever getString gives for a stored NULL when the row
	 * exists without a session id.
	 */
	String getSyncSessionId(UUID entityGuid){
		String sessionId = "";

		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("SELECT ").append(sessionIdColumn);
		sqlQuery.append(" FROM ").append(metadataTable);
		sqlQuery.append(" WHERE ");

		sqlQuery.append(entityIdColumn + "='" + entityGuid.toString() + "'");
		Cursor sessionIdCursor = null;
		try{
			sessionIdCursor = storage.rawQuery(sqlQuery.toString(), null);
			if (sessionIdCursor.getCount() != 0) {
				sessionIdCursor.moveToFirst();
				sessionId = sessionIdCursor.getString(0);
			}
		}finally{
			if(sessionIdCursor != null){
				sessionIdCursor.close();
			}
		}
		return sessionId;
	}

	/**
	 * A random id is returned when no row matches or the stored value is null or empty, so the
	 * result is never null.
	 */
	UUID getChangeId(UUID entityId) {
		UUID changeId = UUID.randomUUID();

		StringBuilder syncQuerybuilder = new StringBuilder();
		syncQuerybuilder.append("SELECT ").append(changeIdColumn);
		syncQuerybuilder.append(" FROM ").append(metadataTable);
		syncQuerybuilder.append(" WHERE ");

		syncQuerybuilder.append(entityIdColumn + "='" + entityId.toString() + "'");
		Cursor syncChangeCursor = null;
		try{
			syncChangeCursor = storage.rawQuery(syncQuerybuilder.toString(), null);
			if (syncChangeCursor.getCount() != 0) {
				syncChangeCursor.moveToFirst();
				String changeIdStr = syncChangeCursor.getString(0);
				if (changeIdStr != null && !changeIdStr.equals("")) {
					changeId = UUID.fromString(changeIdStr);
				}		
			}
		}finally{
			if(syncChangeCursor != null){
				syncChangeCursor.close();
			}
		}
		return changeId;
	}

	/**
	 * The timestamp uses the pattern "yyyy-MM-dd HH:mm:ss" in the device's default time zone,
	 * because SimpleDateFormat is built without a zone.
	 */
	void insertPartialItem(UUID entityId, UUID sessionId, int packetNumber, String partialEntityJSONString) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long yourmilliseconds = System.currentTimeMillis();
		Date date =new Date(yourmilliseconds);
		String formattedDate = df.format(date);

		ContentValues values = new ContentValues();
		values.put(entityIdColumn, entityId.toString());
		values.put(sessionIdColumn, sessionId.toString());
		values.put(packetNumberColumn, Integer.valueOf(packetNumber));
		values.put(partialEntityColumn, partialEntityJSONString);
		values.put(insertionDateColumn, formattedDate);

		insertRow(partialEntityTable,values);
	}

	/**
	 * Counts rows, not distinct packet numbers, and does not check for gaps; packets 0, 1 and 3
	 * give a count of 3.
	 */
	int getPartialItemCount(UUID entityId, UUID sessionId) {
		Cursor partialEntityCursor = null;
		StringBuilder syncQuerybuilder = new StringBuilder();
		syncQuerybuilder.append("SELECT ").append(packetNumberColumn);
		syncQuerybuilder.append(" FROM ").append(partialEntityTable);
		syncQuerybuilder.append(" WHERE ");

		syncQuerybuilder.append(entityIdColumn).append("=").append("'").append(entityId.toString()).append("'");
		syncQuerybuilder.append(" AND ");
		syncQuerybuilder.append(sessionIdColumn).append("=").append("'").append(sessionId.toString()).append("'");

		try{
			partialEntityCursor = storage.rawQuery(syncQuerybuilder.toString(), null);

			return partialEntityCursor.getCount();
		}finally{
			if(partialEntityCursor != null){
				partialEntityCursor.close();
			}
		}
	}

	/**
	 * Rows come back sorted by packet number, so packets inserted as 2, 0, 1 are returned as 0, 1,
	 * 2. An empty list means nothing is stored for that entity and session.
	 */
	List<String> getPartialItems(UUID entityId, UUID sessionId) {
		Cursor partialEntityCursor = null;
		List<String> partialEntityList = new ArrayList<String>();
		StringBuilder syncQuerybuilder = new StringBuilder();
		syncQuerybuilder.append("SELECT ").append(partialEntityColumn);
		syncQuerybuilder.append(" FROM ").append(partialEntityTable);
		syncQuerybuilder.append(" WHERE ");

		syncQuerybuilder.append(entityIdColumn).append("=").append("'").append(entityId.toString()).append("'");
		syncQuerybuilder.append(" AND ");
		syncQuerybuilder.append(sessionIdColumn).append("=").append("'").append(sessionId.toString()).append("'");

		syncQuerybuilder.append(" ORDER BY PacketNumber ASC");

		try{
			partialEntityCursor = storage.rawQuery(syncQuerybuilder.toString(), null);
			if (partialEntityCursor.getCount() != 0) {
				partialEntityCursor.moveToFirst();
				while (!partialEntityCursor.isAfterLast()) {
					String partailEntityString = partialEntityCursor.getString(partialEntityCursor.getColumnIndex(partialEntityColumn));
					partialEntityList.add(partailEntityString);
					partialEntityCursor.moveToNext();
				}
			}
		}finally{
			if(partialEntityCursor != null){
				partialEntityCursor.close();
			}
		}

		return partialEntityList;
	}

	/**
	 * Removes every packet of that entity and session in one statement, with no transaction of its
	 * own.
	 */
	void deletePartialItems(UUID entityId, UUID sessionId) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(entityIdColumn).append("=").append("'").append(entityId.toString()).append("'");
		stringBuilder.append(" AND ");
		stringBuilder.append(sessionIdColumn).append("=").append("'").append(sessionId.toString()).append("'");

		storage.delete(partialEntityTable, stringBuilder.toString(), null);
	}

	/**
	 * The LinkedHashSet drops duplicate names while keeping first-seen order, so [a, b, a] inserts
	 * rows for a and b. All rows share one transaction and one status value.
	 */
	void insertPropertyMetadata(UUID entityId, List<String> propertyNames, PropertySyncStatus isChanged) {
		try {
			storage.beginTransaction();
			for (String propertyName : new LinkedHashSet<String>(propertyNames)) {
				ContentValues values = new ContentValues();
				values.put(entityIdColumn, entityId.toString());
				values.put(propertyNameColumn, propertyName);
				values.put(isChangedColumn, Integer.valueOf(isChanged.getValue()));
				storage.insert(propertyMetadataTable, values);
			}
			storage.setTransactionSuccessful();
		} finally {
			storage.endTransaction();
		}
	}

	/**
	 * All metadata and property rows for the batch share one transaction, so a failure part way
	 * commits none of them. Only a full sync writes property rows: CREATED marks every listed
	 * property changed and SYNCHRONIZED marks them synchronized.
	 */
	void insertEntities(String entityType,List<SyncObject> entities , List<String> propertyNames, SyncStatus entityStatus, boolean isfullSync) {
		
		try{
			storage.beginTransaction();
			
			for(SyncObject entity : entities){
				insertMetadata(entityType, entity.getGuid(),entity.getVersion(), entityStatus);
				
				if(isfullSync){
					PropertySyncStatus propertyStatus = null;
					if(entityStatus == SyncStatus.CREATED){
						propertyStatus = PropertySyncStatus.IS_CHANGED;
					}else if(entityStatus == SyncStatus.SYNCHRONIZED){
						propertyStatus = PropertySyncStatus.SYNCHRONIZED;
					}
					insertPropertyMetadata(entity.getGuid(), propertyNames, propertyStatus);
				}
			}
			storage.setTransactionSuccessful();

		}finally{
			storage.endTransaction();
		}
		
	}
	
	void markPropertiesChanged(UUID entityId, List<String> propertyNames) {
		updatePropertyStatus(entityId, propertyNames, PropertySyncStatus.IS_CHANGED);
	}

	void markPropertiesSynchronized(UUID entityId, List<String> propertyNames) {
		updatePropertyStatus(entityId, propertyNames, PropertySyncStatus.SYNCHRONIZED);
	}

	/**
	 * A null or empty list does nothing. One placeholder is added per name, so entity e with names
	 * [x, y] gives "EntityId=? AND PropertyName IN (?,?)" with arguments [e, x, y].
	 */
	void updatePropertyStatus(UUID entityId, List<String> propertyNames, PropertySyncStatus synStatus) {
		if (propertyNames != null && propertyNames.size() > 0) {
			StringBuilder whereClause = new StringBuilder();
			List<String> whereArgs = new ArrayList<String>();
			whereClause.append(entityIdColumn + "=?" + " AND ");
			whereArgs.add(entityId.toString());
			whereClause.append(propertyNameColumn).append(" IN (");
			for (String propertyName : propertyNames) {
				whereClause.append("?,");
				whereArgs.add(propertyName);
			}
			// drop the trailing comma
			whereClause.deleteCharAt(whereClause.length() - 1);
			whereClause.append(")");

			ContentValues values = new ContentValues();
			values.put(isChangedColumn, Integer.valueOf(synStatus.getValue()));

			updateRows(propertyMetadataTable,values,whereClause.toString(),whereArgs.toArray(new String[whereArgs.size()]));
		}
	}
	
	void markAllPropertiesChanged(UUID entityId) {
		updateAllPropertyStatus(entityId, PropertySyncStatus.IS_CHANGED);
	}

	void markAllPropertiesSynchronized(UUID entityId) {
		updateAllPropertyStatus(entityId, PropertySyncStatus.SYNCHRONIZED);
	}

	/**
	 * Sets the flag on every property row of the entity, whatever its name.
	 */
	private void updateAllPropertyStatus(UUID entityId, PropertySyncStatus propertySyncStatus) {
		StringBuilder whereClause = new StringBuilder();
		whereClause.append(entityIdColumn + "='" + entityId.toString() + "'");

		ContentValues values = new ContentValues();
		values.put(isChangedColumn, Integer.valueOf(propertySyncStatus.getValue()));

		updateRows(propertyMetadataTable,values,"" + whereClause);
	}

	/**
	 * Returns only the names whose flag equals IS_CHANGED; the query has no ORDER BY, so no order
	 * is promised, and an empty list means none are changed.
	 */
	List<String> getChangedPropertyNames(UUID entityId) {
		List<String> propertyNameList = new ArrayList<String>();
		StringBuilder sqlString = new StringBuilder();
		sqlString.append("SELECT ").append(propertyNameColumn);
		sqlString.append(" FROM ").append(propertyMetadataTable);
		sqlString.append(" WHERE ").append(entityIdColumn + "='" + entityId.toString() + "'");
		sqlString.append(" AND ").append(isChangedColumn + "=" + PropertySyncStatus.IS_CHANGED.getValue());
		Cursor cursor = null;
		try {
			cursor = storage.rawQuery(sqlString.toString(), null);
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String propertyName = cursor.getString(cursor.getColumnIndex(propertyNameColumn));
					propertyNameList.add(propertyName);
					cursor.moveToNext();
				}
			}
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return propertyNameList;
	}

	/**
	 * Removes all property rows of the entity; its metadata row is left in place.
	 */
	void deletePropertyMetadata(UUID entityId) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(entityIdColumn).append("=").append("'").append(entityId.toString()).append("'");

		storage.delete(propertyMetadataTable, stringBuilder.toString(), null);
	}
	
	/**
	 * Unlike insertPartialItem, no insertion date is recorded, because this table has no date
	 * column.
	 */
	void insertPartialPullInvokeMessage(UUID sessionId, int packetNumber, String partialPullInvokeMessageString) {
		ContentValues values = new ContentValues();
		values.put(sessionIdColumn, sessionId.toString());
		values.put(packetNumberColumn, Integer.valueOf(packetNumber));
		values.put(partialPullInvokeMessageColumn, partialPullInvokeMessageString);

		insertRow(partialPullInvokeMessageTable,values);
	}

	/**
	 * Counts stored rows for the session, including any duplicated packet numbers.
	 */
	int getPartialPullInvokeMessageCount(UUID sessionId) {
		Cursor partialEntityCursor = null;
		StringBuilder syncQuerybuilder = new StringBuilder();
		syncQuerybuilder.append("SELECT ").append(packetNumberColumn);
		syncQuerybuilder.append(" FROM ").append(partialPullInvokeMessageTable);
		syncQuerybuilder.append(" WHERE ");

		syncQuerybuilder.append(sessionIdColumn).append("=").append("'").append(sessionId.toString()).append("'");

		try{
			partialEntityCursor = storage.rawQuery(syncQuerybuilder.toString(), null);

			return partialEntityCursor.getCount();
		}finally{
			if(partialEntityCursor != null){
				partialEntityCursor.close();
			}
		}
	}

	/**
	 * Messages come back ordered by packet number, so packets stored out of order are returned in
	 * order.
	 */
	List<String> getPartialPullInvokeMessages(UUID sessionId) {
		Cursor partialEntityCursor = null;
		List<String> partialPullInvokeMessageList = new ArrayList<String>();
		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("SELECT ").append(partialPullInvokeMessageColumn);
		sqlQuery.append(" FROM ").append(partialPullInvokeMessageTable);
		sqlQuery.append(" WHERE ");

		sqlQuery.append(sessionIdColumn).append("=").append("'").append(sessionId.toString()).append("'");

		sqlQuery.append(" ORDER BY PacketNumber ASC");

		try{
			partialEntityCursor = storage.rawQuery(sqlQuery.toString(), null);
			if (partialEntityCursor.getCount() != 0) {
				partialEntityCursor.moveToFirst();
				while (!partialEntityCursor.isAfterLast()) {
					String partailEntityString = partialEntityCursor.getString(partialEntityCursor.getColumnIndex(partialPullInvokeMessageColumn));
					partialPullInvokeMessageList.add(partailEntityString);
					partialEntityCursor.moveToNext();
				}
			}
		}finally{
			if(partialEntityCursor != null){
				partialEntityCursor.close();
			}
		}

		return partialPullInvokeMessageList;
	}

	/**
	 * Removes every stored pull-invoke packet of the session at once.
	 */
	void deletePartialPullInvokeMessages(UUID sessionId) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(sessionIdColumn).append("=").append("'").append(sessionId.toString()).append("'");

		storage.delete(partialPullInvokeMessageTable, stringBuilder.toString(), null);
	}
	
}
