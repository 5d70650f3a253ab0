// Stand-in for the RenleTor ad SDK (an ad service, not rebuilt here): once started, every named
// zone is ready, and a presentation shows nothing and reports that it ran to its end.
package com.renletor.sdk;

public class RenleTor {

    private static boolean started;

    public static void init(RenleTorInitArgs args) {
        started = true;
    }

    public static boolean isZoneReady(String zoneId) {
        return started && zoneId != null && !zoneId.isEmpty();
    }

    public static boolean resume() {
        return started;
    }

    public static boolean showPresentation(String zoneId, RenleTorPresentationListener listener) {
        if (!isZoneReady(zoneId)) {
            return false;
        }
        listener.onRenleTorPresentationFinished(new RenleTorPresentationResult(true, false));
        return true;
    }
}
