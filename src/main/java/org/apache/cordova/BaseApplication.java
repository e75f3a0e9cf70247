/*
 * Application subclass carrying one mutable static orientation flag, false by default.
 */
package org.apache.cordova;

import android.app.Application;

public class BaseApplication extends Application {

    public static boolean IsLandscape = false;

}
