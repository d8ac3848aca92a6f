package com.obnelio.speedy;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
