/*
 * Holds the data class for one trip record. RecordsDTO keeps every value in a private field.
 * Setters fill all the fields, and getters expose only the unit, end time, ids and month. The
 * other values leave the object only when Gson serializes the fields.
 */
package com.peldatix.obdcore;

/**
 * Trip records of the adapter as the server keeps them (addTravel posts one record).
 */
public class WCBTravelModel {

    /**
     * One trip read from the adapter. Serialised with Gson as the posted "record"; the field names
     * are also the travelNew columns (upload is stored as isUpload).
     */
    public static class RecordsDTO {
        /**
         * id is not one of the keys MapUtil.getTravelMap copies, so it is in the Gson form but not
         * in the travelNew row; maxSpeed is likewise left out.
         */
        private int id;
        private int unitId;
        /**
         * Primitive fields are never null, so Gson always writes them and getTravelMap always
         * copies them, as 0 when unset; only the String fields can be missing from the row.
         */
        private long startTime;
        private long endTime;
        private String raw;
        /**
         * Floats reach the row as the text of Gson's JSON number, e.g. 12.5f becomes "12.5".
         */
        private float mileage;
        private float consumption;
        private int velocity;
        private int sharpAcceleration;
        private int sharpDeceleration;
        private int sharpTurn;
        private int maxSpeed;
        private int upload;
        private String userid;
        private String vehicleId;
        private String deviceId;
        private String month;

        public void setId(int id) {
            this.id = id;
        }

        public int getUnitId() {
            return unitId;
        }

        public void setUnitId(int unitId) {
            this.unitId = unitId;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public void setRaw(String raw) {
            this.raw = raw;
        }

        public void setMileage(float mileage) {
            this.mileage = mileage;
        }

        public void setConsumption(float consumption) {
            this.consumption = consumption;
        }

        public void setVelocity(int velocity) {
            this.velocity = velocity;
        }

        public void setSharpAcceleration(int sharpAcceleration) {
            this.sharpAcceleration = sharpAcceleration;
        }

        public void setSharpDeceleration(int sharpDeceleration) {
            this.sharpDeceleration = sharpDeceleration;
        }

        public void setSharpTurn(int sharpTurn) {
            this.sharpTurn = sharpTurn;
        }

        public void setMaxSpeed(int maxSpeed) {
            this.maxSpeed = maxSpeed;
        }

        public void setUpload(int upload) {
            this.upload = upload;
        }

        public String getUserid() {
            return userid;
        }

        public void setUserid(String userid) {
            this.userid = userid;
        }

        public String getVehicleId() {
            return vehicleId;
        }

        public void setVehicleId(String vehicleId) {
            this.vehicleId = vehicleId;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getMonth() {
            return month;
        }

        public void setMonth(String month) {
            this.month = month;
        }
    }
}
