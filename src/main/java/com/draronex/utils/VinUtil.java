package com.draronex.utils;

public class VinUtil {

    /**
     * A VIN is 17 characters of digits and letters without I, O and Q. The check digit is not
     * tested, since European VINs do not carry one.
     */
    public static boolean verify(String vin) {
        if (vin == null) {
            return false;
        }
        // Lower-case input is accepted; the character class leaves out I, O and Q.
        return vin.toUpperCase().matches("[A-HJ-NPR-Z0-9]{17}");
    }
}
