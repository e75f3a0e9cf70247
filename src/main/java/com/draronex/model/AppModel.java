package com.draronex.model;

/**
 * Latest app version from the server (/terminal/lastVersion): id is the version code compared
 * with the installed one, md5 the checksum of the APK at download.
 */
public class AppModel {

    /**
     * Compared as a number with the installed versionCode; version is separate text.
     */
    private int id;
    private String version;
    private String mark;
    private int force;
    private String download;
    /**
     * Compare with the MD5 of the downloaded APK before installing it.
     */
    public String md5;

    public int getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getMark() {
        return mark;
    }

    public int getForce() {
        return force;
    }

    public String getDownload() {
        return download;
    }
}
