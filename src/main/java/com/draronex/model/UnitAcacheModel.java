/*
 * Empty class with no fields or methods.
 */
package com.draronex.model;

public class UnitAcacheModel {
}
