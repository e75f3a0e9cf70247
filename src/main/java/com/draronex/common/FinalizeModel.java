/*
 * Overrides finalize only to call Object's version, adding no cleanup.
 */
package com.draronex.common;

public class FinalizeModel {

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
