package se.calvedor.mwl.interfaces;

import java.util.Date;

import se.calvedor.mwl.common.Type;
import se.velrivio.core.module.position.IPosition;

/**
 * One entry in an object's status history. The parent id links each status to the one it follows;
 * per the contract, only the first status (Assigned) has no parent. The position and created time
 * record where and when the status was set. The id, parent id and type can each be replaced after
 * creation.
 */
public interface IStatus {
	/**
	 * Get the id of the status.
	 * 
	 * @return The id of the status.
	 * @ensures result == id
	 */
	String getId();

	/**
	 * Set the id of the status.
	 * 
	 * @param id
	 *            The id of the status.
	 * @ensures this.id = id
	 */
	void setId(String id);

	/**
	 * Get the type of the status that this status follows. All statuses except
	 * for the first one (Assigned) has a parent.
	 * 
	 * @return The type of the status that this status follows.
	 * @ensures result == parentId
	 */
	String getParentId();

	/**
	 * Set the type of the status that this status follows.
	 * 
	 * @param parentId
	 *            The type of the status that this status follows.
	 * @ensures this.parentId = parentId
	 */
	void setParentId(String parentId);

	/**
	 * Get the status type.
	 * 
	 * @return The status type.
	 * @ensures result == type
	 */
	Type getType();

	/**
	 * Set the status type.
	 * 
	 * @param type
	 *            The status type.
	 * @ensures this.type = type
	 */
	void setType(Type type);

	/**
	 * Get the position where the status was set.
	 * 
	 * @return The position where the status was set.
	 * @ensures result == position
	 */
	IPosition getPosition();

	/**
	 * Set the position where the status was set.
	 * 
	 * @param position
	 *            The position where the status was set.
	 * @ensures this.position = position
	 */
	void setPosition(IPosition position);

	/**
	 * Get the time when the status was set.
	 * 
	 * @return The time when the status was set.
	 * @ensures result == createdDateTime
	 */
	Date getCreatedDateTime();

	/**
	 * Set the time when the status was set.
	 * 
	 * @param createdDateTime
	 *            The time when the status was set.
	 * @ensures this.createdDateTime = createdDateTime
	 */
	void setCreatedDateTime(Date createdDateTime);

	/**
	 * Get the note for the status.
	 * 
	 * @return The note for the status.
	 * @ensures result == note
	 */
	String getNote();

	/**
	 * Set the note for the status.
	 * 
	 * @param note
	 *            The note for the status.
	 * @ensures this.note = note
	 */
	void setNote(String note);
}
