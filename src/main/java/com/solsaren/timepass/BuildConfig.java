package com.solsaren.timepass;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
