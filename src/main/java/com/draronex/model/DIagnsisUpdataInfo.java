/*
 * Bean pairing a package id with a progress value; both are strings, so the setters take any text
 * with no parsing or range checks.
 */
package com.draronex.model;

public class DIagnsisUpdataInfo {
    private String packageId;
    private String progress;

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }
}
