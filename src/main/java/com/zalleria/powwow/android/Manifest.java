package com.zalleria.powwow.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * GCM requires this permission name to be the app package plus ".permission.C2D_MESSAGE".
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.zalleria.powwow.android.permission.C2D_MESSAGE";
    }
}
