/*
 * Carries an order category's id, name and description, moves them through a Parcel as one int and
 * two strings, and reports its name through toString.
 */
package se.calvedor.mwl.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The category of an order: one row of the order category table. A spinner shows its name.
 */
public class OrderCategory implements Parcelable {

	private int _id;
	private String _name;
	private String _description;

	public OrderCategory() {}

	/**
	 * Reads the id, then the name, then the description, matching the order writeToParcel uses
	 * below.
	 */
	public OrderCategory(Parcel parcel) {
		_id = parcel.readInt();
		_name = parcel.readString();
		_description = parcel.readString();
	}

	public static final Parcelable.Creator<OrderCategory> CREATOR = new Parcelable.Creator<OrderCategory>() {
		public OrderCategory createFromParcel(Parcel in) {
			return new OrderCategory(in);
		}

		public OrderCategory[] newArray(int size) {
			return new OrderCategory[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(_id);
		parcel.writeString(_name);
		parcel.writeString(_description);
	}

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		_id = id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	/**
	 * The description has a setter but no getter; besides this setter, only parcelling reads or
	 * writes it.
	 */
	public void setDescription(String description) {
		_description = description;
	}

	@Override
	public String toString() {
		// Returns null while no name has been set.
		return _name;
	}
}
