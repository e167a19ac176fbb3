package se.calvedor.mwl.interfaces;

import android.os.Parcelable;

import java.util.Date;

import se.calvedor.mwl.common.OrderCategory;
import se.calvedor.mwl.common.Priority;
import se.calvedor.mwl.common.Type;

/**
 * Extends Parcelable, so an order can travel in an Intent or Bundle between activities;
 * implementors must supply writeToParcel and a CREATOR. Comparable fixes a natural order for
 * sorting, and each implementor defines it in compareTo. The id and the external id are both
 * Strings, while creator and assignee are int user ids.
 */
public interface IOrder extends Parcelable, Comparable<IOrder> {

	/**
	 * Get the type of the order.
	 * 
	 * @return The type of the order
	 */
	public Type getStatusType();

	/**
	 * Set the type of the order.
	 * 
	 * @param statusType
	 *            The type.
	 */
	public void setStatusType(Type statusType);

	/**
	 * Get the id of the order.
	 * 
	 * @return The id of the order
	 */
	public String getId();

	/**
	 * Set the id of the order.
	 * 
	 * @param id
	 *            The id of the order.
	 */
	public void setId(String id);

	/**
	 * Get the id of the order from the user's perspective. This should be the
	 * same as the id but a string so we have the possibility to add alpha
	 * characters to the id.
	 * 
	 * @return The id of the order from the user's perspective.
	 */
	public String getExternalId();

	/**
	 * Set the id of the order from the user's perspective. This should be the
	 * same as the id but a string so we have the possibility to add alpha
	 * characters to the id.
	 * 
	 * @param externalId
	 *            The id of the order from the user's perspective.
	 */
	public void setExternalId(String externalId);

	/**
	 * Get the order category.
	 * 
	 * @return The orders category.
	 */
	public OrderCategory getCategory();

	/**
	 * Set the order category.
	 * 
	 * @param category
	 *            The order category.
	 */
	public void setCategory(OrderCategory category);

	/**
	 * Get the long description of the order.
	 * 
	 * @return The order's long description.
	 */
	public String getDescription();

	/**
	 * Set the long description of the order.
	 * 
	 * @param description
	 *            The order's long description.
	 */
	public void setDescription(String description);

	/**
	 * Get the date that the order was created.
	 * 
	 * @return The date the order was created.
	 */
	public Date getCreated();

	/**
	 * Set the date that the order was created.
	 * 
	 * @param date
	 *            The date the order was created.
	 */
	public void setCreated(Date date);

	/**
	 * The creator's name as text, kept apart from the int user id returned by getCreatedBy.
	 * Nothing in this interface keeps the two in step, so a change to one does not update the
	 * other.
	 */
	public String getCreatedByName();

	public void setCreatedByName(String createdByName);

	/**
	 * Get the id of the logged in user who created the order.
	 * 
	 * @return The user id of the logged in user who created the order.
	 */
	public int getCreatedBy();

	/**
	 * Set the id of the logged in user who created the order.
	 * 
	 * @param createdBy
	 *            The user id of the logged in user who created the order.
	 */
	public void setCreatedBy(int createdBy);

	/**
	 * Get the id of the logged in user to whom the order is assigned. In the
	 * base module this should be the logged in user's app user id; in the
	 * internal hub based architecture it will be the id of the user who owns
	 * the logged in resource.
	 * 
	 * @return The id of the logged in user to whom the order is assigned.
	 * @ensures result == assignedTo
	 */
	public int getAssignedTo();

	/**
	 * Set the id of the logged in user to whom the order is assigned. In the
	 * base module this should be the logged in user's app user id; in the
	 * internal hub based architecture it will be the id of the user who owns
	 * the logged in resource.
	 * 
	 * @param assignedBy
	 *            The id of the logged in user to whom the order is assigned.
	 * @ensures this.assignedTo = assignedTo
	 */
	public void setAssignedTo(int assignedBy);

	/**
	 * Get the priority of the order.
	 * 
	 * @return The priority of the order.
	 * @ensures result == priority
	 */
	public Priority getPriority();

	/**
	 * Set the priority of the order.
	 * 
	 * @param priority
	 *            The priority of the order.
	 * @ensures this.priority = priority
	 */
	public void setPriority(Priority priority);

	/**
	 * Get the latitude value of the order.
	 * 
	 * @return The latitude of the order.
	 */
	public double getLatitude();

	/**
	 * Set the latitude value of the order.
	 * 
	 * @param latitude
	 *            The latitude to be set.
	 */
	public void setLatitude(double latitude);

	/**
	 * Get the longitude value of the order.
	 * 
	 * @return The longitude of the order.
	 */
	public double getLongitude();

	/**
	 * Set the longitude value of the order.
	 * 
	 * @param longitude
	 *            The longitude to be set.
	 */
	public void setLongitude(double longitude);

}
