/*
 * Row holder with string index and value plus a loading flag.
 */
package com.draronex.model;

public class FlowItemModel {
    public String index;
    public String value;
    public boolean isloding;
}
