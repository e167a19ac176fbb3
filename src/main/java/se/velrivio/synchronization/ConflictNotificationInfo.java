/*
 * Pairs an entity id with the properties found to be in conflict for that entity.
 */
package se.velrivio.synchronization;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ConflictNotificationInfo
{
	private UUID entityId;
	private List<ConflictedPropertyInfo> conflicts;

	ConflictNotificationInfo(UUID entityId, List<ConflictedPropertyInfo> conflictedPropertyList)
	{
		this.entityId = entityId;
		this.conflicts = new ArrayList<ConflictedPropertyInfo>();
		// Copies the caller's list, so its later changes don't reach this object; a null list
		// throws NullPointerException.
		for (ConflictedPropertyInfo conflictedPropertyInfo : conflictedPropertyList)
		{
			this.conflicts.add(conflictedPropertyInfo);
		}
	}

	public UUID getEntityId()
	{
		return this.entityId;
	}

    public List<ConflictedPropertyInfo> getConflicts() {
        return this.conflicts;
    }
}
