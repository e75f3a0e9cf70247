/*
 * Stores one trip's extra readings as public fields, filled by numeric id through SetValue. The
 * typed overloads box their argument, and SetValue1 maps ids 1 to 19 onto fields. Ids 10, 11, 16,
 * 18 and 19 expect a byte[] and every other id in that range expects a Long. Unknown ids are
 * ignored without error.
 */
package com.peldatix.obdcore;

public class VehicleTraveInfo {
    public long te_record_trip_120_140_time;
    public long te_record_trip_140_time;
    public long te_record_trip_abnormal_restart;
    public byte[] te_record_trip_ble_disconnect_cause;
    public long te_record_trip_empty_gear_taxiing_time;
    public byte[] te_record_trip_fuel_tank_level;
    public long te_record_trip_idle_oil;
    public long te_record_trip_idle_time;
    public long te_record_trip_ignition_judgment_conditions;
    public long te_record_trip_last_pulled_out_time;
    public byte[] te_record_trip_last_sleep_g_sensor_val;
    public byte[] te_record_trip_minimum_voltage_during_ignition;
    public long te_record_trip_motor_mileage;
    public long te_record_trip_obd_scan_cnt;
    public long te_record_trip_power_on_time;
    public byte[] te_record_trip_refueling_relative_time;
    public long te_record_trip_total_mileage;
    public long te_record_trip_total_oil;
    public long te_record_trip_total_run_time;

    /**
     * Each overload boxes the value and sends it on. The byte and int forms widen to Long.
     */
    public void SetValue(int id, byte value) {
        // Widening keeps the sign, so a byte 0xFF arrives as -1, not 255.
        SetValue1(id, Long.valueOf(value));
    }

    public void SetValue(int id, int value) {
        SetValue1(id, Long.valueOf(value));
    }

    /**
     * The long form only boxes, so all three numeric forms end in the same Long path.
     */
    public void SetValue(int id, long value) {
        SetValue1(id, Long.valueOf(value));
    }

    /**
     * The array is passed on as is, not copied. Sent to one of the Long ids, it fails the cast.
     */
    public void SetValue(int id, byte[] value) {
        SetValue1(id, value);
    }

    /**
     * A value of the wrong type for its id throws ClassCastException, and a null value for a Long
     * id throws NullPointerException on unboxing. A null value for a byte[] id is stored. An
     * Integer object must be converted first, because the (Long) casts do not widen.
     */
    public void SetValue1(int id, Object value) {
        switch (id) {
            case 1:
                // Each Long case unboxes with longValue. For example, SetValue(1, 30) boxes 30L
                // and sets te_record_trip_idle_time to 30.
                this.te_record_trip_idle_time = ((Long) value).longValue();
                return;
            case 2:
                this.te_record_trip_idle_oil = ((Long) value).longValue();
                return;
            case 3:
                this.te_record_trip_empty_gear_taxiing_time = ((Long) value).longValue();
                return;
            case 4:
                this.te_record_trip_140_time = ((Long) value).longValue();
                return;
            case 5:
                this.te_record_trip_120_140_time = ((Long) value).longValue();
                return;
            case 6:
                this.te_record_trip_motor_mileage = ((Long) value).longValue();
                return;
            case 7:
                this.te_record_trip_total_mileage = ((Long) value).longValue();
                return;
            case 8:
                this.te_record_trip_total_run_time = ((Long) value).longValue();
                return;
            case 9:
                this.te_record_trip_total_oil = ((Long) value).longValue();
                return;
            case 10:
                // Arrays are kept by reference, so later changes to the caller's array show here.
                this.te_record_trip_refueling_relative_time = (byte[]) value;
                return;
            case 11:
                this.te_record_trip_last_sleep_g_sensor_val = (byte[]) value;
                return;
            case 12:
                this.te_record_trip_obd_scan_cnt = ((Long) value).longValue();
                return;
            case 13:
                this.te_record_trip_abnormal_restart = ((Long) value).longValue();
                return;
            case 14:
                this.te_record_trip_power_on_time = ((Long) value).longValue();
                return;
            case 15:
                this.te_record_trip_last_pulled_out_time = ((Long) value).longValue();
                return;
            case 16:
                this.te_record_trip_minimum_voltage_during_ignition = (byte[]) value;
                return;
            case 17:
                this.te_record_trip_ignition_judgment_conditions = ((Long) value).longValue();
                return;
            case 18:
                this.te_record_trip_fuel_tank_level = (byte[]) value;
                return;
            case 19:
                this.te_record_trip_ble_disconnect_cause = (byte[]) value;
                return;
            default:
                return;
        }
    }
}
