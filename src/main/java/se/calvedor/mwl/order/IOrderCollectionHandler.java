/*
 * Describes a handler that holds a list of orders and a mediator, and applies one field value to
 * every order in that list. The list and the mediator are set or read through the first two pairs
 * of accessors, and each setter then works over that list. The shown implementation reports
 * failures through ObjectsCouldNotBeUpdatedException.
 */
package se.calvedor.mwl.order;

import java.util.Date;
import java.util.List;

import se.calvedor.mwl.common.OrderCategory;
import se.calvedor.mwl.common.Priority;
import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.exceptions.ObjectsCouldNotBeUpdatedException;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IOrderMediator;

public interface IOrderCollectionHandler<T extends IOrder>
{
    public List<T> getOrderCollection();
    public void setOrderCollection(List<T> orders);

    public IOrderMediator getOrderMediator();
    public void setOrderMediator( IOrderMediator orderMediator);

    /**
     * Each setter takes a single value meant for the whole collection, so callers issue one call
     * per field rather than one call per order.
     */
    public void setOrderId(String orderId) throws ObjectsCouldNotBeUpdatedException;
    public void setDescription(String description) throws ObjectsCouldNotBeUpdatedException;
    public void setCreated(Date created) throws ObjectsCouldNotBeUpdatedException;
    public void setCreatedByName(String createdByName) throws ObjectsCouldNotBeUpdatedException;
    public void setExternalId(String externalId) throws ObjectsCouldNotBeUpdatedException;
    public void setCategory(OrderCategory category) throws ObjectsCouldNotBeUpdatedException;
    public void setStatus(Type status) throws ObjectsCouldNotBeUpdatedException;
    public void setPriority(Priority priority) throws ObjectsCouldNotBeUpdatedException;
    public void setCreatedBy(int createdBy) throws ObjectsCouldNotBeUpdatedException;
    public void setAssignedTo(int assignedTo) throws ObjectsCouldNotBeUpdatedException;
    public void setLongitude(Float longitude) throws ObjectsCouldNotBeUpdatedException;
    public void setLatitude(Float latitude) throws ObjectsCouldNotBeUpdatedException;
}
