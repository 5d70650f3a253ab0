/*
 * Exposes the permission name C2D_MESSAGE as a string constant.
 */
package com.renletor.sdk;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.playwithgames.WorldCupSoccer.permission.C2D_MESSAGE";
    }
}
