package com.draronex.model;

/**
 * Latest adapter firmware from the server (/device/lastVersion), kept as JSON under the
 * PLUGIN_MODEL preference.
 */
public class PluginModel {

    /**
     * Text, unlike AppModel's numeric id, so there is no number to compare.
     */
    private String version;
    private int force;
    private String download;

    public String getVersion() {
        return version;
    }

    public int getForce() {
        return force;
    }

    public String getDownload() {
        return download;
    }
}
