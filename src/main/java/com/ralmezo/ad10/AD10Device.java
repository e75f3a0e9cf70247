package com.ralmezo.ad10;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds one scanned device's name, MAC address, signal strength and raw scan record; natural order
 * puts the strongest signal first.
 */
public class AD10Device implements Comparable<AD10Device>, Parcelable {
    private String name;
    private String mac;
    private int rssi;
    private byte[] scanRecord;
    /**
     * Not parceled, so a device passed through a Parcel comes back with this false.
     */
    private boolean isNewVci;

    public AD10Device(String name, String mac, int rssi, byte[] scanRecord) {
        this.name = name;
        this.mac = mac;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    protected AD10Device(Parcel in) {
        name = in.readString();
        mac = in.readString();
        rssi = in.readInt();
        // Read order must match writeToParcel exactly (name, mac, rssi, scanRecord); reordering
        // either side shifts every later field.
        scanRecord = in.createByteArray();
    }

    public boolean isNewVci() {
        return isNewVci;
    }

    public void setNewVci(boolean newVci) {
        isNewVci = newVci;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }

    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }

    /**
     * Returns the stored array itself, so changes by the caller change this device's record.
     */
    public byte[] getScanRecord() {
        return scanRecord;
    }

    @Override
    public int compareTo(AD10Device ad10_70Device) {
        // Sorts by descending signal strength: rssi -40 orders before -70, so the strongest device
        // comes first. Equal rssi returns 0, which is not consistent with equals.
        if (this.rssi > ad10_70Device.rssi) {
            return -1;
        } else if (this.rssi < ad10_70Device.rssi) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(mac);
        dest.writeInt(rssi);
        // A null scanRecord is written as a null array and read back as null by createByteArray.
        dest.writeByteArray(scanRecord);
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable
     * instance's marshaled representation. For example, if the object will
     * include a file descriptor in the output of {@link #writeToParcel(Parcel, int)},
     * the return value of this method must include the
     * {@link #CONTENTS_FILE_DESCRIPTOR} bit.
     *
     * @return a bitmask indicating the set of special object types marshaled
     * by this Parcelable object instance.
     * @see #CONTENTS_FILE_DESCRIPTOR
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags apply.
        return 0;
    }

    public static final Creator<AD10Device> CREATOR = new Creator<AD10Device>() {
        /**
         * Create a new instance of the Parcelable class, instantiating it
         * from the given Parcel whose data had previously been written by
         * {@link #writeToParcel(Parcel, int)}.
         *
         * @param source The Parcel to read the object's data from.
         * @return Returns a new instance of the Parcelable class.
         */
        @Override
        public AD10Device createFromParcel(Parcel source) {
            return new AD10Device(source);
        }

        /**
         * Create a new array of the Parcelable class.
         *
         * @param size Size of the array.
         * @return Returns an array of the Parcelable class, with every entry
         * initialized to null.
         */
        @Override
        public AD10Device[] newArray(int size) {
            return new AD10Device[size];
        }
    };
}
