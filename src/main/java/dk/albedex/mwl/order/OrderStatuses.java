/*
 * Defines the fixed set of order statuses as Type instances, each with an id, a display name read
 * from string resources and a flag telling whether the status is final. The static block indexes
 * the statuses by id, lists the statuses each one may move to, and lists all real statuses in
 * order. The constants must be declared above the static block, because Java runs static
 * initializers in text order and the block reads them. Loading the class reads strings through the
 * application context, so that context has to be available before the class is first used.
 */
package dk.albedex.mwl.order;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.calvedor.mwl.common.Type;
import se.velrivio.core.Application;

public class OrderStatuses extends Type {

    /**
     * Header entry for the multi-order spinner, with a negative id and a name that is not
     * upper-cased; it is in the id map but not in the next-status map or AllOrderStatus.
     */
    public static final OrderStatuses DEFAULT_UPPER_ITEM = new OrderStatuses(Application.getInstance().getContext().getString(R.string.dsv_status_type_default), -10,  false);

    /**
     * The real statuses use distinct power-of-two ids and upper-cased names; of these, only NEW
     * and ACCEPTED are non-final.
     */
    public static final OrderStatuses NEW = new OrderStatuses(Application.getInstance().getContext().getString(R.string.dsv_status_type_new).toUpperCase(), 1,  false);
    public static final OrderStatuses ACCEPTED = new OrderStatuses(Application.getInstance().getContext().getString(R.string.dsv_status_type_accepted).toUpperCase(),4, false);
    public static final OrderStatuses REJECTED = new OrderStatuses(Application.getInstance().getContext().getString(R.string.dsv_status_type_rejected).toUpperCase(), 8, true);
    public static final OrderStatuses COMPLETED = new OrderStatuses(Application.getInstance().getContext().getString(R.string.dsv_status_type_completed).toUpperCase(), 16, true);

    public static final OrderStatuses COMPLETED_EPOD = new OrderStatuses(Application.getInstance().getContext().getString(R.string.dsv_status_type_completed_epod).toUpperCase(), 32, true);
    public static final OrderStatuses COMPLETED_PPOD = new OrderStatuses(Application.getInstance().getContext().getString(R.string.dsv_status_type_completed_ppod).toUpperCase(), 64, true);

    public static final OrderStatuses NOT_COMPLETED = new OrderStatuses(Application.getInstance().getContext().getString(R.string.dsv_status_type_not_completed).toUpperCase(),1024, true);
    public static final OrderStatuses CANCELLED_BY_BACKEND = new OrderStatuses(Application.getInstance().getContext().getString(R.string.dsv_status_type_cancelled_by_backend).toUpperCase(),2048, true);

    public static final Map<Integer, OrderStatuses> OrderStatusMapWithIdKey;
    public static final Map<OrderStatuses, List<OrderStatuses>> NextOrderStatusMapWithOrderStatusKey;
    public static final List<OrderStatuses> AllOrderStatus;

    /**
     * Copies into a new List<Type> because Java generics do not treat a List<OrderStatuses> as a
     * List<Type>; the given list is left unchanged.
     */
    public static final List<Type> getStatusListAsTypeList(List<OrderStatuses> statusList) {
        List<Type> typeList = new ArrayList<Type>(statusList.size());
        for (OrderStatuses status : statusList) {
            typeList.add(status);
        }
        return typeList;
    }

    static {
        // Keyed by id, so looking up getId() of an order's status type returns the constant, or
        // null for an id not listed here.
        Map<Integer, OrderStatuses> tempMap = new HashMap<Integer, OrderStatuses>();
        tempMap.put(DEFAULT_UPPER_ITEM.getId(), DEFAULT_UPPER_ITEM);

        tempMap.put(NEW.getId(), NEW);
        tempMap.put(ACCEPTED.getId(), ACCEPTED);
        tempMap.put(REJECTED.getId(), REJECTED);
        tempMap.put(COMPLETED.getId(), COMPLETED);
        tempMap.put(COMPLETED_EPOD.getId(), COMPLETED_EPOD);
        tempMap.put(COMPLETED_PPOD.getId(), COMPLETED_PPOD);

        tempMap.put(NOT_COMPLETED.getId(), NOT_COMPLETED);
        tempMap.put(CANCELLED_BY_BACKEND.getId(), CANCELLED_BY_BACKEND);

        OrderStatusMapWithIdKey = Collections.unmodifiableMap(tempMap);

        // Maps each status to the statuses it may change to. NEW and ACCEPTED both lead to
        // REJECTED, the three COMPLETED variants and NOT_COMPLETED, so ACCEPTED is not offered
        // from NEW; every final status maps to an empty list.
        Map<OrderStatuses, List<OrderStatuses>> tempMap2 = new HashMap<OrderStatuses, List<OrderStatuses>>();
        List<OrderStatuses> temp = new ArrayList<OrderStatuses>();
        temp.add(REJECTED);
        temp.add(COMPLETED);
        temp.add(COMPLETED_EPOD);
        temp.add(COMPLETED_PPOD);

        temp.add(NOT_COMPLETED);

        tempMap2.put(NEW, temp);
        List<OrderStatuses> temp3 = new ArrayList<OrderStatuses>();
        temp3.add(ACCEPTED);
        temp3.add(REJECTED);
        temp3.add(COMPLETED);
        temp3.add(COMPLETED_EPOD);
        temp3.add(COMPLETED_PPOD);

        temp3.add(NOT_COMPLETED);

        temp = new ArrayList<OrderStatuses>();
        temp.add(REJECTED);
        temp.add(COMPLETED);
        temp.add(COMPLETED_EPOD);
        temp.add(COMPLETED_PPOD);

        temp.add(NOT_COMPLETED);
        tempMap2.put(ACCEPTED, temp);
        tempMap2.put(REJECTED, new ArrayList<OrderStatuses>());
        tempMap2.put(COMPLETED, new ArrayList<OrderStatuses>());
        tempMap2.put(COMPLETED_EPOD, new ArrayList<OrderStatuses>());
        tempMap2.put(COMPLETED_PPOD, new ArrayList<OrderStatuses>());

        tempMap2.put(NOT_COMPLETED, new ArrayList<OrderStatuses>());
        tempMap2.put(CANCELLED_BY_BACKEND, new ArrayList<OrderStatuses>());

        NextOrderStatusMapWithOrderStatusKey = Collections.unmodifiableMap(tempMap2);

        // Leaves out the header item and holds the eight real statuses in ascending id order, from
        // 1 up to 2048.
        List<OrderStatuses> tempList2 = new ArrayList<OrderStatuses>();
        tempList2.add(NEW);
        tempList2.add(ACCEPTED);
        tempList2.add(REJECTED);
        tempList2.add(COMPLETED);
        tempList2.add(COMPLETED_EPOD);
        tempList2.add(COMPLETED_PPOD);

        tempList2.add(NOT_COMPLETED);

        tempList2.add(CANCELLED_BY_BACKEND);

        AllOrderStatus = tempList2;

    }

    public boolean isFinal;

    /**
     * The name also serves as the description.
     */
    public OrderStatuses(String name, int id, boolean isFinal) {
        setId(id);
        setName(name);
        setDescription(name);
        this.isFinal = isFinal;
    }


    /**
     * Hands back the same object, seen as its Type.
     */
    public Type getType() {
        return this;
    }
}
