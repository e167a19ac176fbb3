/*
 * Carries an order between Android components as a Parcelable. It extends the base OrderItem with
 * dates, parties, load details, proof fields, a deviation and a list of file names. The Parcel
 * constructor and writeToParcel must stay in step: each handles the superclass first, then the
 * subclass fields in the same order and with the same types. CREATOR lets Android rebuild
 * instances from a Parcel. equals and hashCode cover every subclass field, and equals also defers
 * to the superclass.
 */
package dk.albedex.mwl.order;

import android.os.Parcel;
import android.os.Parcelable;

import dk.albedex.order.DeviationCode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.calvedor.mwl.common.OrderItem;

public class CustomOrderItem extends OrderItem {

    private Date _orderCreatedAt;
    private Date _orderUpdatedAt;
    private Date _earliestPerformedAt;
    private Date _latestPerformedAt;
    private Company _receiver;
    private Company _sender;

    private Company _customer;

    private int _version;

    private int _packages;
    private String _contents;
    private String _weight;
    private String _volume;
    private String _loadingMeters;
    private String _additionalInformation;
    private String _printedName;
    private String _signature;
    /**
     * Null until it is set. getDeviation replaces null with IN_CONFORMITY the first time the value
     * is read.
     */
    private DeviationCode _deviation;
    private int _timeZoneOffset;
    /**
     * Null after the no-argument constructor, so setPpodFileNames must be called before adding or
     * removing names. The Parcel constructor creates the list itself.
     */
    private List<String> _pPodFileNames;


    /**
     * Leaves every field unset, including the dates and deviation that writeToParcel reads
     * directly.
     */
    public CustomOrderItem() {
    }

    /**
     * Android's Parcelable contract requires this to rebuild single objects and arrays of this
     * type from a Parcel.
     */
    public static final Parcelable.Creator<CustomOrderItem> CREATOR = new Parcelable.Creator<CustomOrderItem>() {
        @Override
        public CustomOrderItem createFromParcel(Parcel in) {
            return new CustomOrderItem(in);
        }

        @Override
        public CustomOrderItem[] newArray(int i) {
            return new CustomOrderItem[i];
        }
    };

    /**
     * The superclass reads its own fields first, so the reads below must mirror writeToParcel
     * exactly. Reordering one side without the other shifts every later value.
     */
    public CustomOrderItem(Parcel in) {
        super(in);
        _version = in.readInt();
        // Dates travel as epoch milliseconds and come back as new Date objects.
        _orderCreatedAt = new Date(in.readLong());
        _orderUpdatedAt = new Date(in.readLong());
        _earliestPerformedAt = new Date(in.readLong());
        _latestPerformedAt = new Date(in.readLong());
        // Company's class loader lets readParcelable find the Company creator. The parties are
        // read back in the order receiver, sender, customer.
        _receiver = in.readParcelable(Company.class.getClassLoader());
        _sender = in.readParcelable(Company.class.getClassLoader());
        _customer = in.readParcelable(Company.class.getClassLoader());
        _packages = in.readInt();
        _contents = in.readString();
        _weight = in.readString();
        _volume = in.readString();
        _loadingMeters = in.readString();
        _additionalInformation = in.readString();
        _printedName = in.readString();
        _signature = in.readString();
        // Only the integer code is in the parcel. If the lookup yields null, getDeviation later
        // turns it into IN_CONFORMITY.
        _deviation = DeviationCode.DeviationMapWithEdifactKey.get(in.readInt());
        _timeZoneOffset = in.readInt();
        // readStringList fills a list it is given rather than creating one, so a list must exist
        // before the call.
        if (_pPodFileNames == null) {
            _pPodFileNames = new ArrayList<>();
        }
        in.readStringList(_pPodFileNames);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(_version);
        // getTime is called directly, so all four dates must be non-null when writing.
        dest.writeLong(_orderCreatedAt.getTime());
        dest.writeLong(_orderUpdatedAt.getTime());
        dest.writeLong(_earliestPerformedAt.getTime());
        dest.writeLong(_latestPerformedAt.getTime());
        // Written in the same receiver, sender, customer order the Parcel constructor reads them.
        // Flags 0 are passed to each Company.
        dest.writeParcelable(_receiver, 0);
        dest.writeParcelable(_sender, 0);
        dest.writeParcelable(_customer, 0);
        dest.writeInt(_packages);
        dest.writeString(_contents);
        dest.writeString(_weight);
        dest.writeString(_volume);
        dest.writeString(_loadingMeters);
        dest.writeString(_additionalInformation);
        dest.writeString(_printedName);
        dest.writeString(_signature);
        // Reads the field, not getDeviation, so a deviation must be set before writing. Only its
        // ediFact code goes into the parcel.
        dest.writeInt(_deviation.ediFact);
        dest.writeInt(_timeZoneOffset);
        dest.writeStringList(_pPodFileNames);
    }

