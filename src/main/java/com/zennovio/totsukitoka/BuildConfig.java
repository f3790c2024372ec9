package com.zennovio.totsukitoka;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
