package com.midara.email;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
