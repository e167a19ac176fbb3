/*
 * Carries a type's id, name and description, moves them through a Parcel, and bases equality and
 * hashing on the id alone.
 */
package se.calvedor.mwl.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A type of status, task or time/material item: one row of its type table. Types are equal
 * when their ids are.
 */
public class Type implements Parcelable {

	private int _id;
	private String _name;
	private String _description;

	public Type() {}

	/**
	 * Fills all three fields at once; the no-argument constructor leaves the id at 0 and both
	 * strings null.
	 */
	public Type(int id, String name, String description) {
		_id = id;
		_name = name;
		_description = description;
	}

	public Type(Parcel parcel) {
		_id = parcel.readInt();
		_name = parcel.readString();
		_description = parcel.readString();
	}

	public static final Parcelable.Creator<Type> CREATOR = new Parcelable.Creator<Type>() {
		public Type createFromParcel(Parcel in) {
			return new Type(in);
		}

		public Type[] newArray(int size) {
			return new Type[size];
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

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	@Override
	public boolean equals(Object other) {
		// Compares ids only: type 4 named "A" equals type 4 named "B". Every type whose id was
		// never set has id 0, so all such types are equal to each other.
		return other instanceof Type && ((Type) other)._id == _id;
	}

	@Override
	public int hashCode() {
		// The id itself is the hash, which stays consistent with equals because equals also looks
		// at the id alone.
		return _id;
	}
}
