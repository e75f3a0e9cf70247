/*
 * Plain holder pairing a diagnosis path with a title; both fields are public and start null.
 */
package com.ralmezo.platform;

public class RunDiagModel {

    public String diagPath;
    public String title;
}
