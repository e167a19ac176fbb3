/*
 * Carries an order priority's id, rank and description, moves them through a Parcel as two ints
 * and a string, and reports its description through toString.
 */
package se.calvedor.mwl.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The priority of an order: one row of the order priority table, with its rank. A spinner shows
 * its description.
 */
public class Priority implements Parcelable {

	private int _id;
	private int _priority;
	private String _description;

	public Priority() {}

	/**
	 * Reads two ints and then a string, in the order writeToParcel writes them. Swapping the id
	 * and rank reads would still run, but it would silently exchange the two values.
	 */
	public Priority(Parcel parcel) {
		_id = parcel.readInt();
		_priority = parcel.readInt();
		_description = parcel.readString();
	}

	public static final Parcelable.Creator<Priority> CREATOR = new Parcelable.Creator<Priority>() {
		public Priority createFromParcel(Parcel in) {
			return new Priority(in);
		}

		public Priority[] newArray(int size) {
			return new Priority[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(_id);
		parcel.writeInt(_priority);
		parcel.writeString(_description);
	}

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		_id = id;
	}

	/**
	 * The rank can be set here and survives parcelling, but this class offers no getter for it.
	 */
	public void setPriority(int priority) {
		_priority = priority;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	@Override
	public String toString() {
		// Returns null while no description has been set.
		return _description;
	}
}
