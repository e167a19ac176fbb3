package se.calvedor.mwl.interfaces;

import java.util.Date;
import java.util.List;

import se.calvedor.mwl.common.TimeMaterialArticle;
import se.calvedor.mwl.common.TimeMaterialCategory;
import se.calvedor.mwl.common.Type;

/**
 * One time, material or expense line on a task and order. The price is per unit, or per hour for
 * time items. The quantity counts units, or hours for time items. Per the discount notes below,
 * with price 100 and quantity 3 the base is 300; a 10% discount leaves 270 and a fixed discount of
 * 20 leaves 280. getAmount and getCategory both declare a plain Exception, so reading the total or
 * the category can fail, and every caller must catch or rethrow. There is no setAmount, so the
 * amount comes from the other fields. The planned quantity is kept separately from the quantity
 * actually used.
 */
public interface ITimeMaterialItem {

	/**
	 * Get the type of the time, material or expense item.
	 * 
	 * @return The type of the time, material or expense item.
	 */
	Type getType();

	/**
	 * Set the type of the time, material or expense item.
	 * 
	 * @param itemType
	 *            The type of the time, material or expense item.
	 * @ensures this.type = itemType
	 */
	void setType(Type itemType);

	/**
	 * Get the task id to which the time, material or expense item belongs to.
	 * 
	 * @return The task id to which the time, material or expense item belongs
	 *         to.
	 * @ensures return == taskId
	 */
	String getTaskId();

	/**
	 * Set the task id to which the time, material or expense item belongs to.
	 * 
	 * @param taskId
	 *            The task id to which the time, material or expense item belongs
	 *            to.
	 * @ensures this.taskId == taskId
	 */
	void setTaskId(String taskId);

	/**
	 * Get the order id to which the time, material or expense item belongs to.
	 * 
	 * @return The order id to which the time, material or expense item belongs
	 *         to.
	 * @ensures return == orderId
	 */
	String getOrderId();

	/**
	 * Set the order id to which the time, material or expense item belongs to.
	 * 
	 * @param orderId
	 *            The order id to which the time, material or expense item
	 *            belongs to.
	 * @ensures this.orderId == orderId
	 */
	void setOrderId(String orderId);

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

	/**
	 * Get the unique identifier of the time, material or expense item.
	 * 
	 * @return The unique identifier.
	 * @ensures result == id
	 */
	String getId();

	/**
	 * Set the unique identifier of the time, material or expense item.
	 * 
	 * @param id
	 *            The unique identifier.
	 * @ensures this.id == id
	 */
	void setId(String id);

	/**
	 * Get the status type representing the status.
	 * 
	 * @return The status type.
	 * @ensures result == statusType
	 */
	Type getStatusType();

	/**
	 * Set the status type of the time, material or expense item.
	 * 
	 * @param statusType
	 *            The The status type.
	 * @ensures this.statusType == statusType
	 */
	void setStatusType(Type statusType);

	/**
	 * Get the currency of the time, material or expense item.
	 * 
	 * @return The currency of the time, material or expense item.
	 * @ensures result == currency
	 */
	String getCurrency();

	/**
	 * Set the currency of the time, material or expense item.
	 * 
	 * @param currency
	 *            The currency of the time, material or expense item.
	 * @ensures this.currency == currency
	 */
	void setCurrency(String currency);

	/**
	 * Get the price for a unit of the material or expense item or per hour for
	 * time items.
	 * 
	 * @return The price for a unit of the material or expense item or per hour
	 *         for time items.
	 * @ensures result == price
	 */
	double getPrice();

	/**
	 * Set the price for a unit of the material or expense item or per hour for
	 * time items.
	 * 
	 * @param price
	 *            The price for a unit of the material or expense item or per
	 *            hour for time items.
	 * @ensures this.price == price
	 */
	void setPrice(double price);

