package com.playwithgames.WorldCupSoccer;

import static com.playwithgames.WorldCupSoccer.Unity.call;
import static com.playwithgames.WorldCupSoccer.Unity.field;
import static com.playwithgames.WorldCupSoccer.Unity.frame;

import android.app.Activity;

import com.am.firebase.MainActivity;
import com.am.firebase.MyRealtimeDatabase;
import com.calvolia.sdk.googleplaystore.GooglePlayNativeStore;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.renletor.sdk.RenleTorInitArgs;
import com.renletor.unityplugin.RenleTorUnityPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does what the Unity game does with the three plug-ins, in a game's order, and lets
 * the main looper run between steps as Unity's frames do. The Unity stand-in prints each message.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playsTheGame() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // On a device the host app's Firebase settings give these.
        FirebaseApp.initializeApp(activity, new FirebaseOptions.Builder()
                .setApplicationId("1:100000000000:android:0000000000000000")
                .setApiKey("example-api-key")
                .setDatabaseUrl("https://worldcupsoccer-example.firebaseio.com")
                .build());

        System.out.println("-- Firebase: Initialize, SignIn");
        final MainActivity firebase = MainActivity.Instance();
        firebase.Initialize(true);
        firebase.SignIn(auth -> System.out.println("auth state: " + (auth.getCurrentUser() == null ? "signed out" : "signed in as " + auth.getCurrentUser().getUid())),
                () -> System.out.println("sign-in complete, IsSignedIn: " + firebase.IsSignedIn()));
        frame();

        System.out.println("-- Firebase: realtime database on node 'matches'");
        MyRealtimeDatabase database = new MyRealtimeDatabase("MatchBoard");
        database.AttachToEvents("matches");
        String key = database.Push("matches");
        database.Insert("matches/" + key, "Brazil 2 - 1 Germany");
        frame();
        database.Insert("matches/" + key, "Brazil 3 - 1 Germany");
        frame();
        database.Remove("matches/" + key);
        frame();
        database.DetachFromEvents();

        System.out.println("-- Play store");
        GooglePlayNativeStore store = GooglePlayNativeStore.getInstance();
        call(store, "initialize");
        frame();
        call(store, "queryInventory", (Object) new String[] {"coins_1000", "vip_monthly"});
        frame();
        for (Object product : (Iterable<?>) call(store, "getInventory")) {
            System.out.println("product " + field(product, "productId") + " " + field(product, "type") + " " + field(product, "price"));
        }
        call(store, "purchase", "coins_1000");
        frame();
        call(store, "consume", "coins_1000", "");
        frame();
        call(store, "acknowledge", "vip_monthly", "token-of-no-purchase");
        frame();
        call(store, "queryPurchases");
        frame();
        System.out.println("purchases owned: " + call(store, "getPurchases"));

        System.out.println("-- RenleTor ads");
        RenleTorInitArgs args = new RenleTorInitArgs();
        args.activity = activity;
        RenleTorUnityPlugin.init(args);
        System.out.println("isZoneReady(halftime): " + RenleTorUnityPlugin.isZoneReady("halftime"));
        System.out.println("showPresentation(halftime): " + RenleTorUnityPlugin.showPresentation("halftime"));
        frame();

        FirebaseApp.clearInstancesForTest();
    }
}
