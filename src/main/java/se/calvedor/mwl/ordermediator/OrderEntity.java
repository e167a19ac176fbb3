/*
 * Holds an order as a flat record of plain values: strings, a date and integer ids for category,
 * status type and priority, with the coordinates kept as text. It is built from an IOrder, and
 * convertToIOrder turns it back into one by resolving the ids through the order and status
 * mediator modules found in the running Application. The getCategory, getStatusType and
 * getPriority getters resolve ids the same way but log lookup failures and return null. The string
 * Id doubles as the synchronization GUID, so it has to be in UUID text form whenever getGuid is
 * called.
 */
package se.calvedor.mwl.ordermediator;

import java.util.Date;
import java.util.UUID;

import se.calvedor.mwl.common.OrderCategory;
import se.calvedor.mwl.common.OrderItem;
import se.calvedor.mwl.common.Priority;
import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeCreatedException;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IOrderMediator;
import se.calvedor.mwl.interfaces.IStatusMediator;
import se.calvedor.mwl.util.Log;
import se.velrivio.core.Application;
import se.velrivio.core.communication.EntityBase;
import se.velrivio.synchronization.ISynchronizable;

public class OrderEntity extends EntityBase implements ISynchronizable {
	
	public String Id;
	public String Description;
	public Date CreatedDateTime;
	public String CreatedByName;
	public String ExternalId;
	public int CategoryId;
	public int StatusTypeId;
	public int PriorityId;
	public int CreatedById;
	public int AssignedTo;
	public String Longitude;
	public String Latitude;
	
	
	/**
	 * Each lookup of category, status type and priority is dereferenced right away, so the order
	 * must carry all three or construction fails with a NullPointerException; coordinates are
	 * stored through String.valueOf, giving for example "18.06" for 18.06.
	 */
	public OrderEntity(IOrder order){
		this.Id = order.getId();		
		this.Description = order.getDescription();
		this.CreatedDateTime = order.getCreated();
		this.CreatedByName = order.getCreatedByName();
		this.ExternalId = order.getExternalId();
		this.CategoryId = order.getCategory().getId();
		this.StatusTypeId = order.getStatusType().getId();
		this.PriorityId = order.getPriority().getId();
		this.CreatedById = order.getCreatedBy();
		this.AssignedTo = order.getAssignedTo();
		this.Longitude = String.valueOf(order.getLongitude());
		this.Latitude = String.valueOf(order.getLatitude());
	}
		
	@Override
	public UUID getGuid(){
		// UUID.fromString throws IllegalArgumentException when Id is null or not in UUID text
		// form, so any id assigned through setOrderId must keep that form for synchronization to
		// work.
		UUID uid = UUID.fromString(Id);
		return uid;
	}
	@Override
	public void setGuid(UUID guid){
		this.Id = guid.toString();
	}

	public void setOrderId(String orderId) {
		this.Id = orderId;
	}

	public String getOrderId() {
		return Id;
	}

	public void setDescription(String description) {
		this.Description = description;
	}

	public String getDescription() {
		return Description;
	}

	public void setCreated(Date created) {
		this.CreatedDateTime = created;
	}

	public Date getCreated() {
		return CreatedDateTime;
	}

	public void setCreatedByName(String createdByName) {
		this.CreatedByName = createdByName;
	}

	public String getCreatedByName() {
		return CreatedByName;
	}

	public void setExternalId(String externalId) {
		this.ExternalId = externalId;
	}

	public String getExternalId() {
		return ExternalId;
	}

	/**
	 * Only the id is kept; the category object itself is discarded and looked up again on every
	 * read.
	 */
	public void setCategory(OrderCategory category) {
		this.CategoryId = category.getId();
	}
	public OrderCategory getCategory() {
		OrderCategory category = null;
		try{
			// Any exception from the module lookup or the mediator call is logged below, and the
			// method returns null instead of throwing.
			category = 	Application.getInstance().getModules().get(IOrderMediator.class).getOrderCategory(CategoryId);
		}
		catch(Exception e){
		    
		    Log.error("Error getting the OrderCategory by category Id",e);
		}
		return category;
	}

	public void setStatusType(Type statusType) {
		this.StatusTypeId = statusType.getId();
	}

	public Type getStatusType() {
		Type type = null;
		try{
			// Status types come from the status mediator module, not the order mediator, even
			// though they are stored on the order.
			type = Application.getInstance().getModules().get(IStatusMediator.class).getType(StatusTypeId);
		}
		catch(Exception e){			
		    Log.error("Error getting the Order status type",e);
		}
		return type;
	}

	public void setPriority(Priority priority) {
		this.PriorityId = priority.getId();
	}

	public Priority getPriority() {
		Priority priority = null;
		try{
			priority = Application.getInstance().getModules().get(IOrderMediator.class).getOrderPriority(PriorityId);
		}
		catch(Exception e){
		    
		    Log.error("Error getting the Order priority by priority Id",e);
		}
		return priority;
	}

	public void setCreatedBy(int createdBy) {
		this.CreatedById = createdBy;
	}

	public int getCreatedBy() {
		return CreatedById;
	}

	public void setAssignedTo(int assignedTo) {
		this.AssignedTo = assignedTo;
	}

	public int getAssignedTo() {
		return AssignedTo;
	}

	public void setLongitude(double longitude) {
		this.Longitude = String.valueOf(longitude);
	}

	/**
	 * Commas are removed before parsing, so stored text such as "1,234.5" reads as 1234.5; a null
	 * Longitude throws a NullPointerException here.
	 */
	public double getLongitude() {
		return Double.valueOf(Longitude.replace(",", ""));
	}

	public void setLatitude(double latitude) {
		this.Latitude = String.valueOf(latitude);
	}

	public double getLatitude() {		
		return Double.valueOf(Latitude.replace(",", ""));
	}
	/**
	 * Unlike the individual getters, lookup failures here are not caught; the mediators must be
	 * registered, or the getModules().get calls return a value whose use fails.
	 */
	public IOrder convertToIOrder() throws ObjectCouldNotBeCreatedException{
		IOrder orderItem = new OrderItem();
		IOrderMediator orderMediator = Application.getInstance().getModules().get(IOrderMediator.class);
		IStatusMediator statusMediator = Application.getInstance().getModules().get(IStatusMediator.class);
		orderItem.setId(Id);
		orderItem.setDescription(Description);
		orderItem.setCreated(CreatedDateTime);
		orderItem.setCreatedByName(CreatedByName);
		orderItem.setExternalId(ExternalId);
		OrderCategory category = orderMediator.getOrderCategory(CategoryId);
		orderItem.setCategory(category);
		orderItem.setStatusType(statusMediator.getType(StatusTypeId));
		Priority priority = orderMediator.getOrderPriority(PriorityId);
		orderItem.setPriority(priority);
		orderItem.setCreatedBy(CreatedById);
		orderItem.setAssignedTo(AssignedTo);
		// Coordinates are parsed as float, and no commas are stripped first, so the text must
		// already be a plain number.
		orderItem.setLongitude(Float.valueOf(Longitude).floatValue());
		orderItem.setLatitude(Float.valueOf(Latitude).floatValue());
	
		return orderItem;
		
	}
	
}
