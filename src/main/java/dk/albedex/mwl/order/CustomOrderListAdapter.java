/*
 * Fills each order row from the CustomOrderItem behind it. A checkbox is shown only for non-final
 * orders. The address line and company name come from the sender for collections and from the
 * receiver for deliveries. The row also shows a status badge, the first line of the additional
 * information, a priority with an optional icon, and the date with its time window.
 * createOrderHolder and createFilterPredicate plug this row holder and the custom search predicate
 * into the base adapter.
 */
package dk.albedex.mwl.order;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import dk.albedex.order.OrderCategories;
import dk.albedex.util.Formatter;

import java.util.List;

import se.calvedor.mwl.order.OrderListAdapter;
import se.calvedor.mwl.order.SelectableOrder;
import se.velrivio.core.util.Predicate;

public class CustomOrderListAdapter extends OrderListAdapter {
    public CustomOrderListAdapter(Context context, int layoutResourceId,
            OrderSelectedListener listener, List<SelectableOrder> data) {
        super(context, layoutResourceId, listener, data);
    }

    @Override
    protected IOrderHolder createOrderHolder() {
        // The base adapter uses this holder for every row, so all rows go through the custom
        // populate.
        return new CustomOrderHolder();
    }

    @Override
    protected Predicate<SelectableOrder> createFilterPredicate(String constraint) {
        // Search text is matched by CustomOrderSearchPredicate instead of the base filter.
        return new CustomOrderSearchPredicate<SelectableOrder>(constraint);
    }

    public class CustomOrderHolder extends OrderHolder {

        @Override
        public IOrderHolder populate(SelectableOrder order) {
            // Runs the base populate first, then overwrites or hides its views; every row is
            // expected to wrap a CustomOrderItem in a CustomSelectableOrder.
            super.populate(order);
            CustomOrderItem orderItem = (CustomOrderItem)order.getOrder();
            CustomSelectableOrder customOrder = (CustomSelectableOrder)order;
            // Rows are reused, so the listener kept in the checkbox tag is pointed at this row's
            // order and the check state is taken from the adapter. Final orders keep the
            // checkbox's space but hide it.
            if (_orderCheckBox != null && !customOrder.isFinal()) {
                final OnOrderCheckedChangeListener listener =
                        (OnOrderCheckedChangeListener)_orderCheckBox.getTag();
                listener.setOrder(order);
                _orderCheckBox.setChecked(CustomOrderListAdapter.this.isChecked(order));
                _orderCheckBox.setVisibility(View.VISIBLE);
            } else if (_orderCheckBox != null) {
                _orderCheckBox.setVisibility(View.INVISIBLE);
            }
            
            // The line reads as country, dash, zip code, space, city, for example "DK-2100
            // Copenhagen". Categories other than collection and delivery keep whatever the base
            // populate set.
            if (orderItem.getCategory().getId() == OrderCategories.COLLECTION.id) {
	            if (_orderIdTextView != null) {
	                _orderIdTextView.setText(orderItem.getSender().getCountry() + "-" +
	                        					orderItem.getSender().getZipCode() + " " +
	                        					orderItem.getSender().getCity());
	            }
	            if (_orderCompanyNameView != null) {
	                _orderCompanyNameView.setText(orderItem.getSender().getCompanyName());
	            }
            } else if (orderItem.getCategory().getId() == OrderCategories.DELIVERY.id) {
	            if (_orderIdTextView != null) {
	                _orderIdTextView.setText(orderItem.getReceiver().getCountry() + "-" +
	                						orderItem.getReceiver().getZipCode() + " " +
	                						orderItem.getReceiver().getCity());
	            }
	            if (_orderCompanyNameView != null) {
	                _orderCompanyNameView.setText(orderItem.getReceiver().getCompanyName());
	            }
            }
            _orderStatusTextView.setText(customOrder.getStatusText());
            _orderStatusTextView.setBackgroundColor(customOrder.getStatusColor());
            _orderStatusTextView.setTextColor(customOrder.getStatusTextColor());
            _orderStatusTextView.setVisibility(View.VISIBLE);

            // Don't show more info about ACCEPTED orders in the list
            if (customOrder.getOrder().getStatusType().getId() == OrderStatuses.ACCEPTED.getId()) {
                _orderStatusTextView.setVisibility(View.GONE);
            }
            
            if (_orderDescriptionTextView != null) {
                // Only the first line is shown, splitting on LF or CRLF; for example "Gate
                // 3\r\nRing bell" shows "Gate 3". A first line equal to the customer-reference
                // label string leaves the field empty.
                final String instructionText =
                        orderItem.getAdditionalInformation().split("\\r?\\n")[0];
                
                if (!instructionText.equals(CustomOrderListAdapter.this.getContext().getString(
                			R.string.custom_order_details_txt_customer_reference))) { 
                	_orderDescriptionTextView.setText(instructionText);
                } else {
                	_orderDescriptionTextView.setText("");
                }
            }
            if (_orderPriorityTextView != null) {
                final String orderPriorityText = customOrder.getPriorityDescription();
                if (orderPriorityText != null) {
                    _orderPriorityTextView.setVisibility(View.VISIBLE);
                    _orderPriorityTextView.setText(customOrder.getPriorityDescription());
                    // -1 means no icon. setCompoundDrawables draws using the drawable's bounds, so
                    // the icon is given a 40 by 40 box first.
                    final int resourceId = customOrder.getPriorityDrawable();
                    if (resourceId != -1) {
                        final Drawable image =
                                CustomOrderListAdapter.this.getContext().getResources().getDrawable(resourceId);
                        image.setBounds(0, 0, 40, 40);
                        _orderPriorityTextView.setCompoundDrawables(image, null, null,
                                null);

                    } else {
                        _orderPriorityTextView.setCompoundDrawables(null, null, null, null);
                    }
                } else {
                    // With no priority description, the priority view is removed from the layout.
                    _orderPriorityTextView.setVisibility(View.GONE);
                }
            }
            if (_orderDateTextView != null) {
                // Shows the earliest date, then the window from the earliest to the latest time.
                _orderDateTextView.setText(Formatter.formatDate(orderItem.getEarliestPerformedAt())
                        + " " + Formatter.formatTime(orderItem.getEarliestPerformedAt()) + "-"
                        + Formatter.formatTime(orderItem.getLatestPerformedAt()));
            }

            return this;
        }
    }
}
