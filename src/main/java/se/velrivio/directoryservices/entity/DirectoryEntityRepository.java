/*
 * Keeps directory entities in memory, grouped by each entity's runtime class name, and answers
 * lookups by GUID, by type and by count. All state sits in the static maps of
 * DirectoryEntityStorage, and each non-private method holds the lock on entitiesByType for its
 * whole body. Lookups use the exact class name, so asking for a base class does not find instances
 * of its subclasses.
 */
package se.velrivio.directoryservices.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

class DirectoryEntityRepository {
	
	/**
	 * Both fields start out as the same object; sharedInstance is not final and can be pointed at
	 * another one.
	 */
	static final DirectoryEntityRepository instance = new DirectoryEntityRepository();
	static DirectoryEntityRepository sharedInstance = instance;
	
	/**
	 * Returns the first item with an equal GUID, or null when none matches or the list is empty.
	 */
	private DirectoryEntityBase findByGuid(List<DirectoryEntityBase> itemList, UUID guidValue)
	{
		DirectoryEntityBase foundItem = null;
		
		for (DirectoryEntityBase item : itemList)
		{
			if (item.getGuid().equals(guidValue))
			{
				foundItem = item;
				break;
			}
		}
		
		return foundItem;
	}
	
	/**
	 * Results follow the order of guidValues: unmatched GUIDs are skipped, and a GUID listed twice
	 * yields the same item twice. Each hit is cast to type.
	 */
	private <T extends DirectoryEntityBase> List<T> findByGuids(List<DirectoryEntityBase> itemList, List<UUID> guidValues, Class<T> type)
	{
		List<T> foundItems = new ArrayList<T>();
		
		DirectoryEntityBase foundItem;
		
		for (UUID guid : guidValues)
		{
			foundItem = findByGuid(itemList, guid);
			if (foundItem != null)
			{
				foundItems.add(type.cast(foundItem));
			}
		}
		
		return foundItems;
	}
	
	/**
	 * Unlike findByGuid, this keeps every item with the GUID, not just the first; the list is
	 * empty when none match.
	 */
	private List<DirectoryEntityBase> findAllByGuid(List<DirectoryEntityBase> itemList, UUID guidValue)
	{
		List<DirectoryEntityBase> foundItems = new ArrayList<DirectoryEntityBase>();
		
		DirectoryEntityBase foundItem;
		
		for (DirectoryEntityBase item : itemList)
		{
			if (item.getGuid().equals(guidValue))
			{
				foundItem = item;
				foundItems.add(foundItem);
			}
		}
		
		return foundItems;
	}

	<T extends DirectoryEntityBase> T getEntity(UUID guid, Class<T> type)
	{
		synchronized (DirectoryEntityStorage.entitiesByType)
		{
			String typeName = type.getName();
			
			DirectoryEntityBase foundEntity = null;
			
			List<DirectoryEntityBase> entityList = new ArrayList<DirectoryEntityBase>();
			
			// An unknown class name gives null, the same as an unknown GUID, because
			// type.cast(null) returns null.
			if (DirectoryEntityStorage.entitiesByType.containsKey(typeName))
			{
				entityList = DirectoryEntityStorage.entitiesByType.get(typeName);
				foundEntity = findByGuid(entityList, guid);
			}

			return type.cast(foundEntity);
		}
	}
	
	<T extends DirectoryEntityBase> List<T> getEntities(List<UUID> guidList, Class<T> type)
	{
		synchronized (DirectoryEntityStorage.entitiesByType)
		{
			List<T> foundEntities = new ArrayList<T>();
			
			List<DirectoryEntityBase> entityList = new ArrayList<DirectoryEntityBase>();
			
			if (DirectoryEntityStorage.entitiesByType.containsKey(type.getName()))
			{
				entityList = DirectoryEntityStorage.entitiesByType.get(type.getName());
				foundEntities = findByGuids(entityList, guidList, type);
			}
			
			return foundEntities;
		}
	}
	
	<T extends DirectoryEntityBase> int getCount(Class<T> type)
	{
		synchronized (DirectoryEntityStorage.entitiesByType)
		{
			int entityCount = 0;
			
			List<DirectoryEntityBase> entityList;
			
			if (DirectoryEntityStorage.entitiesByType.containsKey(type.getName()))
			{
				entityList = DirectoryEntityStorage.entitiesByType.get(type.getName());
				entityCount = entityList.size();
			}
			
			return entityCount;
		}
	}
	
