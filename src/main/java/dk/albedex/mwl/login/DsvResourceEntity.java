/*
 * Resource record that moves between Android components as a Parcelable. writeToParcel flattens
 * its eight fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads
 * them back in that same order. The accessors only read and set the protected fields. toString
 * yields the registration number, so anything that renders the object as text shows that value.
 */
package dk.albedex.mwl.login;

import android.os.Parcel;
import android.os.Parcelable;

import se.velrivio.core.communication.EntityBase;

public class DsvResourceEntity extends EntityBase implements Parcelable {

    protected boolean IsDefaultVehicle;
    protected int ResourceId;
    protected String ResourceNumber;
	protected String RegistrationNumber;
	protected int FK_CredentialsId;
	protected int FK_ResourceTypeDefinitionsId;
	protected long LogCreatedAt;
	protected long LogUpdatedAt;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field on one side only shifts every later read, e.g. a String read where an int
     * was written.
     */
    public DsvResourceEntity(Parcel in) {
        // The flag travels as an int: 1 becomes true, and any other value, including 0, becomes
        // false.
        this.setIsDefaultVehicle(in.readInt() == 1 ? true : false);
        this.setResourceId(in.readInt());
        this.setResourceNumber(in.readString());
        this.setRegistrationNumber(in.readString());
        this.setFK_CredentialsId(in.readInt());
        this.setFK_ResourceTypeDefinitionsId(in.readInt());
        this.setLogCreatedAt(in.readLong());
        this.setLogUpdatedAt(in.readLong());
    }

    public boolean isDefaultVehicle() {
        return IsDefaultVehicle;
    }

    public void setIsDefaultVehicle(boolean isDefaultVehicle) {
        this.IsDefaultVehicle = isDefaultVehicle;
    }

    public int getResourceId() {
        return ResourceId;
    }

    public void setResourceId(int resourceId) {
        this.ResourceId = resourceId;
    }

    public String getResourceNumber() {
        return ResourceNumber;
    }

    public void setResourceNumber(String resourceNumber) {
        ResourceNumber = resourceNumber;
    }

    public String getRegistrationNumber() {
        return RegistrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        RegistrationNumber = registrationNumber;
    }
    public int getFK_CredentialsId() {
		return FK_CredentialsId;
	}

	public void setFK_CredentialsId(int fK_CredentialsId) {
		FK_CredentialsId = fK_CredentialsId;
	}

	public int getFK_ResourceTypeDefinitionsId() {
		return FK_ResourceTypeDefinitionsId;
	}

	public void setFK_ResourceTypeDefinitionsId(int fK_ResourceTypeDefinitionsId) {
		FK_ResourceTypeDefinitionsId = fK_ResourceTypeDefinitionsId;
	}

	public long getLogCreatedAt() {
		return LogCreatedAt;
	}

	public void setLogCreatedAt(long logCreatedAt) {
		LogCreatedAt = logCreatedAt;
	}

	public long getLogUpdatedAt() {
		return LogUpdatedAt;
	}

	public void setLogUpdatedAt(long logUpdatedAt) {
		LogUpdatedAt = logUpdatedAt;
	}

    @Override
    public String toString()
    {
        // Returns the registration number alone, which is null when none was set.
        return this.RegistrationNumber;
    }

    @Override
    public int describeContents() {
        // No special contents such as file descriptors are flattened, so no flag bits are
        // reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is written as 1 or 0 through writeInt. The order of these eight writes is
        // the format the Parcel constructor expects.
        dest.writeInt(this.IsDefaultVehicle ? 1 : 0);
        dest.writeInt(this.ResourceId);
        dest.writeString(this.ResourceNumber);
        dest.writeString(this.RegistrationNumber);
        dest.writeInt(this.FK_CredentialsId);
        dest.writeInt(this.FK_ResourceTypeDefinitionsId);
        dest.writeLong(this.LogCreatedAt);
        dest.writeLong(this.LogUpdatedAt);
    }

    /**
     * Android looks up this static field by name when unparceling, so it must stay public, static
     * and named CREATOR.
     */
    public static final Parcelable.Creator<DsvResourceEntity> CREATOR = new Parcelable.Creator<DsvResourceEntity>() {
        @Override
        public DsvResourceEntity createFromParcel(Parcel in) {
            return new DsvResourceEntity(in);
        }

        @Override
        public DsvResourceEntity[] newArray(int size) {
            return new DsvResourceEntity[size];
        }
    };
}
