package com.lornebex.couponsherpa;

/**
 * <p/>
 * Stub class for the manifest. Used for C2DM
 */
public final class Manifest {
    /**
     * C2DM expects the app's package name followed by ".permission.C2D_MESSAGE", so this string
     * must follow any package rename.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lornebex.couponsherpa.permission.C2D_MESSAGE";
    }
}
