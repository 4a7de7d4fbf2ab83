/*
 * Exposes the app's custom permission name as a string constant.
 */
package com.brivinor.photoprint;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.brivinor.photoprint.permission.JPUSH_MESSAGE";
    }
}
