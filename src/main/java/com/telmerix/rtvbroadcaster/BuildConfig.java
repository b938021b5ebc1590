package com.telmerix.rtvbroadcaster;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
