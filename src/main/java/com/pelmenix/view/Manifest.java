/*
 * Holds one permission name string as a constant in a nested class.
 */
package com.pelmenix.view;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.pelmenix.view.permission.C2D_MESSAGE";
    }
}
