/*
 * Gives access to the checked orders and asks for proof of delivery for a status.
 */
package dk.albedex.mwl.order;

import java.util.List;

import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.interfaces.IOrder;

public interface ISelectedOrders<T extends IOrder> {
    public List<T> getCheckedCustomOrders();
    public void showOrderProofOfDelivery(Type status);

}
