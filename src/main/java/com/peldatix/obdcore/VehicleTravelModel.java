/*
 * Stores one trip's summary readings as public fields set by numeric id, plus an optional nested
 * VehicleTraveInfo. Ids 1 to 14 take Long values, id 15 takes a VehicleTraveInfo, and other ids
 * are ignored. Every SetValue overload ends in SetValue1.
 */
package com.peldatix.obdcore;

public class VehicleTravelModel {
    public long te_record_trip_avg_oil;
    public long te_record_trip_avg_rpm;
    public long te_record_trip_avg_speed;
    public long te_record_trip_max_rpm;
    public long te_record_trip_max_speed;
    public long te_record_trip_mileage;
    public long te_record_trip_no;
    public long te_record_trip_oil;
    public long te_record_trip_run_time;
    public long te_record_trip_start_time;
    public long te_record_trip_type;
    public long te_record_trip_urgent_acc_cnt;
    public long te_record_trip_urgent_dec_cnt;
    public long te_record_trip_urgent_turn_cnt;
    /**
     * Set only through id 15 and kept by reference, so later changes to that VehicleTraveInfo show
     * here.
     */
    public VehicleTraveInfo traveInfos;

    /**
     * For ids 1 to 14 the byte and int overloads widen the value to a Long.
     */
    public void SetValue(int id, byte value) {
        // For example, SetValue(1, (byte) 0x85) stores -123, because the byte is sign-extended.
        SetValue1(id, Long.valueOf(value));
    }

    public void SetValue(int id, int value) {
        SetValue1(id, Long.valueOf(value));
    }

    public void SetValue(int id, long value) {
        SetValue1(id, Long.valueOf(value));
    }

    /**
     * No id accepts a byte[]. Ids 1 to 14 fail the Long cast with ClassCastException, id 15 fails
     * its VehicleTraveInfo cast, and other ids ignore it.
     */
    public void SetValue(int id, byte[] value) {
        SetValue1(id, value);
    }

    /**
     * Overload resolution sends boxed objects here, so an Integer or a Short reaches the Long cast
     * and throws ClassCastException; pass a primitive or a Long instead. A null value throws
     * NullPointerException for ids 1 to 14 and clears traveInfos for id 15.
     */
    public void SetValue(int id, Object aValue) {
        SetValue1(id, aValue);
    }

    public void SetValue1(int id, Object value) {
        switch (id) {
            case 1:
                this.te_record_trip_no = ((Long) value).longValue();
                return;
            case 2:
                this.te_record_trip_type = ((Long) value).longValue();
                return;
            case 3:
                this.te_record_trip_start_time = ((Long) value).longValue();
                return;
            case 4:
                this.te_record_trip_run_time = ((Long) value).longValue();
                return;
            case 5:
                this.te_record_trip_mileage = ((Long) value).longValue();
                return;
            case 6:
                this.te_record_trip_oil = ((Long) value).longValue();
                return;
            case 7:
                this.te_record_trip_avg_oil = ((Long) value).longValue();
                return;
            case 8:
                this.te_record_trip_max_rpm = ((Long) value).longValue();
                return;
            case 9:
                this.te_record_trip_avg_rpm = ((Long) value).longValue();
                return;
            case 10:
                this.te_record_trip_max_speed = ((Long) value).longValue();
                return;
            case 11:
                this.te_record_trip_avg_speed = ((Long) value).longValue();
                return;
            case 12:
                this.te_record_trip_urgent_acc_cnt = ((Long) value).longValue();
                return;
            case 13:
                this.te_record_trip_urgent_dec_cnt = ((Long) value).longValue();
                return;
            case 14:
                this.te_record_trip_urgent_turn_cnt = ((Long) value).longValue();
                return;
            case 15:
                this.traveInfos = (VehicleTraveInfo) value;
                return;
            default:
                return;
        }
    }
}
