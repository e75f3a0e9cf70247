package com.draronex.common;

/**
 * Answer of a permission request.
 */
public interface IPermission {
    /**
     * Called when the requested permission is granted; failure() is called otherwise.
     */
    void succeed();

    void failure();
}