	/**
	 * Get the quantity of the material or expense item or the number of hours
	 * used for time items.
	 * 
	 * @return The quantity of the material or expense item or the number of
	 *         hours used for time items.
	 * @ensures result == quantity
	 */
	double getQuantity();

	/**
	 * Set the quantity of the material or expense item or the number of hours
	 * used for time items.
	 * 
	 * @param quantity
	 *            The quantity of the material or expense item or the number of
	 *            hours used for time items.
	 * @ensures this.quantity == quantity
	 */
	void setQuantity(double quantity);

	/**
	 * Get the total amount.
	 * 
	 * @return The total amount.
	 * @ensures result == amount
	 */
	double getAmount() throws Exception;

	/**
	 * Get the planned quantity of the material or expense item or the number of
	 * hours for time items.
	 * 
	 * @return The planned quantity of the material or expense item or the
	 *         number of hours for time items.
	 * @ensures result == plannedQuantity
	 */
	double getPlannedQuantity();

	/**
	 * Set the planned quantity of the material or expense item or the number of
	 * hours for time items.
	 * 
	 * @param plannedQuantity
	 *            The planned quantity of the material or expense item or the
	 *            number of hours for time items.
	 * @ensures this.plannedQuantity = plannedQuantity
	 */
	void setPlannedQuantity(double plannedQuantity);

	/**
	 * A free-form String. Nothing in this interface restricts its values.
	 */
	String getTypeOfQuantity();

	void setTypeOfQuantity(String typeOfQuantity);

	/**
	 * Get the discount percentage or discount amount if fixed discount amount.
	 * In quantity items the discount should be calculated on quantity * price.
	 * In time, expense and article items the discount could be for example 10%
	 * or fixed price for example 20 euro.
	 * 
	 * @return The discount percentage or discount amount if fixed discount
	 *         amount.
	 * @ensures result == discount
	 */
	double getDiscount();

	/**
	 * Set the discount percentage or discount amount if fixed discount amount.
	 * In quantity items the discount should be calculated on quantity * price.
	 * In time, expense and article items the discount could be for example 10%
	 * or fixed price for example 20 euro.
	 * 
	 * @param discount
	 *            The discount percentage or discount amount if fixed discount
	 *            amount.
	 * @ensures this.discount = discount
	 */
	void setDiscount(double discount);

	/**
	 * Get the time, material or expense category.
	 * 
	 * @return The time, material or expense category.
	 */
	TimeMaterialCategory getCategory() throws Exception;

	/**
	 * Get the article that is connected to the time, material or expense item.
	 * Can be null.
	 * 
	 * @return The article that is connected to the time, material or expense
	 *         item.
	 * @ensures result == article
	 */
	TimeMaterialArticle getArticle();

	/**
	 * Set the article that is connected to the time, material or expense item.
	 * Can be null.
	 * 
	 * @param article
	 *            The article that can be connected to the time, material or
	 *            expense item.
	 * @ensures this.article = article
	 */
	void setArticle(TimeMaterialArticle article);

	/**
	 * Get the comment.
	 * 
	 * @return The comment.
	 * @ensures result == comment
	 */
	String getComment();

	/**
	 * Set the comment.
	 * 
	 * @param comment
	 *            The comment.
	 * @ensures this.comment == comment
	 */
	void setComment(String comment);

	/**
	 * Get the date and time when the time, material or expense item was
	 * created.
	 * 
	 * @return The date and time when the time, material or expense item was
	 *         created.
	 * @ensures result == createdDateTime
	 */
	Date getCreatedDateTime();

	/**
	 * Set the date and time when the time, material or expense item was
	 * created.
	 * 
	 * @param createdDateTime
	 *            The date and time when the time, material or expense item was
	 *            created.
	 * @ensures this.createdDateTime = createdDateTime
	 */
	void setCreatedDateTime(Date createdDateTime);

	/**
	 * Takes no argument, so the result follows from this item's current status type. ITask has the
	 * same method for tasks.
	 */
	List<Type> getNextStatusTypes();
}
