/*
 * Holds the same C2D_MESSAGE permission string for this plugin package.
 */
package com.renletor.unityplugin;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.playwithgames.WorldCupSoccer.permission.C2D_MESSAGE";
    }
}
