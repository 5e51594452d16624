package com.ralvilor.dingdingtuan;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
