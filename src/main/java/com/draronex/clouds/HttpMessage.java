/*
 * Data classes for the diagnosis web requests. Request classes turn their public fields into
 * string maps through getParameter. The response types that HttpRequestUtils parses with Gson take
 * their values from JSON keys that match their field names. Holders with no methods carry no
 * logic.
 */
package com.draronex.clouds;

import android.text.TextUtils;

import java.util.HashMap;

public class HttpMessage {
    /**
     * 诊断请求
     */
    public static class RequestFaultCode {
        public String ecu;
        public int model;
        public String folder;
        public String dtc_value;

        /**
         * Builds a new map on each call. A null field is stored as a null value, because HashMap
         * accepts null values.
         */
        public HashMap<String, String> getParameter() {
            HashMap<String, String> params = new HashMap<>();
            params.put("ecu", ecu);
            // Concatenation turns the int into text, so model 12 becomes "12".
            params.put("model", "" + model);
            params.put("folder", folder);
            // dtc_value is sent under the shorter key "dtc", so the field name and the parameter
            // name differ.
            params.put("dtc", dtc_value);
            return params;
        }
    }

    /**
     * 诊断响应
     */
    public static class DTCInfo {
        public String dtc_id;
        public String dtc_code;
        public String desc;
        public String dtc_help;
    }

    public static class DiagInfo {
        public String folder;
        public String engine_read;
        public String engine_clear;
        public String engine_file;
        public String gearbox_read;
        public String gearbox_clear;
        public String gearbox_file;
        public String tpms_read;
        public String tpms_clear;
        public String tpms_file;
        public String epb_read;
        public String epb_clear;
        public String epb_file;
        public String airbag_read;
        public String airbag_clear;
        public String airbag_file;
        public String oil_reset;
    }

    public static class GrantFile {
        public String filename;
        public String url;
        public String md5;
        public long expire;
    }

    public static class DiagnosisInfo {
        public String lang;
        public String packid;
        public String version;
        public String filename;
        public String url;
        public int size;
        public String md5;
        public boolean isNeedDownLoad;
        public boolean isDownLoad;
    }

    public static class RequestVinMatch {
        public int model_id;
        public String vin;
        public String pre_data;
        public String extra1;
        public String extra2;
        public String extra3;
        public String extra4;
        public String extra5;
        /**
         * Only modelId and vin are always present. Every other key is added only when its field is
         * neither null nor empty.
         */
        public HashMap<String, String> getParameter() {
            HashMap<String, String> params = new HashMap<>();
            // Concatenation turns the int into text, so model_id 305 becomes "305". An unset field
            // gives "0", the int default.
            params.put("modelId", model_id + "");
            params.put("vin", vin);
            // pre_data goes out under the key "attach", not under its field name.
            if (!TextUtils.isEmpty(pre_data)) {
                params.put("attach", pre_data);
            }
            if (!TextUtils.isEmpty(extra1)) {
                params.put("extra1", extra1);
            }
            if (!TextUtils.isEmpty(extra2)) {
                params.put("extra2", extra2);
            }
            if (!TextUtils.isEmpty(extra3)) {
                params.put("extra3", extra3);
            }
            if (!TextUtils.isEmpty(extra4)) {
                params.put("extra4", extra4);
            }
            if (!TextUtils.isEmpty(extra5)) {
                params.put("extra5", extra5);
            }
            return params;
        }
    }

    public static class ResultVinMatch {
        public String filename;
        public String extra1;
        public String extra2;
        public String extra3;

    }
    public static class MatchModel {
        public String series;
        public int series_id;
        public String model;
        public int model_id;
        public String pic;
        public String brand;
        public int brand_id;
        public String factory;
        public String price;
    }
    public static class QiXiuBaoData {
        public String Id;
        public String vehicle;
        public String brand;
        public String body;
        public String displacement;
        public String emission_standard;
        public String fuel_type;
        public String shift_number;
        public String transmission_type;
        public String transmission_name;
        public String transmission_code;
        public String product_date;
        public String door;
        public String cylinder;
        public String level;
        public String intake;
        public String body_color;
        public String engine_kw;
        public String fuel_grade;
        public String room;
        public String seat;
        /**
         * Nested MatchModel entries. Gson fills this array from a JSON array when the type is
         * parsed.
         */
        public MatchModel[] match_models;
    }
    public static class VehicleModel {
        public String model;
        public int model_id;
        public String displacement; //排量
    }
}
