/*
 * Answers status questions for lists of orders: whether any order is already final, and whether
 * proof of delivery should be shown for a chosen status, based on the login module's user
 * settings.
 */
package dk.albedex.mwl.order;

import dk.albedex.mwl.login.IAdditionalLogin;
import dk.albedex.mwl.login.UserSettings;
import dk.albedex.order.OrderCategories;

import java.util.List;

import se.calvedor.mwl.common.OrderCategory;
import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.interfaces.IOrder;

public class OrderStatusesHandler implements IOrderStatusesHandler {
    private IAdditionalLogin _loginModule;

    public OrderStatusesHandler(IAdditionalLogin loginModule) {
        _loginModule = loginModule;
    }

    @Override
    public boolean hasOrderStatusFinal(List<CustomOrderItem> orderList) {
        boolean hasFinalStatus = false;
        // Stops at the first order whose status id maps to a final status; ids missing from the
        // map are skipped, and an empty list gives false.
        for (IOrder order : orderList) {
            OrderStatuses currentOrderStatus = OrderStatuses.OrderStatusMapWithIdKey.get(order.getStatusType().getId());
            if (currentOrderStatus != null && currentOrderStatus.isFinal) {
                hasFinalStatus = true;
                break;
            }
        }
        return hasFinalStatus;
    }

    @Override
    public boolean shouldShowEPOD(List<CustomOrderItem> orderItems, Type statusType) {
        // Only the first order's category is checked, so the list must not be empty.
        OrderCategory category = orderItems.get(0).getCategory();
        OrderStatuses orderStatusesIfSaved = OrderStatuses.OrderStatusMapWithIdKey.get(statusType.getId());

        // Show ePOD settings is a part of the
        // userSettings, so let's just check the current status and whether
        // or not ePOD is enabled.
        UserSettings userSettings = _loginModule.getUserSettings();
        // With both ePOD and pPOD shown, only COMPLETED_EPOD on a delivery order qualifies;
        // otherwise COMPLETED qualifies when ePOD is shown. Example: with ePOD on, pPOD off and a
        // delivery order, status COMPLETED (16) gives true, while COMPLETED_EPOD (32) gives false.
        if (userSettings.getReceivedUserSettings() != null
                && userSettings.getReceivedUserSettings().isShowEpod()
                && userSettings.getReceivedUserSettings().isShowPpod()) {
            return category != null
                    && category.getId() == OrderCategories.DELIVERY.id
                    && orderStatusesIfSaved.getId() == OrderStatuses.COMPLETED_EPOD.getId();
        } else {
            return category != null
                    && category.getId() == OrderCategories.DELIVERY.id
                    && orderStatusesIfSaved.getId() == OrderStatuses.COMPLETED.getId() && userSettings.getReceivedUserSettings() != null
                    && userSettings.getReceivedUserSettings().isShowEpod();
        }
    }
}
