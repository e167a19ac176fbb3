/*
 * Changes the status of every order in a list and persists each changed order through an order
 * mediator. Orders whose update fails are set back to their previous status. Their failures are
 * gathered by order id and reported together once the whole list has been tried, so one failure
 * does not stop the rest. The list and the mediator are created lazily when first read, and the
 * setters can replace them.
 */
package se.calvedor.mwl.order;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.calvedor.mwl.common.OrderCategory;
import se.calvedor.mwl.common.Priority;
import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeUpdatedException;
import se.calvedor.mwl.exceptions.ObjectNotFoundException;
import se.calvedor.mwl.exceptions.ObjectsCouldNotBeUpdatedException;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IOrderMediator;
import se.calvedor.mwl.util.Log;
import se.velrivio.core.Application;

public class OrderCollectionHandler<T extends IOrder> implements IOrderCollectionHandler<T>
{
    /**
     * Read through getOrderCollection rather than directly, so that a null field becomes an empty
     * list.
     */
    protected List<T> _orderCollection;
    protected IOrderMediator _orderMediator;

    public List<T> getOrderCollection()
    {
        // A null collection, whether never set or set to null, is replaced by a new empty list, so
        // callers get an empty loop instead of a null.
        if (_orderCollection == null)
        {
            _orderCollection = new ArrayList<>();
        }
        return _orderCollection;
    }

    public void setOrderCollection(List<T> orderCollection)
    {
        _orderCollection = orderCollection;
    }

    public IOrderMediator getOrderMediator()
    {
        if (_orderMediator == null)
        {
            // On first use, the mediator is looked up in the application's module registry, and
            // the result is kept for later calls. Setting it to null makes the next call look it
            // up again.
            _orderMediator = Application.getInstance().getModules().get(IOrderMediator.class);
        }
        return _orderMediator;
    }

    public void setOrderMediator(IOrderMediator orderMediator)
    {
        _orderMediator = orderMediator;
    }

    public void setOrderId(String orderId)
            throws
            ObjectsCouldNotBeUpdatedException
    {
        throw new UnsupportedOperationException();
    }

    public void setDescription(String description)
            throws
            ObjectsCouldNotBeUpdatedException
    {
        throw new UnsupportedOperationException();
    }

    public void setCreated(Date created)
            throws
            ObjectsCouldNotBeUpdatedException
    {
        throw new UnsupportedOperationException();
    }

    public void setCreatedByName(String createdByName)
            throws
            ObjectsCouldNotBeUpdatedException
    {
        throw new UnsupportedOperationException();
    }

    public void setExternalId(String externalId)
            throws
            ObjectsCouldNotBeUpdatedException
    {
        throw new UnsupportedOperationException();
    }

    public void setCategory(OrderCategory category)
            throws
            ObjectsCouldNotBeUpdatedException
    {
        throw new UnsupportedOperationException();
    }

    public void setStatus(Type newStatus)
            throws
            ObjectsCouldNotBeUpdatedException
    {
        // Maps the id of each order whose update failed to the exception it raised. An order id
        // that appears twice keeps only its last failure.
        Map<String,Throwable> failedUpdates = new HashMap<>();

        if (getOrderCollection() == null) { return; }

        // Checked before the loop, so a null status fails at once and no order is changed.
        if (newStatus == null) throw new NullPointerException("Could not set status because newStatus is null.");

        for (int a = 0; a < getOrderCollection().size(); a++)
        {
            Type oldStatus = getOrderCollection().get(a).getStatusType();

            // Orders with no status are always updated. The others are updated only when the
            // status id differs. For example, with statuses 1, 2, 2 and a new status of 2, only
            // the first order is touched, and the mediator is called once.
            if (oldStatus == null || newStatus.getId() != oldStatus.getId())
            {
                // The new status is set on the order before saving, because the mediator persists
                // the order object as it stands.
                getOrderCollection().get(a).setStatusType(newStatus);

                try
                {
                    getOrderMediator().updateOrder(getOrderCollection().get(a));
                }
                catch (ObjectNotFoundException e)
                {
                    // The old status is put back, so that in-memory orders match what was stored
                    // after a failed save.
                    getOrderCollection().get(a).setStatusType(oldStatus);
                    Log.error("Could not find OrderItem", e);
                    failedUpdates.put(getOrderCollection().get(a).getId(), e);
                    e.printStackTrace();
                }
                catch (ObjectCouldNotBeUpdatedException e)
                {
                    getOrderCollection().get(a).setStatusType(oldStatus);
                    failedUpdates.put(getOrderCollection().get(a).getId(), e);
                    e.printStackTrace();
                }
            }
        }

        // Orders that saved successfully keep their new status even though the exception is
        // thrown.
        if (failedUpdates.size() > 0)
        {
            throw new ObjectsCouldNotBeUpdatedException(failedUpdates, null);
        }
    }

    public void setPriority(Priority priority)
            throws
            ObjectsCouldNotBeUpdatedException
    {
        throw new UnsupportedOperationException();
    }

    public void setCreatedBy(int createdBy)
            throws
            ObjectsCouldNotBeUpdatedException
    {
        throw new UnsupportedOperationException();
    }

    public void setAssignedTo(int assignedTo)
            throws
            ObjectsCouldNotBeUpdatedException
    {
        throw new UnsupportedOperationException();
    }

    public void setLongitude(Float longitude)
            throws
            ObjectsCouldNotBeUpdatedException
    {
        throw new UnsupportedOperationException();
    }

    public void setLatitude(Float latitude)
            throws
            ObjectsCouldNotBeUpdatedException
    {
        throw new UnsupportedOperationException();
    }
}
