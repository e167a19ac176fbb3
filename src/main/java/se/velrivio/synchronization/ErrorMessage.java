/*
 * Read-only view of an error entry: object type, entity id, session id, event type and information
 * text.
 */
package se.velrivio.synchronization;

import java.util.UUID;

import se.velrivio.core.communication.EntityBase;

public class ErrorMessage extends EntityBase
{
	private String ObjectType;
	private UUID EntityId;
	private int Type;
	private UUID SessionId;
	private String Information;
	
	public String getObjectType()
	{
		return ObjectType;
	}
	
	public UUID getEntityId()
	{
		return EntityId;
	}
	
	public SyncEventType getType()
	{
		// The event type is stored as an int and converted through SyncEventType.fromInt on each
		// read.
		return SyncEventType.fromInt(Type);
	}
	
	public UUID getSessionId()
	{
		return SessionId;
	}
	
	public String getInformation()
	{
		return Information;
	}
}
