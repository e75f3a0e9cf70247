/*
 * Row holder for an indexed value with description, unit and request flag.
 */
package com.draronex.model;

public class FreezeItemModel {

    public String index;
    public String desc;
    public boolean isrequest;
    public String unit;
    public String value;

}