    public Company getReceiver() {
        return _receiver;
    }

    public void setReceiver(Company receiver) {
        this._receiver = receiver;
    }

    public Company getSender() {
        return _sender;
    }

    public void setSender(Company sender) {
        this._sender = sender;
    }

    public int getPackages() {
        return _packages;
    }

    public void setPackages(int packages) {
        this._packages = packages;
    }

    public String getContents() {
        return _contents;
    }

    public void setContents(String content) {
        this._contents = content;
    }

    public int getVersion() {
        return _version;
    }
    public void setVersion(int _version) {
        this._version = _version;

    }

    public Date getOrderUpdatedAt() {
        return _orderUpdatedAt;
    }
    public void setOrderUpdatedAt(Date orderUpdatedAt) {
        this._orderUpdatedAt = orderUpdatedAt;
    }
    public Date getEarliestPerformedAt() {
        return _earliestPerformedAt;
    }
    public void setEarliestPerformedAt(Date earliestPerformedAt) {
        this._earliestPerformedAt = earliestPerformedAt;

    }
    public Date getLatestPerformedAt() {
        return _latestPerformedAt;
    }
    public void setLatestPerformedAt(Date latestPerformedAt) {
        this._latestPerformedAt = latestPerformedAt;

    }
    public Date getOrderCreatedAt() {
        return _orderCreatedAt;
    }
    public void setOrderCreatedAt(Date orderCreatedAt) {
        this._orderCreatedAt = orderCreatedAt;
    }

    public void setWeight(String weight)
    {
        _weight = weight;
    }
    public String getWeight()
    {
        return _weight;
    }

    public void setVolume(String volume)
    {
        _volume = volume;
    }

    public String getVolume()
    {
        return _volume;
    }

    public void setLoadingMeters(String loadingMeters)
    {
        _loadingMeters = loadingMeters;
    }
    public String getLoadingMeters()
    {
        return _loadingMeters;
    }

    public void setAdditionalInformation(String additionalInformation)
    {
        _additionalInformation = additionalInformation;
    }
    public String getAdditionalInformation()
    {
        return _additionalInformation;
    }

    public void setPrintedName(String printedName)
    {
        _printedName = printedName;
    }

    public String getPrintedName()
    {
        return _printedName;
    }

    public void setSignature(String signature)
    {
        _signature = signature;
    }

    public String getSignature()
    {
        return _signature;
    }

    public void setDeviation(DeviationCode deviation)
    {
        _deviation = deviation;
    }

    /**
     * Replaces a missing deviation with IN_CONFORMITY and keeps it. Reading the value therefore
     * changes the object's state, including what equals and hashCode see.
     */
    public DeviationCode getDeviation()
    {
        if (_deviation == null)
        {
            _deviation = DeviationCode.IN_CONFORMITY;
        }
        return _deviation;
    }

    public Company getCustomer() {
        return _customer;
    }

    public void setCustomer(Company customer) {
        this._customer = customer;
    }

    public int getTimeZoneOffset() {
        return _timeZoneOffset;
    }

    public void setTimeZoneOffset(int timeZoneOffset) {
        this._timeZoneOffset = timeZoneOffset;
    }

    /**
     * Returns the live list, not a copy, so changing it changes this item and any entity built
     * from it.
     */
    public List<String> getPpodFileNames() {
        return _pPodFileNames;
    }

    public void addPodFileName(String pPodFileName)
    {
        this._pPodFileNames.add(pPodFileName);
    }

    public void removePodFileName(String pPodFileName)
    {
        // List.remove(Object) removes only the first equal entry and does nothing when none
        // matches.
        this._pPodFileNames.remove(pPodFileName);
    }

    public void setPpodFileNames(List<String> pPodFileNames) {
        this._pPodFileNames = pPodFileNames;
    }

