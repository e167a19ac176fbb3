/*
 * Works out, on a background thread, which status types a user may pick for a batch of orders.
 * loadInBackground narrows a list of all statuses to those reachable from every order's current
 * status. It then swaps plain completion for the EPOD and PPOD variants when user settings and a
 * delivery category allow. Finally it filters the full status type list by that result, so the
 * output keeps that list's order. A single order with an unrecognized status makes the whole load
 * return null.
 */
package dk.albedex.mwl.order;

import android.content.AsyncTaskLoader;
import android.content.Context;

import dk.albedex.mwl.login.IAdditionalLogin;
import dk.albedex.mwl.login.UserSettings;
import dk.albedex.order.OrderCategories;

import java.util.ArrayList;
import java.util.List;

import se.calvedor.mwl.common.OrderCategory;
import se.calvedor.mwl.common.Type;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.util.Log;
import se.velrivio.core.Application;

public class OrderStatusesLoader extends AsyncTaskLoader<List<Type>> {

	private List<CustomOrderItem> _orders;

	public OrderStatusesLoader(Context context, List<CustomOrderItem> orders) {
		super(context);

		_orders = orders;
	}

	@Override
	public List<Type> loadInBackground() {
		List<Type> orderStatuses = new ArrayList<Type>();

		List<Type> fullOrderStatusList = OrderStatuses
				.getStatusListAsTypeList(OrderStatuses.AllOrderStatus);
		// Set when any order's category id differs from the first order's; orders with a null
		// category never set it. Mixed batches lose final statuses in the output.
		boolean mixedOrderCategories = false;
		OrderCategory firstOrderCategory = null;

		int orderCount = _orders.size();
		// Starts as every status and is intersected with each order's allowed next statuses, so
		// with orders at statuses A and B only statuses reachable from both survive.
		List<OrderStatuses> transitionList = new ArrayList<OrderStatuses>();
		transitionList.addAll(OrderStatuses.AllOrderStatus);
		for (int i = 0; i < orderCount; i++) {
			IOrder currentOrder = _orders.get(i);
			if (i == 0) {
				firstOrderCategory = currentOrder.getCategory();
			}
			if (firstOrderCategory != null && currentOrder.getCategory() != null
					&& currentOrder.getCategory().getId() != firstOrderCategory.getId()) {
				mixedOrderCategories = true;
			}
			OrderStatuses currentOrderStatus = OrderStatuses.OrderStatusMapWithIdKey.get(currentOrder.getStatusType().getId());
			if (currentOrderStatus != null) {
				// A final status empties the list; since later steps only retain, or add after
				// finding COMPLETED, it stays empty for the rest of the batch.
				if (currentOrderStatus.isFinal) {
					transitionList.clear();
				}
				transitionList.retainAll(OrderStatuses.NextOrderStatusMapWithOrderStatusKey.get(currentOrderStatus));
				// Only the first order strips the EPOD and PPOD variants; the replacement below
				// can add them back.
				if (i == 0) {
					transitionList.remove(OrderStatuses.COMPLETED_EPOD);
					transitionList.remove(OrderStatuses.COMPLETED_PPOD);
				}

                IAdditionalLogin loginModule = Application.getInstance().getModules().get(IAdditionalLogin.class);
                UserSettings userSettings = loginModule.getUserSettings();

                // The swap needs this order's own category to be delivery and both
                // proof-of-delivery settings to be on.
                if (transitionList.contains(OrderStatuses.COMPLETED)) {
                    if (userSettings.getReceivedUserSettings() != null
                            && userSettings.getReceivedUserSettings().isShowPpod() && userSettings.getReceivedUserSettings().isShowEpod()) {
                        if (currentOrder.getCategory() != null && currentOrder.getCategory().getId() == OrderCategories.DELIVERY.id) {
                            transitionList.remove(OrderStatuses.COMPLETED);
                            transitionList.add(OrderStatuses.COMPLETED_EPOD);
                            transitionList.add(OrderStatuses.COMPLETED_PPOD);
                        }
                    }
                }
			} else {
				String errorMessage = "An unsupported order status was found. StatusId = ";
				errorMessage += (currentOrder != null && currentOrder.getStatusType() != null ? currentOrder
						.getStatusType().getId() : 0);
				Log.error(errorMessage);
				android.util.Log.e("OrderStatusesLoader", errorMessage);
				// Null tells the loader's consumer the batch could not be evaluated; the remaining
				// orders are not checked.
				orderStatuses = null;
				return orderStatuses;
			}

		}

		orderStatuses.clear();
		// Walks the full list rather than transitionList so results come in its order; status
		// types with no known mapping are dropped.
		for (Type statusType : fullOrderStatusList) {
			OrderStatuses currentOrderStatus = OrderStatuses.OrderStatusMapWithIdKey
					.get(statusType.getId());
			if (currentOrderStatus != null) {
				// The default upper item is kept even when no order can move to it, unless the
				// batch has mixed categories and the item is final.
				if (currentOrderStatus == OrderStatuses.DEFAULT_UPPER_ITEM) {
					if (!mixedOrderCategories || !currentOrderStatus.isFinal) {
						orderStatuses.add(statusType);
					}
				} else {
					if (transitionList.contains(currentOrderStatus)) {
						if (!mixedOrderCategories || !currentOrderStatus.isFinal) {
							orderStatuses.add(statusType);
						}
					}
				}
			}
		}

		return orderStatuses;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

}
