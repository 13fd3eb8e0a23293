package com.fennovio.summerdreamslwp;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
