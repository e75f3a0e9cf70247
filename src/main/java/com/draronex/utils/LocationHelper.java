package com.draronex.utils;

import android.location.Location;

/**
 * Receives each location fix from LocationUtils.
 */
public interface LocationHelper {
    /**
     * Called on the main thread, and never with a null location.
     */
    void UpdateLocation(Location location);
}
