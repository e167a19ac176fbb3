/*
 * Decides whether an item matches a search string by substring test. For a SelectableOrder, it
 * gathers the wrapped order's category and status names, sender and receiver address and company
 * name, and contents, skipping null and empty values, and matches if any one contains the search
 * string. Any other item is matched on its toString(). Only the candidate text is lowercased,
 * using the default locale.
 */
package dk.albedex.mwl.order;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.order.SelectableOrder;
import se.velrivio.core.util.Predicate;

public class CustomOrderSearchPredicate<T> implements Predicate<T> {
    /**
     * Kept as given and never lowercased, so a search for "Deliv" never matches the name
     * "Delivery", while "deliv" does.
     */
    String _searchString;

    public CustomOrderSearchPredicate(String searchString) {
        _searchString = searchString;
    }

    @Override
    public boolean evaluate(T object) {

        // Any SelectableOrder, subclasses included, is searched field by field. The wrapped order
        // must be a CustomOrderItem with non-null sender and receiver, because only their fields
        // are null-checked.
        if(object instanceof SelectableOrder)
        {
            IOrder order = ((SelectableOrder)object).getOrder();

            // Holds only non-null, non-empty values, so with an empty search string an order with
            // none of these fields still does not match.
            List<String> orderMembers = new ArrayList<>();

            if(order.getCategory() != null && order.getCategory().getName() != null && !order.getCategory().getName().isEmpty())
                orderMembers.add(order.getCategory().getName());
            if(order.getStatusType() != null && order.getStatusType().getName() != null && !order.getStatusType().getName().isEmpty())
                orderMembers.add(order.getStatusType().getName());
            if(((CustomOrderItem)order).getSender().getAddress() != null && !((CustomOrderItem)order).getSender().getAddress().isEmpty())
                orderMembers.add(((CustomOrderItem)order).getSender().getAddress());
            if(((CustomOrderItem)order).getSender().getCompanyName() != null && !((CustomOrderItem)order).getSender().getCompanyName().isEmpty())
                orderMembers.add(((CustomOrderItem)order).getSender().getCompanyName());

            if(((CustomOrderItem)order).getReceiver().getAddress() != null && !((CustomOrderItem)order).getReceiver().getAddress().isEmpty())
                orderMembers.add(((CustomOrderItem)order).getReceiver().getAddress());
            if(((CustomOrderItem)order).getReceiver().getCompanyName() != null && !((CustomOrderItem)order).getReceiver().getCompanyName().isEmpty())
                orderMembers.add(((CustomOrderItem)order).getReceiver().getCompanyName());

            if(((CustomOrderItem)order).getContents() != null && !((CustomOrderItem)order).getContents().isEmpty())
                orderMembers.add(((CustomOrderItem)order).getContents());

            // Returns on the first field that contains the search string; the order of fields
            // changes only how much work is done, not the result.
            for(String myString : orderMembers)
            {
                if(myString.toLowerCase(Locale.getDefault()).contains(_searchString))
                    return true;
            }
        }
        else
        {
            // Compare the search string to object.toString();
            if (object.toString().toLowerCase(Locale.getDefault()).contains(_searchString)) {
                return true;
            }
        }
        // Reached when no candidate contained the search string, including when the list of fields
        // is empty.
        return false;
    }
}
