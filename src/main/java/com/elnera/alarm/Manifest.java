package com.elnera.alarm;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.elnera.alarm.permission.JPUSH_MESSAGE";
    }
}
