/*
 * Fixed catalogue of deviation codes, each carrying a numeric EDIFACT code, a short CL code, an
 * English description and the name of an Android string resource. toString shows a translation
 * once one has been assigned to a constant, and otherwise shows the English description. A static
 * map built after all constants exist lets callers turn a received EDIFACT number back into its
 * constant.
 */
package dk.albedex.order;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 Deviation code definition with EDIFACT code, CL code, description and the
 name of the android string resource holding the translation.
 */
public enum DeviationCode {
    /**
     * Declaration order sets each constant's ordinal, and so the iteration order of any EnumSet of
     * these codes; it does not follow the EDIFACT numbers, e.g. MECHANICAL_BREAKDOWN (35) comes
     * after INSUFFICIENT_PACKAGING (60).
     */
    IN_CONFORMITY(0, "Z", "IN CONFORMITY", "dsv_deviation_code_in_conformity"),
    ADDRESS_CLOSED_NOT_HOME(7 , "C", "ADDRESS CLOSED/NOT HOME", "dsv_deviation_code_address_closed"),
    DAMAGED(14, "D", "DAMAGED", "dsv_deviation_code_damaged"),
    NOT_IN_CONFORMITY_DISCREPANCY(19, "NZ", "NOT IN CONFORMITY/DISCREPANCY", "dsv_deviation_code_not_in_conformity"),
    WRONG_ADDRESS(30, "WA", "WRONG ADDRESS", "dsv_deviation_code_wrong_address"),
    MISSING_PACKAGE(45, "M", "MISSING PACKAGE", "dsv_deviation_code_missing_package"),
    REFUSED_NO_REASON(49, "R", "REFUSED - NO REASON", "dsv_deviation_code_refused_no_reason"),
    INSUFFICIENT_PACKAGING(60, "IP", "INSUFFICIENT PACKAGING", "dsv_deviation_code_insufficient_packaging"),
    MECHANICAL_BREAKDOWN(35, "MB", "MECHANICAL BREAKDOWN", "dsv_deviation_code_mechanical_breakdown"),
    MISSING_INCORRECT_DOCUMENTS(37, "MP", "MISSING/INCORRECT DOCUMENTS", "dsv_deviation_code_missing_documents"),
    VISIT_REARRANGED(38, "VR", "VISIT REARRANGED", "dsv_deviation_code_visit_rearranged"),
    NOT_LOADED(41, "NL", "NOT LOADED", "dsv_deviation_code_not_loaded"),
    REFUSED_NO_PAYMENT_COD(47, "RK", "REFUSED - NO PAYMENT COD", "dsv_deviation_code_refused_cod"),
    UNSUCCESSFUL_VISIT_ATTEMPT(6, "UA", "UNSUCCESSFUL VISIT ATTEMPT", "dsv_deviation_code_unsuccessful_visit"),
    DELAYED_OUT_OF_TIME_SCHEDULE_CHANGED(8, "DE", "DELAYED/OUT OF TIME/SCHEDULE CHANGED", "dsv_deviation_code_delayed"),
    UNDEFINED_REASON_DRIVER(69, "DR", "UNDEFINED REASON DRIVER", "dsv_deviation_code_undefined_reason_driver"),
    WEATHER_CONDITIONS(63, "WC", "WEATHER CONDITIONS", "dsv_deviation_code_weather_conditions"),
    NOT_READY(43, "SN", "NOT READY", "dsv_deviation_code_not_ready"),
    QUEUE_AT_CUSTOMERS_CONGESTION(203, "CQ", "QUEUE AT CUSTOMERS/CONGESTION", "dsv_deviation_code_queue_at_customer"),
    WITHOUT_SIGNATURE(201, "Z1", "WITHOUT SIGNATURE", "dsv_deviation_code_without_signature");

    /**
     * Key of DeviationMapWithEdifactKey; the twenty values are all distinct, so no map entry
     * replaces another, and a new constant must not reuse one.
     */
    public int ediFact;
    public String clCode;
    public String description;
    public String translatedDescription;  // Shown instead of description when not empty

