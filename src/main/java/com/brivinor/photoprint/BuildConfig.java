package com.brivinor.photoprint;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
