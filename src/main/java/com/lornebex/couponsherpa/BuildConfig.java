package com.lornebex.couponsherpa;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
