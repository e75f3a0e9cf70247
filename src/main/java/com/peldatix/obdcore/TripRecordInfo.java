/*
 * Two public int counters with no behaviour of their own.
 */
package com.peldatix.obdcore;

public class TripRecordInfo {
    public int iCout;
    public int iQuantity;
}
