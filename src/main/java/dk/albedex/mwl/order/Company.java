/*
 * Holds the five address strings of one company, copies them through a Parcel in one fixed order,
 * and compares two companies on all five values.
 */
package dk.albedex.mwl.order;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A party of an order: its sender, receiver or customer. The field names are the keys the
 * company has in an order's JSON.
 */
public class Company implements Parcelable {

    private String CompanyName;
    private String Address;
    private String ZipCode;
    private String City;
    private String Country;

    public Company() {
    }

    /**
     * Reads the strings in the same order writeToParcel writes them, name first and country last;
     * reordering either side alone would put each value into the wrong field.
     */
    protected Company(Parcel in) {
        CompanyName = in.readString();
        Address = in.readString();
        ZipCode = in.readString();
        City = in.readString();
        Country = in.readString();
    }

    public static final Creator<Company> CREATOR = new Creator<Company>() {
        @Override
        public Company createFromParcel(Parcel in) {
            return new Company(in);
        }

        @Override
        public Company[] newArray(int size) {
            return new Company[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(CompanyName);
        dest.writeString(Address);
        dest.writeString(ZipCode);
        dest.writeString(City);
        dest.writeString(Country);
    }

    public String getCompanyName() {
        return CompanyName;
    }

    public void setCompanyName(String companyName) {
        CompanyName = companyName;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getZipCode() {
        return ZipCode;
    }

    public void setZipCode(String zipCode) {
        ZipCode = zipCode;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public String getCountry() {
        return Country;
    }

    public void setCountry(String country) {
        Country = country;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof is false for null, so equals(null) returns false without touching the casts
        // below.
        if (!(other instanceof Company)) {
            return false;
        }
        Company company = (Company) other;
        // Arrays.equals compares the two arrays element by element with null-aware equality, so
        // companies whose unset fields are all null still count as equal.
        return java.util.Arrays.equals(new String[] { CompanyName, Address, ZipCode, City, Country },
                new String[] { company.CompanyName, company.Address, company.ZipCode, company.City, company.Country });
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields in the same order as equals, so equal companies always get
        // equal hash codes, for example as HashMap keys.
        return java.util.Arrays.hashCode(new String[] { CompanyName, Address, ZipCode, City, Country });
    }
}