    /**
     * Holds a resource name as text, so the matching string has to be looked up by name, not
     * through a compiled resource id.
     */
    public String stringId; // Used to reference language android strings


    /**
     * translatedDescription starts empty, so toString returns the English description until a
     * translation is assigned. The fields are public and not final, and each constant exists once,
     * so an assigned translation shows wherever that constant is displayed.
     */
    DeviationCode(int ediFactCodeId, String CLCode, String description, String stringId) {
        this.ediFact = ediFactCodeId;
        this.clCode = CLCode;
        this.description = description;
        this.stringId = stringId;
        this.translatedDescription = "";
    }

    @Override
    public String toString() {
        // translatedDescription must stay non-null here, since isEmpty is called on it; e.g.
        // DAMAGED with no translation prints "DAMAGED".
        if (this.translatedDescription.isEmpty()) return this.description;
        else return this.translatedDescription;
    }


    /**
     * Lookup of deviation codes by their EDIFACT code.
     */
    public static final Map<Integer, DeviationCode> DeviationMapWithEdifactKey;
    static {
        // Static initialisers run after every constant has been constructed, so each ediFact value
        // read below is already set.
        Map<Integer, DeviationCode> aMap = new HashMap<Integer, DeviationCode>();
        aMap.put(ADDRESS_CLOSED_NOT_HOME.ediFact, ADDRESS_CLOSED_NOT_HOME);
        aMap.put(DAMAGED.ediFact, DAMAGED);
        aMap.put(NOT_IN_CONFORMITY_DISCREPANCY.ediFact, NOT_IN_CONFORMITY_DISCREPANCY);
        aMap.put(WRONG_ADDRESS.ediFact, WRONG_ADDRESS);
        aMap.put(MISSING_PACKAGE.ediFact, MISSING_PACKAGE);
        aMap.put(REFUSED_NO_REASON.ediFact, REFUSED_NO_REASON);
        aMap.put(INSUFFICIENT_PACKAGING.ediFact, INSUFFICIENT_PACKAGING);
        // IN_CONFORMITY is entered here rather than first, but HashMap order is not kept anyway,
        // so position in this list has no effect.
        aMap.put(IN_CONFORMITY.ediFact, IN_CONFORMITY);
        aMap.put(MECHANICAL_BREAKDOWN.ediFact, MECHANICAL_BREAKDOWN);
        aMap.put(MISSING_INCORRECT_DOCUMENTS.ediFact, MISSING_INCORRECT_DOCUMENTS);
        aMap.put(VISIT_REARRANGED.ediFact, VISIT_REARRANGED);
        aMap.put(NOT_LOADED.ediFact, NOT_LOADED);
        aMap.put(REFUSED_NO_PAYMENT_COD.ediFact, REFUSED_NO_PAYMENT_COD);
        aMap.put(UNSUCCESSFUL_VISIT_ATTEMPT.ediFact, UNSUCCESSFUL_VISIT_ATTEMPT);
        aMap.put(DELAYED_OUT_OF_TIME_SCHEDULE_CHANGED.ediFact, DELAYED_OUT_OF_TIME_SCHEDULE_CHANGED);
        aMap.put(UNDEFINED_REASON_DRIVER.ediFact, UNDEFINED_REASON_DRIVER);
        aMap.put(WEATHER_CONDITIONS.ediFact, WEATHER_CONDITIONS);
        aMap.put(NOT_READY.ediFact, NOT_READY);
        aMap.put(QUEUE_AT_CUSTOMERS_CONGESTION.ediFact, QUEUE_AT_CUSTOMERS_CONGESTION);
        aMap.put(WITHOUT_SIGNATURE.ediFact, WITHOUT_SIGNATURE);
        // Wrapping makes later put calls throw UnsupportedOperationException. A number with no
        // constant, e.g. get(1), returns null, while get(14) returns DAMAGED.
        DeviationMapWithEdifactKey = Collections.unmodifiableMap(aMap);
    }


}
