package dk.albedex.mwl.order;

import java.util.List;

import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IOrderUI;

/**
 * Order create/edit listener that is also notified when orders are saved.
 */
public interface CustomOrderCreateEditListener<T extends IOrder> extends IOrderUI.OrderCreateEditListener {

    /**
     * Receives the orders that were saved, typed as the listener's order type T.
     */
    void onOrdersSaved(List<T> saved);

}
