/*
 * Pairs an order with display strings and colours prepared for an order selection list, and can be
 * passed between Android components as a Parcelable. Fields are written to and read from the
 * Parcel in one fixed order, so the Parcel constructor and writeToParcel must be changed together.
 * Equality and hashing go through the wrapped order, and sorting goes by the order's creation
 * time.
 */
package se.calvedor.mwl.order;

import android.os.Parcel;
import android.os.Parcelable;

import se.calvedor.mwl.interfaces.IOrder;

public class SelectableOrder implements Parcelable, Comparable<SelectableOrder> {

    /**
     * Required by the Parcelable contract; Android uses it to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<SelectableOrder> CREATOR = new Parcelable.Creator<SelectableOrder>() {
        @Override
        public SelectableOrder createFromParcel(Parcel in) {
            return new SelectableOrder(in);
        }

        @Override
        public SelectableOrder[] newArray(int size) {
            return new SelectableOrder[size];
        }
    };

    /**
     * The wrapped order alone drives equals, hashCode and compareTo; the other fields are display
     * values that do not affect them.
     */
    private IOrder _order;

    protected String _id;
    protected String _externalId;
    protected String _description;
    protected String _date;
    protected String _statusText;
    protected int _statusColor;
    protected String _priorityDescription;
    private int _statusTextColor;

    /**
     * Order representation to be used in the selection list
     * @param id A unique identifier to represent the order
     */
    public SelectableOrder(IOrder order, String id, String title, String description, String date,
                           String statusText, int statusColor, String priorityDescription, int statusTextColor) {
        _order = order;
        _id = id;
        // The title argument is stored as the external id, which getTitle and toString return.
        _externalId = title;
        _description = description;
        _date = date;
        _statusText = statusText;
        _statusColor = statusColor;
        _priorityDescription = priorityDescription;
        _statusTextColor = statusTextColor;
    }

    public SelectableOrder(Parcel in) {
        // Reads must mirror writeToParcel field for field: order, id, title, description, date,
        // status text, status colour, priority description, status text colour.
        _order = in.readParcelable(IOrder.class.getClassLoader());
        _id = in.readString();
        _externalId = in.readString();
        _description = in.readString();
        _date = in.readString();
        _statusText = in.readString();
        _statusColor = in.readInt();
        _priorityDescription = in.readString();
        _statusTextColor = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The nested order is always written with flags 0, whatever flags this call received.
        dest.writeParcelable(_order, 0);
        dest.writeString(_id);
        dest.writeString(_externalId);
        dest.writeString(_description);
        dest.writeString(_date);
        dest.writeString(_statusText);
        dest.writeInt(_statusColor);
        dest.writeString(_priorityDescription);
        dest.writeInt(_statusTextColor);
    }

    public IOrder getOrder() {
        return _order;
    }

    public void setOrder(IOrder order) {
        _order = order;
    }

    public String getId() {
        return _id;
    }

    /**
     * Returns the title, so adapters that render items through toString show the external id.
     */
    @Override
    public String toString() {
        return getTitle();
    }

    public String getTitle() {
        return _externalId;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public String getDate() {
        return _date;
    }

    public void setDate(String date) {
        _date = date;
    }

    public String getStatusText() {
        return _statusText;
    }

    public void setStatusText(String status) {
        _statusText = status;
    }

    public String getPriorityDescription() {
        return _priorityDescription;
    }

    public void setPriorityDescription(String priority) {
        _priorityDescription = priority;
    }

    public int getStatusColor() {
        return _statusColor;
    }

    public void setStatusTextColor(int statusColor) {
        _statusTextColor = statusColor;
    }

    public int getStatusTextColor() {
        return _statusTextColor;
    }

    public void setStatusColor(int statusColor) {
        _statusColor = statusColor;
    }

    /**
     * Two entries are equal when their wrapped orders are equal, whatever their text or colours,
     * so a refreshed entry matches its older copy.
     */
    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other instanceof SelectableOrder) {
            result = ((SelectableOrder) other).getOrder().equals(getOrder());
        }
        return result;
    }

    /**
     * Matches equals by hashing the wrapped order, with 0 for a null order.
     */
    @Override
    public int hashCode() {
        return _order == null ? 0 : _order.hashCode();
    }

    /**
     * Ascending by the wrapped order's creation time, so sorting puts the oldest order first;
     * equal times compare as 0.
     */
    @Override
    public int compareTo(SelectableOrder another) {
        return getOrder().getCreated().compareTo(another.getOrder().getCreated());
    }
}
