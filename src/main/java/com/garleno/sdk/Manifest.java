/*
 * Holds a single permission-name constant, C2D_MESSAGE, as a string.
 */
package com.garleno.sdk;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.playwithgames.WorldCupSoccer.permission.C2D_MESSAGE";
    }
}
