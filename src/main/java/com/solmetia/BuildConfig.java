package com.solmetia;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
