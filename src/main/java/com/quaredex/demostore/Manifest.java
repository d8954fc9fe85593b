/*
 * Declares the app's custom permission name as a constant for code references.
 */
package com.quaredex.demostore;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.quaredex.demostore.permission.C2D_MESSAGE";
    }
}
