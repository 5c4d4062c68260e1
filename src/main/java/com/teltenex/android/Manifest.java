package com.teltenex.android;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest { 
    /**
     * Full permission name, as declared in the app manifest.
     */
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    }
}
