/*
 * Declares one string constant, C2D_MESSAGE, giving a permission name.
 */
package com.google.android.gms.analyticsservices;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.playwithgames.WorldCupSoccer.permission.C2D_MESSAGE";
    }
}