    /**
     * Two items are equal only when the superclass agrees and every subclass field matches. A
     * nullable field counts as matching when both sides are null.
     */
    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (!(o instanceof CustomOrderItem)) {
            result = false;
        } else if (!super.equals(o)) {
            result = false;
        } else {
            CustomOrderItem orderItem = (CustomOrderItem) o;
            // Deviations are compared by identity using the raw field. An item whose deviation is
            // still null differs from one holding IN_CONFORMITY until getDeviation has been called
            // on it.
            result = this._packages == orderItem._packages
                    && this._timeZoneOffset == orderItem._timeZoneOffset
                    && this._version == orderItem._version
                    && (this._additionalInformation != null
                    ? this._additionalInformation.equals(orderItem._additionalInformation)
                    : orderItem._additionalInformation == null)
                    && (this._contents != null
                    ? this._contents.equals(orderItem._contents)
                    : orderItem._contents == null)
                    && (this._customer != null
                    ? this._customer.equals(orderItem._customer)
                    : orderItem._customer == null)
                    && this._deviation == orderItem._deviation
                    && (this._earliestPerformedAt != null
                    ? this._earliestPerformedAt.equals(orderItem._earliestPerformedAt)
                    : orderItem._earliestPerformedAt == null)
                    && (this._latestPerformedAt != null
                    ? this._latestPerformedAt.equals(orderItem._latestPerformedAt)
                    : orderItem._latestPerformedAt == null)
                    && (this._loadingMeters != null
                    ? this._loadingMeters.equals(orderItem._loadingMeters)
                    : orderItem._loadingMeters == null)
                    && (this._orderCreatedAt != null
                    ? this._orderCreatedAt.equals(orderItem._orderCreatedAt)
                    : orderItem._orderCreatedAt == null)
                    && (this._orderUpdatedAt != null
                    ? this._orderUpdatedAt.equals(orderItem._orderUpdatedAt)
                    : orderItem._orderUpdatedAt == null)
                    && (this._pPodFileNames != null
                    ? this._pPodFileNames.equals(orderItem._pPodFileNames)
                    : orderItem._pPodFileNames == null)
                    && (this._printedName != null
                    ? this._printedName.equals(orderItem._printedName)
                    : orderItem._printedName == null)
                    && (this._receiver != null
                    ? this._receiver.equals(orderItem._receiver)
                    : orderItem._receiver == null)
                    && (this._sender != null
                    ? this._sender.equals(orderItem._sender)
                    : orderItem._sender == null)
                    && (this._signature != null
                    ? this._signature.equals(orderItem._signature)
                    : orderItem._signature == null)
                    && (this._volume != null
                    ? this._volume.equals(orderItem._volume)
                    : orderItem._volume == null)
                    && (this._weight != null
                    ? this._weight.equals(orderItem._weight)
                    : orderItem._weight == null);
        }
        return result;
    }

    /**
     * Folds the same subclass fields that equals compares, multiplying by 31 at each step and
     * letting int overflow wrap. The superclass hash is left out, yet equal items still hash
     * alike, because equals checks every field used here.
     */
    @Override
    public int hashCode() {
        // With _version 1 and every other field null or zero, the eighteen steps below give 31 to
        // the eighteenth power, wrapped to an int.
        int result = this._version;
        result = 31 * result + (this._orderCreatedAt != null ? this._orderCreatedAt.hashCode() : 0);
        result = 31 * result + (this._orderUpdatedAt != null ? this._orderUpdatedAt.hashCode() : 0);
        result = 31 * result + (this._earliestPerformedAt != null ? this._earliestPerformedAt.hashCode() : 0);
        result = 31 * result + (this._latestPerformedAt != null ? this._latestPerformedAt.hashCode() : 0);
        result = 31 * result + (this._receiver != null ? this._receiver.hashCode() : 0);
        result = 31 * result + (this._sender != null ? this._sender.hashCode() : 0);
        result = 31 * result + (this._customer != null ? this._customer.hashCode() : 0);
        result = 31 * result + this._packages;
        result = 31 * result + (this._contents != null ? this._contents.hashCode() : 0);
        result = 31 * result + (this._weight != null ? this._weight.hashCode() : 0);
        result = 31 * result + (this._volume != null ? this._volume.hashCode() : 0);
        result = 31 * result + (this._loadingMeters != null ? this._loadingMeters.hashCode() : 0);
        result = 31 * result + (this._additionalInformation != null ? this._additionalInformation.hashCode() : 0);
        result = 31 * result + (this._printedName != null ? this._printedName.hashCode() : 0);
        result = 31 * result + (this._signature != null ? this._signature.hashCode() : 0);
        result = 31 * result + (this._deviation != null ? this._deviation.hashCode() : 0);
        result = 31 * result + this._timeZoneOffset;
        result = 31 * result + (this._pPodFileNames != null ? this._pPodFileNames.hashCode() : 0);
        return result;
    }
}
