/*
 * Carries one order's identity, creator, category, status, priority, assignee and position, and
 * can cross Android component boundaries as a Parcelable. writeToParcel and the Parcel constructor
 * must handle the fields in the same order and with the same types, since a parcel holds no field
 * names. Equality and hashing follow the id, while compareTo sorts by creation time.
 */
package se.calvedor.mwl.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import se.calvedor.mwl.interfaces.IOrder;

/**
* <h1>An order represents a unit of work between two parties.</h1>
*/
public class OrderItem implements IOrder {

	private String _id;
	private String _description;
	private Date _createdDateTime;
	private String _createdByName;
	private String _externalId;
	private OrderCategory _category;
	private Type _statusType;
	private Priority _priority;
	private int _createdById;
	private int _assignedTo;
	private double _longitude;
	private double _latitude;


	public OrderItem() {}

	/**
	* Constructs an Order object from the parcel. 
	* 
	* @param parcel the parcel used to construct the OrderItem object.
	*/
	public OrderItem(Parcel parcel) {
		_id = parcel.readString();
		_description = parcel.readString();
		// The creation time travels as epoch milliseconds, matching writeLong in writeToParcel.
		_createdDateTime = new Date(parcel.readLong());
		_createdByName = parcel.readString();
		_externalId =parcel.readString();
		// Each parcelable is read with its own class's loader so the platform can find the
		// concrete class written at that position.
		_category = parcel.readParcelable(OrderCategory.class.getClassLoader());
		_statusType = parcel.readParcelable(Type.class.getClassLoader());
		_priority =  parcel.readParcelable(Priority.class.getClassLoader());
		_createdById = parcel.readInt();
		_assignedTo = parcel.readInt();
		_longitude = parcel.readDouble();
		_latitude = parcel.readDouble();
	}


	/**
	* Creates a OrderItem from the parcel.
	* 
	*/
	public static final Parcelable.Creator<IOrder> CREATOR = new Parcelable.Creator<IOrder>() {
   		public IOrder createFromParcel(Parcel in) {
   			return new OrderItem(in);
   		}

   		public IOrder[] newArray(int size) {
   			// Returns an OrderItem array typed as IOrder[], so only OrderItem instances can be
   			// stored in it.
   			return new OrderItem[size];
   		}
	};

	/** 
	* Returns 0, thus this parcel does not contain any special objects.
	*/
	public int describeContents() {
		return 0;
	}

	/** 
	* Fills the parcel with the data from this Order.
	* @param parcel The parcel to write this Order to.
	* @param flags Additional flags about how the object should be written.
	*/
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(_id);
		parcel.writeString(_description);
		// getTime is called on the creation date, so it must be set before the order is parceled.
		parcel.writeLong(_createdDateTime.getTime());
		parcel.writeString(_createdByName);
		parcel.writeString(_externalId);
		// Nested parcelables are written with flags of 0, not with the flags passed to this
		// method.
		parcel.writeParcelable(_category, 0);
		parcel.writeParcelable(_statusType, 0);
		parcel.writeParcelable(_priority, 0);
		parcel.writeInt(_createdById);
		parcel.writeInt(_assignedTo);
		parcel.writeDouble(_longitude);
		parcel.writeDouble(_latitude);
	}


	// Setters and getters
	@Override
	public void setId(String orderId) {
		_id = orderId;

	}

	@Override
	public String getId() {
		return _id;
	}

	@Override
	public void setDescription(String description) {
		_description = description;

	}

	@Override
	public String getDescription() {
		return _description;
	}

	@Override
	public void setCreated(Date created) {
		_createdDateTime = created;
	}

	@Override
	public Date getCreated() {
		return _createdDateTime;
	}

	@Override
	public void setCreatedByName(String createdBy) {
		_createdByName = createdBy;

	}

	@Override
	public String getCreatedByName() {
		return _createdByName;
	}

	@Override
	public void setExternalId(String externalId) {
		_externalId = externalId;

	}

	@Override
	public String getExternalId() {
		return _externalId;
	}

	@Override
	public void setCategory(OrderCategory category) {
		_category = category;
	}

	@Override
	public OrderCategory getCategory() {
		return _category;
	}

	@Override
	public void setStatusType(Type statusType) {
		_statusType = statusType;

	}

	@Override
	public Type getStatusType() {
		return _statusType;
	}

	@Override
	public void setPriority(Priority priority) {
		_priority = priority;

	}

	@Override
	public Priority getPriority() {
		return _priority;
	}

	@Override
	public void setCreatedBy(int resourceId) {
		_createdById = resourceId;

	}

	@Override
	public int getCreatedBy() {
		return _createdById;
	}

	@Override
	public void setAssignedTo(int resourceId) {
		_assignedTo = resourceId;

	}

	@Override
	public int getAssignedTo() {
		return _assignedTo;
	}

	@Override
	public void setLongitude(double longitude) {
		_longitude = longitude;
	}

	@Override
	public double getLongitude() {
		return _longitude;
	}

	@Override
	public void setLatitude(double latitude) {
		_latitude = latitude;
	}

	@Override
	public double getLatitude() {
		return _latitude;
	}

	@Override
	public String toString() {
		return getId();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof OrderItem) {
			OrderItem other = (OrderItem) o;
			// With an id, two orders are equal when their ids match; without one, only the same
			// instance is equal.
			return getId() != null ? getId().equals(other.getId()) : this == other;
		}
		else {
			// For any non-OrderItem, Object.equals compares identity, which is false here.
			return super.equals(o);
		}
	}

	@Override
	public int hashCode() {
		// Mirrors equals: equal ids give equal hashes, and orders without an id use the identity
		// hash.
		return getId() != null ? getId().hashCode() : super.hashCode();
	}

	@Override
	public int compareTo(IOrder another) {
		int result = 0;

		if (another instanceof OrderItem ) {
			OrderItem other = (OrderItem) another;
			// Sorts by creation date ascending, so an order created earlier compares below a later
			// one; both dates must be non-null.
			result = getCreated().compareTo(other.getCreated());
		}

		// Any IOrder that is not an OrderItem compares as equal, giving 0.
		return result;
	}

}
