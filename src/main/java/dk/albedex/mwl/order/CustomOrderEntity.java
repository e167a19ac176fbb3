/*
 * Holds an order's local field values. The constructor fills them from a CustomOrderItem, and
 * convertToIOrder builds a new CustomOrderItem from them again. Base fields come from OrderEntity.
 * The four timestamps are kept here as long values and go through Formatter in both directions. On
 * the way back, category, status type and priority are resolved by id through mediators taken from
 * the application's module registry. The additional information is also rewritten by
 * getTranslatedAdditionalInformation, which swaps tagged pieces for Android string resources.
 */
package dk.albedex.mwl.order;

import android.content.Context;

import dk.albedex.order.DeviationCode;
import dk.albedex.util.Formatter;

import java.util.List;

import se.calvedor.mwl.common.OrderCategory;
import se.calvedor.mwl.common.Priority;
import se.calvedor.mwl.exceptions.ObjectCouldNotBeCreatedException;
import se.calvedor.mwl.interfaces.IOrder;
import se.calvedor.mwl.interfaces.IOrderMediator;
import se.calvedor.mwl.interfaces.IStatusMediator;
import se.calvedor.mwl.ordermediator.OrderEntity;
import se.calvedor.mwl.util.Log;
import se.velrivio.core.Application;

public class CustomOrderEntity extends OrderEntity {
    /**
     * Prefix that marks a piece of additional information as a string resource name. It is
     * stripped before the resource lookup.
     */
    protected static final String STRING_TRANSLATE_TAG = "R.string.";
    /**
     * Regular expression for a literal '|'. String.split takes a regex, and an unescaped pipe is
     * an empty alternation that would split between every character.
     */
    protected static final String STRING_INFORMATION_DELIMITER = "\\|";

    private String PinCode;
    private String RequestNumber;
    /**
     * Each of these long timestamps is turned back into a Date by Formatter.formatDateTime in
     * convertToIOrder.
     */
    private long DsvOrderUpdatedAt;
    private long DsvOrderCreatedAt;
    private long EarliestPerformedAt;
    private long LatestPerformedAt;
    private int Version;
    private String Weight;
    private String Volume;
    private String LoadingMeters;
    private String AdditionalInformation;
    private String PrintedName;
    private String Signature;
    /**
     * Stored as the integer ediFact code rather than as a DeviationCode. convertToIOrder maps it
     * back through DeviationMapWithEdifactKey.
     */
    private int DeviationEdifactCode;
    private Company Sender;
    private Company Receiver;
    private int Packages;
    private Company Customer;
    private String Contents;
    private int TimeZoneOffset;
    private List<String> PPodFileNames;

    /**
     * Copies each value from the item and turns its Date fields into long values. RequestNumber is
     * not taken from the item; it is set only through its setter.
     */
    public CustomOrderEntity(CustomOrderItem order) {
        super(order);

        // The update time goes through Formatter.formatLongWithOffset, while the other three dates
        // are stored as raw epoch milliseconds from getTime.
        DsvOrderUpdatedAt = Formatter.formatLongWithOffset(order.getOrderUpdatedAt());
        // getTime is called directly, so the item's created, earliest and latest dates must all be
        // non-null.
        DsvOrderCreatedAt = order.getOrderCreatedAt().getTime();
        EarliestPerformedAt = order.getEarliestPerformedAt().getTime();
        LatestPerformedAt = order.getLatestPerformedAt().getTime();
        Version = order.getVersion();
        Weight = order.getWeight();
        Volume = order.getVolume();
        LoadingMeters = order.getLoadingMeters();
        AdditionalInformation = order.getAdditionalInformation();
        PrintedName = order.getPrintedName();
        Signature = order.getSignature();
        // getDeviation substitutes IN_CONFORMITY when the item has none, so a missing deviation is
        // stored as that constant's code.
        DeviationEdifactCode = order.getDeviation().ediFact;
        Sender = order.getSender();
        Receiver = order.getReceiver();
        Packages = order.getPackages();
        Customer = order.getCustomer();
        Contents = order.getContents();
        TimeZoneOffset = order.getTimeZoneOffset();
        // Keeps the item's own list object, not a copy. Adding through either object changes the
        // list both of them see.
        PPodFileNames = order.getPpodFileNames();
    }

