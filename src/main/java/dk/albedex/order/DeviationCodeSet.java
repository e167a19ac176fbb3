/*
 * Groups deviation codes into the choices offered for each order outcome: collected, delivered,
 * not collected, not delivered, and the two cancellations. The sets are public, static and not
 * final, so any code that adds to or removes from one changes it for every later reader.
 * getDeviationCode turns a chosen set into an array ordered by enum declaration, not by how a set
 * is listed here.
 */
package dk.albedex.order;

import java.util.EnumSet;

public class DeviationCodeSet {

    /**
     * Sets of deviation codes that can be chosen for an order,
     * grouped by the state of the order.
     */

    public static EnumSet<DeviationCode> COLLECTED = EnumSet.of(
        DeviationCode.IN_CONFORMITY,
        DeviationCode.DAMAGED,
        DeviationCode.NOT_IN_CONFORMITY_DISCREPANCY,
        DeviationCode.MISSING_PACKAGE,
        DeviationCode.INSUFFICIENT_PACKAGING,
        DeviationCode.MISSING_INCORRECT_DOCUMENTS,
        DeviationCode.WITHOUT_SIGNATURE
    );

    /**
     * Holds the same seven codes as COLLECTED but is a separate instance, so a change to one set
     * does not reach the other.
     */
    public static EnumSet<DeviationCode> DELIVERED = EnumSet.of(
        DeviationCode.IN_CONFORMITY,
        DeviationCode.DAMAGED,
        DeviationCode.NOT_IN_CONFORMITY_DISCREPANCY,
        DeviationCode.MISSING_PACKAGE,
        DeviationCode.INSUFFICIENT_PACKAGING,
        DeviationCode.MISSING_INCORRECT_DOCUMENTS,
        DeviationCode.WITHOUT_SIGNATURE
    );

    /**
     * Differs from NOT_DELIVERED: this set has NOT_READY, while NOT_DELIVERED has NOT_LOADED and
     * REFUSED_NO_PAYMENT_COD instead.
     */
    public static EnumSet<DeviationCode> NOT_COLLECTED = EnumSet.of(
        DeviationCode.ADDRESS_CLOSED_NOT_HOME,
        DeviationCode.DAMAGED,
        DeviationCode.WRONG_ADDRESS,
        DeviationCode.REFUSED_NO_REASON,
        DeviationCode.INSUFFICIENT_PACKAGING,
        DeviationCode.MISSING_INCORRECT_DOCUMENTS,

        DeviationCode.WEATHER_CONDITIONS,
        DeviationCode.NOT_READY,
        DeviationCode.QUEUE_AT_CUSTOMERS_CONGESTION
    );

    public static EnumSet<DeviationCode> NOT_DELIVERED = EnumSet.of(
        DeviationCode.ADDRESS_CLOSED_NOT_HOME,
        DeviationCode.DAMAGED,
        DeviationCode.WRONG_ADDRESS,
        DeviationCode.REFUSED_NO_REASON,
        DeviationCode.INSUFFICIENT_PACKAGING,
        DeviationCode.MISSING_INCORRECT_DOCUMENTS,
        DeviationCode.NOT_LOADED,
        DeviationCode.REFUSED_NO_PAYMENT_COD,

        DeviationCode.WEATHER_CONDITIONS,
        DeviationCode.QUEUE_AT_CUSTOMERS_CONGESTION
    );

    public static EnumSet<DeviationCode> CANCELLED_COLLECTION = EnumSet.of(
        DeviationCode.MECHANICAL_BREAKDOWN,
        DeviationCode.MISSING_INCORRECT_DOCUMENTS,
        DeviationCode.VISIT_REARRANGED,
        DeviationCode.UNSUCCESSFUL_VISIT_ATTEMPT,
        DeviationCode.DELAYED_OUT_OF_TIME_SCHEDULE_CHANGED,
        DeviationCode.UNDEFINED_REASON_DRIVER,
        DeviationCode.WEATHER_CONDITIONS
    );

    /**
     * Equals CANCELLED_COLLECTION plus NOT_LOADED.
     */
    public static EnumSet<DeviationCode> CANCELLED_DELIVERY = EnumSet.of(
        DeviationCode.MECHANICAL_BREAKDOWN,
        DeviationCode.MISSING_INCORRECT_DOCUMENTS,
        DeviationCode.VISIT_REARRANGED,
        DeviationCode.NOT_LOADED,
        DeviationCode.UNSUCCESSFUL_VISIT_ATTEMPT,
        DeviationCode.DELAYED_OUT_OF_TIME_SCHEDULE_CHANGED,
        DeviationCode.UNDEFINED_REASON_DRIVER,
        DeviationCode.WEATHER_CONDITIONS
    );

    /**
     * Lists every one of the twenty constants, so it matches EnumSet.allOf; a new DeviationCode
     * must be added here by hand to appear.
     */
    public static EnumSet<DeviationCode> ALL = EnumSet.of(
        DeviationCode.IN_CONFORMITY,
        DeviationCode.ADDRESS_CLOSED_NOT_HOME,
        DeviationCode.DAMAGED,
        DeviationCode.NOT_IN_CONFORMITY_DISCREPANCY,
        DeviationCode.WRONG_ADDRESS,
        DeviationCode.MISSING_PACKAGE,
        DeviationCode.REFUSED_NO_REASON,
        DeviationCode.INSUFFICIENT_PACKAGING,
        DeviationCode.MECHANICAL_BREAKDOWN,
        DeviationCode.MISSING_INCORRECT_DOCUMENTS,
        DeviationCode.VISIT_REARRANGED,
        DeviationCode.NOT_LOADED,
        DeviationCode.REFUSED_NO_PAYMENT_COD,
        DeviationCode.UNSUCCESSFUL_VISIT_ATTEMPT,

        DeviationCode.DELAYED_OUT_OF_TIME_SCHEDULE_CHANGED,
        DeviationCode.UNDEFINED_REASON_DRIVER,
        DeviationCode.WEATHER_CONDITIONS,
        DeviationCode.NOT_READY,
        DeviationCode.QUEUE_AT_CUSTOMERS_CONGESTION,
        DeviationCode.WITHOUT_SIGNATURE
    );

    /**
     * Uses no instance state yet needs an instance to call. A zero-length array lets toArray
     * allocate one of the right size, so each call returns a new array the caller may change
     * freely. An empty set gives an empty array, and a null set throws NullPointerException.
     */
    public DeviationCode[] getDeviationCode(EnumSet<DeviationCode> inputSet) {
        DeviationCode[] tmpSet = inputSet.toArray(new DeviationCode[0]);
        return tmpSet;
    }


}
