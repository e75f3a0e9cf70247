/*
 * Holds a coordinate pair as two doubles, la and lo.
 */
package com.draronex.model;

public class LocationModel {
    public double la;
    public double lo;
}
