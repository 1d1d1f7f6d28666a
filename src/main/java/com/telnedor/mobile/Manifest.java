/*
 * Holds the custom JPush message permission name as a constant.
 */
package com.telnedor.mobile;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.telnedor.mobile.permission.JPUSH_MESSAGE";
    }
}
