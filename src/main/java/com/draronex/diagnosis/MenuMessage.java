/*
 * Holds a menu title and the texts of its items.
 */
package com.draronex.diagnosis;

public class MenuMessage {
    public String title;
    public String[] items;
}
