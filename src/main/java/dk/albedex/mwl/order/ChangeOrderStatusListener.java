/*
 * Callbacks a status-change host gives its fragments: send a deviation or a signature with a
 * printed name, and read the orders and allowed deviations.
 */
package dk.albedex.mwl.order;

import dk.albedex.order.DeviationCode;

import java.util.List;

import se.calvedor.mwl.widget.Signature;

public interface ChangeOrderStatusListener {
    void onSendDeviation(DeviationCode reason);

    void onSendSignature(Signature signature, String printedName);

    List<DeviationCode> getDeviations();

    List<CustomOrderItem> getOrderList();
}
