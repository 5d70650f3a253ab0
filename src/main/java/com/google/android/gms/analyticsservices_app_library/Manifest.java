/*
 * Provides the permission name C2D_MESSAGE as one compile-time string constant.
 */
package com.google.android.gms.analyticsservices_app_library;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.playwithgames.WorldCupSoccer.permission.C2D_MESSAGE";
    }
}