    public Company getSender() {
        return Sender;
    }

    public void setSender(Company sender) {
        Sender = sender;
    }

    public Company getReceiver() {
        return Receiver;
    }

    public void setReceiver(Company receiver) {
        Receiver = receiver;
    }

    public String getRequestNumber() {
        return RequestNumber;
    }

    public void setRequestNumber(String requestNumber) {
        RequestNumber = requestNumber;
    }

    public String getContents() {
        return Contents;
    }

    public void setContents(String contents) {
        Contents = contents;
    }

    public int getPackages() {
        return Packages;
    }


    public void setPackages(int packages) {
        Packages = packages;
    }
    public void setVersion(int version) {
        Version = version;
    }
    public void setWeight(String weight) {
        Weight = weight;
    }
    public void setVolume(String volume) {
        Volume = volume;
    }
    public void setLoadingMeters(String loadingMeters) {
        LoadingMeters = loadingMeters;
    }
    public void setAdditionalInformation(String additionalInformation) {
        AdditionalInformation = additionalInformation;
    }
    public void setPrintedName(String printedName) {
        PrintedName = printedName;
    }
    public void setSignature(String signature) {
        Signature = signature;
    }
    public void setDeviationCode(int deviationCode) {
        DeviationEdifactCode = deviationCode;
    }
    public void setDsvOrderCreatedAt(long dsvOrderCreatedAt) {
        DsvOrderCreatedAt = dsvOrderCreatedAt;
    }
    public void setDsvOrderUpdatedAt(long dsvOrderUpdatedAt){
        DsvOrderUpdatedAt = dsvOrderUpdatedAt;
    }
    public void setEarliestPerformedAt(long earliestPerformedAt) {
        EarliestPerformedAt = earliestPerformedAt;
    }
    public void setLatestPerformedAt(long latestPerformedAt) {
        LatestPerformedAt = latestPerformedAt;
    }

    public long getDsvOrderUpdatedAt() {
        return DsvOrderUpdatedAt;
    }

    public long getDsvOrderCreatedAt() {
        return DsvOrderCreatedAt;
    }
    public long getEarliestPerformedAt() {
        return EarliestPerformedAt;
    }

    public long getLatestPerformedAt() {
        return LatestPerformedAt;
    }
    public String getWeight() {
        return Weight;
    }

    public String getVolume() {
        return Volume;
    }

    public String getLoadingMeters() {
        return LoadingMeters;
    }

    public String getAdditionalInformation() {
        return AdditionalInformation;
    }
    public String getPrintedName() {
        return PrintedName;
    }

    public String getSignature() {
        return Signature;
    }
    public int getDeviationCode() {
        return DeviationEdifactCode;
    }
    public int getVersion() {
        return Version;
    }

    public Company getCustomer() {
        return Customer;
    }

    public void setCustomer(Company customer) {
        Customer = customer;
    }

    public String getPinCode() {
        return PinCode;
    }

