package com.dortatix.tzx;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
