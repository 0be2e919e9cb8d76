// Stand-in for Capacitor's Android library (com.getcapacitor.annotation.PermissionCallback), which cannot be had here.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks the method that runs once a permission request has been answered. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PermissionCallback {}
