/*
 * Bridges a Unity game to the RenleTor SDK through static methods. init stores the activity, looks
 * up UnityPlayer.UnitySendMessage by reflection and only then initializes the SDK, while
 * isZoneReady and resume forward straight to RenleTor. showPresentation registers a listener that,
 * when a presentation finishes, builds a small JSON string and sends it to the Unity object
 * __RenleTor_bridge. The callback relies on the method cached by init, so init must have succeeded
 * first.
 */
package com.renletor.unityplugin;

import android.app.Activity;
import android.util.Log;

import com.renletor.sdk.RenleTor;
import com.renletor.sdk.RenleTorInitArgs;
import com.renletor.sdk.RenleTorPresentationListener;
import com.renletor.sdk.RenleTorPresentationResult;

import java.lang.reflect.Method;

public class RenleTorUnityPlugin {

    /**
     * Cached by init and read by the presentation callback; if the lookup failed it stays null,
     * and the callback's invoke throws and is only logged.
     */
    static Method UnitySendMessage;
    static Activity activity;

    public static void init(RenleTorInitArgs args) {
        activity = args.activity;

        try {
            // UnityPlayer is resolved by reflection so the plugin has no compile-time dependency on Unity.
            Class<?> UnityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            // If UnityPlayer or this method is missing, the exception skips RenleTor.init
            // entirely.
            UnitySendMessage = UnityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
            RenleTor.init(args);
        } catch (Exception e) {
            Log.e("RenleTorUnityPlugin", "Failed to initialize RenleTor.");
            Log.e("RenleTorUnityPlugin", e.toString());
        }
    }

    public static boolean isZoneReady(String zoneId) {
        return RenleTor.isZoneReady(zoneId);
    }

    public static boolean resume() {
        return RenleTor.resume();
    }

    public static boolean showPresentation(String zoneId) {
        return RenleTor.showPresentation(zoneId, new RenleTorPresentationListener() {
            @Override
            public void onRenleTorPresentationFinished(RenleTorPresentationResult presentationResult) {
                try {
                    // Built by hand, e.g. success true and visitedStore false gives
                    // {"reachedEnd":true,"visitedStore":false}.
                    final String data = "{\"reachedEnd\":" + presentationResult.success() + ",\"visitedStore\":" + presentationResult.visitedStore() + "}";
                    // UnitySendMessage is static, so the receiver is null; any failure here is
                    // logged, not rethrown.
                    UnitySendMessage.invoke(null, "__RenleTor_bridge", "OnRenleTorExperienceCompleted", data);
                } catch (Exception e) {
                    Log.e("RenleTorUnityPlugin", e.toString());
                }
            }
        });
    }
}