	/**
	 * A duplicate, judged by the list's equals check, returns early and leaves its GUID and dates
	 * untouched. A new entity gets an empty related-entity list in either branch.
	 */
	void add(DirectoryEntityBase entity)
	{
		synchronized (DirectoryEntityStorage.entitiesByType)
		{
			String typeName = entity.getClass().getName();
			
			List<DirectoryEntityBase> entityList = new ArrayList<DirectoryEntityBase>();
			
			if (DirectoryEntityStorage.entitiesByType.containsKey(typeName))
			{
				entityList = DirectoryEntityStorage.entitiesByType.get(typeName);
				
				if (!entityList.contains(entity))
				{
					entityList.add(entity);
					DirectoryEntityStorage.relatedEntities.put(entity, new ArrayList<DirectoryEntityBase>());
				}
				else
				{
					// entity already exists
					return;
				}
			}
			else
			{
				entityList = new ArrayList<DirectoryEntityBase>();
				entityList.add(entity);
				DirectoryEntityStorage.entitiesByType.put(typeName, entityList);
				DirectoryEntityStorage.relatedEntities.put(entity, new ArrayList<DirectoryEntityBase>());
			}
			
			if (entity.getGuid() == null)
			{
				entity.setGuid(UUID.randomUUID());
			}
			
			// new Date(0), the epoch, marks an unset creation time. The first add stamps the
			// current time into both the creation and update times, so they start equal.
			if ( entity.getCreationDateUtc().equals(new Date(0)) ) {
				entity.setCreationDateUtc(new Date());
				entity.setLastUpdateDateUtc(entity.getCreationDateUtc());
			}
		}
	}
	
	<T extends DirectoryEntityBase> List<T> getAll(Class<T> type)
	{
		synchronized (DirectoryEntityStorage.entitiesByType)
		{
			List<T> resultList;
			if (DirectoryEntityStorage.entitiesByType.containsKey(type.getName()))
			{
				List<DirectoryEntityBase> entityList = DirectoryEntityStorage.entitiesByType.get(type.getName());
				// The entities are copied into a new list, so callers can change the result
				// without touching storage.
				resultList = new ArrayList<T>(entityList.size());
				
				for (int i = 0; i < entityList.size(); i++) {
					resultList.add(type.cast(entityList.get(i)));
				}
			}
			else {
				resultList = new ArrayList<T>();
			}
			
			return resultList;
		}
	}
	
	<T extends DirectoryEntityBase> void delete(UUID guid, Class<T> type) {
		synchronized (DirectoryEntityStorage.entitiesByType) {
			
			try {
				if (DirectoryEntityStorage.entitiesByType.containsKey(type.getName())) {
					List<DirectoryEntityBase> entityList = DirectoryEntityStorage.entitiesByType.get(type.getName());
					
					// Matches go into a separate list first, so the loop is unaffected if Delete()
					// changes the stored list. They are visited from last to first.
					List<DirectoryEntityBase> foundItemList = findAllByGuid(entityList, guid);
					
					// An exception from a Delete() does not stop the loop; the first one is
					// rethrown after every match has been tried.
					Exception deleteFailure = null;
					for (int i = foundItemList.size() - 1; i >= 0; i--) {
						try {
							(foundItemList.get(i)).Delete();
						}
						catch (Exception exception) {
							if (deleteFailure == null) {
								deleteFailure = exception;
							}
						}
					}
					if (deleteFailure != null) {
						throw deleteFailure;
					}
					
				}
			}
			catch (Exception exception) {
				// Unchecked exceptions pass through as they are; any other exception is wrapped in
				// a RuntimeException.
				if (exception instanceof RuntimeException) {
					throw (RuntimeException) exception;
				}
				throw new RuntimeException(exception);
			}
		}
	}
	
	<T extends DirectoryEntityBase> void removeAll(Class<T> type) {
		synchronized (DirectoryEntityStorage.entitiesByType) {
			
			try {
				// Empties the list but keeps its map key, so getCount then returns 0. Entries in
				// relatedEntities stay in place.
				if (DirectoryEntityStorage.entitiesByType.containsKey(type.getName())) {
					List<DirectoryEntityBase> entityList = DirectoryEntityStorage.entitiesByType.get(type.getName());
					
					for (int i = entityList.size() - 1; i >= 0; i--) {
						entityList.remove(i);
					}
					
				}
			}
			catch (Exception exception) {
				
			}
		}
	}
	
}
