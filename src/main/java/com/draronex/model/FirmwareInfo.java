/*
 * Bean holding a box version and a bin file version as strings plus an int force value, read and
 * written through plain getters and setters with no checks.
 */
package com.draronex.model;

public class FirmwareInfo {

    private String boxVersion;

    private String binFileVersion;

    private int force;

    public String getBinFileVersion() {
        return binFileVersion;
    }

    public void setBinFileVersion(String binFileVersion) {
        this.binFileVersion = binFileVersion;
    }

    public String getBoxVersion() {
        return boxVersion;
    }

    public void setBoxVersion(String boxVersion) {
        this.boxVersion = boxVersion;
    }

    public int getForce() {
        return force;
    }

    public void setForce(int force) {
        this.force = force;
    }
}
