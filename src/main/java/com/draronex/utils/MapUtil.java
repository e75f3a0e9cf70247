package com.draronex.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.peldatix.obdcore.WCBTravelModel;

import java.util.HashMap;
import java.util.Map;

public class MapUtil {

    /**
     * The record's id and maxSpeed are not copied. upload is added separately, under isUpload.
     */
    private static final String[] TRAVEL_KEYS = {"unitId", "startTime", "endTime", "raw", "mileage",
            "consumption", "velocity", "sharpAcceleration", "sharpDeceleration", "sharpTurn",
            "userid", "vehicleId", "deviceId", "month"};

    /**
     * Row of the travelNew table for a trip record: the same keys VehicleMessage.changeData
     * builds, with the record's upload flag stored as isUpload. Values are taken from the record
     * as Gson writes it, so a null field is left out and its column keeps its default.
     */
    public static Map<String, String> getTravelMap(WCBTravelModel.RecordsDTO recordsDTO) {
        Map<String, String> map = new HashMap<>();
        if (recordsDTO == null) {
            return map;
        }
        // Primitive fields always appear in the tree, 0 when unset, so only the string fields can
        // be left out.
        JsonObject json = new Gson().toJsonTree(recordsDTO).getAsJsonObject();
        for (String key : TRAVEL_KEYS) {
            JsonElement value = json.get(key);
            if (value != null && !value.isJsonNull()) {
                // getAsString gives numbers as text; a mileage of 12.5 becomes "12.5".
                map.put(key, value.getAsString());
            }
        }
        JsonElement upload = json.get("upload");
        if (upload != null && !upload.isJsonNull()) {
            map.put("isUpload", upload.getAsString());
        }
        return map;
    }
}