    @Override
    public IOrder convertToIOrder() throws ObjectCouldNotBeCreatedException {

        // A new item is built on each call, so later changes to the entity do not reach earlier
        // results. Only the fields set below are carried over.
        CustomOrderItem orderItem = new CustomOrderItem();

        // Both mediators are fetched from the application's module registry on every call. They
        // turn the stored ids into the category, status type and priority objects the item takes.
        IOrderMediator om = Application.getInstance().getModules().get(IOrderMediator.class);
        IStatusMediator sm = Application.getInstance().getModules().get(IStatusMediator.class);

        orderItem.setId(Id);
        orderItem.setDescription(Description);
        orderItem.setCreated(getCreated());
        orderItem.setCreatedByName(CreatedByName);
        orderItem.setExternalId(ExternalId);
        OrderCategory category = om.getOrderCategory(CategoryId);
        orderItem.setCategory(category);
        orderItem.setStatusType(sm.getType(StatusTypeId));
        Priority priority = om.getOrderPriority(PriorityId);
        orderItem.setPriority(priority);
        orderItem.setCreatedBy(CreatedById);
        orderItem.setAssignedTo(AssignedTo);

        // The string "-1" becomes a coordinate of 0. Any other value is parsed by Float.valueOf,
        // which throws NumberFormatException for non-numeric text.
        if (Longitude.contentEquals("-1"))
            orderItem.setLongitude(0);
        else
            orderItem.setLongitude(Float.valueOf(Longitude));

        if (Latitude.contentEquals("-1"))
            orderItem.setLatitude(0);
        else
            orderItem.setLatitude(Float.valueOf(Latitude));

        orderItem.setVersion(getVersion());

        // Each long timestamp is converted into the Date the item expects by
        // Formatter.formatDateTime.
        orderItem.setOrderCreatedAt(Formatter.formatDateTime(getDsvOrderCreatedAt()));
        orderItem.setOrderUpdatedAt(Formatter.formatDateTime(getDsvOrderUpdatedAt()));
        orderItem.setEarliestPerformedAt(Formatter.formatDateTime(getEarliestPerformedAt()));
        orderItem.setLatestPerformedAt(Formatter.formatDateTime(getLatestPerformedAt()));
        orderItem.setWeight(getWeight());
        orderItem.setVolume(getVolume());
        orderItem.setLoadingMeters(getLoadingMeters());
        // The item receives the translated text, not the raw stored string. Its additional
        // information therefore no longer holds the "R.string." tags or the '|' delimiters.
        orderItem.setAdditionalInformation(getTranslatedAdditionalInformation());
        orderItem.setPrintedName(getPrintedName());
        orderItem.setSignature(getSignature());
        // The stored integer is looked up in DeviationMapWithEdifactKey. If that yields null, the
        // item's getDeviation later reports IN_CONFORMITY.
        orderItem.setDeviation(DeviationCode.DeviationMapWithEdifactKey.get(getDeviationCode()));
        orderItem.setPackages(getPackages());
        orderItem.setContents(getContents());
        orderItem.setReceiver(getReceiver());
        orderItem.setSender(getSender());
        orderItem.setCustomer(getCustomer());
        orderItem.setTimeZoneOffset(getTimeZoneOffset());

        return orderItem;
    }

    // Replaces "R.string.<name>" parts of the '|'-separated information with the string resource text
    protected String getTranslatedAdditionalInformation() {
        // Pieces are joined with no separator, so the delimiters vanish. For example,
        // "R.string.greeting|abc" becomes the greeting resource text followed directly by "abc".
        String resultingString =  new String();
        // The stored information must be non-null here. String.split drops trailing empty pieces,
        // so a trailing '|' adds nothing.
        String[] splittedInfo = getAdditionalInformation().split(STRING_INFORMATION_DELIMITER);
        Context context = Application.getInstance().getContext();

        for (String info: splittedInfo) {
            if(info.startsWith(STRING_TRANSLATE_TAG)) {
                // Removing the tag leaves the bare resource name that getIdentifier looks up in
                // this package's "string" resources.
                info = info.replaceAll(STRING_TRANSLATE_TAG, "");
                try {
                     // getIdentifier returns 0 for an unknown name, and getText then throws
                     // Resources.NotFoundException. A styled resource can also return a
                     // CharSequence that is not a String, which fails the cast.
                     resultingString += (String) context.getResources().getText(
                             context.getResources().getIdentifier(
                                     info, "string", context.getPackageName()));
                } catch (Exception e) {
                    // Any lookup failure is logged and the untagged name is appended in place of
                    // the text, so one missing resource does not drop the rest of the string.
                    Log.error("Missing string resource: "+info, e);
                    resultingString += info;
                }

            } else {
                resultingString += info;
            }
        }
        return resultingString;
    }

    public List<String> getPPodFileNames() {
        return PPodFileNames;
    }

    public void addPodFileName(String pPodFileName) {
        // Appends to the list shared with the item this entity was built from. That list must be
        // non-null.
        this.PPodFileNames.add(pPodFileName);
    }

    public int getTimeZoneOffset() {
        return TimeZoneOffset;
    }

    public void setTimeZoneOffset(int timeZoneOffset) {
        this.TimeZoneOffset = timeZoneOffset;
    }
}
