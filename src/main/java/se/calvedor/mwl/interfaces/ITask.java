package se.calvedor.mwl.interfaces;

import java.util.Date;
import java.util.List;

import se.calvedor.mwl.common.Type;

/**
 * A unit of work tied to an order through a String order id, and owned by an int resource id. It
 * carries two Type values: the task type and the current status type. getNextStatusTypes takes no
 * argument and works from the current status type, so it requires that status type to be set.
 */
public interface ITask {

	/**
	 * Get the order id that the task is connected to.
	 * 
	 * @return The order id that the task is connected to.
	 * @ensures result == orderId
	 */
	String getOrderId();

	/**
	 * Set the order id that the task is connected to.
	 * 
	 * @param id
	 *            The order id that the task is connected to.
	 * @ensures this.orderId = orderId
	 */
	void setOrderId(String id);

	/**
	 * Get the task id.
	 * 
	 * @return The task id.
	 * @ensures result == id
	 */
	String getId();

	/**
	 * Set the task id.
	 * 
	 * @param id
	 *            The taskid.
	 * @ensures this.id = id
	 */
	void setId(String id);

	/**
	 * Get the task description.
	 * 
	 * @return The task description.
	 * @ensures result == description
	 */
	String getDescription();

	/**
	 * Set the task description.
	 * 
	 * @param description
	 *            The task description.
	 * @ensures this.description = description
	 */
	void setDescription(String description);

	/**
	 * Get the task start time.
	 * 
	 * @return The start time.
	 * @ensures result == startDateTime
	 */
	Date getStartDateTime();

	/**
	 * Set the task start time.
	 * 
	 * @param startDateTime
	 * @ensures this.startDateTime = startDateTime
	 */
	void setStartDateTime(Date startDateTime);

	/**
	 * Get the task finish time.
	 * 
	 * @return The finish time.
	 * @ensures result == finishDateTime
	 */
	Date getFinishDateTime();

	/**
	 * Set the task finish time.
	 * 
	 * @param finishDateTime
	 * @ensures this.finishDateTime = finishDateTime
	 */
	void setFinishDateTime(Date finishDateTime);

	/**
	 * Get the task type.
	 * 
	 * @return The task type.
	 * @ensures result == type
	 */
	Type getType();

	/**
	 * Set the task type.
	 * 
	 * @param type
	 *            The task type.
	 * @ensures this.type = type
	 */
	void setType(Type type);

	/**
	 * Get the status type.
	 * 
	 * @return The status type.
	 * @ensures result == statusType
	 */
	Type getStatusType();

	/**
	 * Set the status type.
	 * 
	 * @param statusType
	 *            The status type.
	 * @ensures this.statusType = statusType
	 */
	void setStatusType(Type statusType);

	/**
	 * Get all the possible status types that can follow the status type of this
	 * task.
	 * 
	 * @return All the possible status types that can follow the status type of
	 *         this task.
	 * @requires statusType != null
	 */
	List<Type> getNextStatusTypes();

	/**
	 * Get the id of the owning resource (see the hub based architecture).
	 * 
	 * @return The id of the owning resource (see the hub based architecture).
	 * @ensures result == resourceId
	 */
	int getResourceId();

	/**
	 * Set the id of the owning resource (see the hub based architecture).
	 * 
	 * @param resourceId
	 *            The id of the owning resource.
	 * @ensures this.resourceId = resourceId
	 */
	void setResourceId(int resourceId);
}
