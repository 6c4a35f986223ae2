/*
 * Holds the package's custom permission names as string constants.
 */
package com.sytalia.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.sytalia.android.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.sytalia.android.permission.MAPS_RECEIVE";
    }
}
