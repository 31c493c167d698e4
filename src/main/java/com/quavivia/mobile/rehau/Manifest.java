/*
 * Holds the fully qualified name of the app's custom maps permission.
 */
package com.quavivia.mobile.rehau;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.quavivia.mobile.rehau.permission.MAPS_RECEIVE";
    }
}
