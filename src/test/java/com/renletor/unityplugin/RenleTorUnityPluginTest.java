package com.renletor.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renletor.sdk.RenleTorInitArgs;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenleTorUnityPluginTest {

    private final RenleTorInitArgs args = new RenleTorInitArgs();

    @Before
    public void setUp() {
        args.activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.messages.clear();
        RenleTorUnityPlugin.init(args);
    }

    @Test
    public void initStoresTheActivityFindsUnityAndStartsTheSdk() throws Exception {
        assertSame(args.activity, RenleTorUnityPlugin.activity);
        assertEquals(UnityPlayer.class.getMethod("UnitySendMessage", String.class, String.class, String.class), RenleTorUnityPlugin.UnitySendMessage);
        assertTrue(RenleTorUnityPlugin.isZoneReady("halftime"));
        assertTrue(RenleTorUnityPlugin.resume());
    }

    @Test
    public void finishedPresentationIsSentToTheBridge() {
        assertTrue(RenleTorUnityPlugin.showPresentation("halftime"));
        assertEquals(1, UnityPlayer.messages.size());
        assertArrayEquals(new String[] {"__RenleTor_bridge", "OnRenleTorExperienceCompleted", "{\"reachedEnd\":true,\"visitedStore\":false}"},
                UnityPlayer.messages.get(0));
    }

    @Test
    public void zoneThatIsNotReadyShowsNothing() {
        assertFalse(RenleTorUnityPlugin.isZoneReady(""));
        assertFalse(RenleTorUnityPlugin.showPresentation(""));
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}
