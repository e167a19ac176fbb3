/*
 * Extends the order UI contract with a call that sends a list of orders to the server.
 */
package dk.albedex.mwl.order;

import java.util.List;

import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IOrderUI;
import se.velrivio.core.communication.EntityList;
import se.velrivio.core.communication.TypeReference;

public interface ICustomOrderUI extends IOrderUI
{
	/**
	 * A type token for deserializing a CustomOrderEntity list, needed because generic types are
	 * erased at runtime.
	 */
	TypeReference<EntityList<CustomOrderEntity>> TYPE_REFERENCE_ORDER_LIST = new TypeReference<EntityList<CustomOrderEntity>>(){};

    public <T extends IOrder> void postOrderListToServer(List<T> orders);
}
