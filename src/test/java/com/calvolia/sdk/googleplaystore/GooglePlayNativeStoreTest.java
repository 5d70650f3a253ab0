package com.calvolia.sdk.googleplaystore;

import static com.playwithgames.WorldCupSoccer.Unity.call;
import static com.playwithgames.WorldCupSoccer.Unity.field;
import static com.playwithgames.WorldCupSoccer.Unity.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayNativeStoreTest {

    private GooglePlayNativeStore store;

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        UnityPlayer.messages.clear();
        store = GooglePlayNativeStore.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        BillingClient.setFlowsPaid(false);
        if (field(store, "billingClient") != null) {
            call(store, "destroy");
        }
    }

    /** The methods Unity was called with on the store's game object, in order. */
    private static List<String> toUnity() {
        List<String> methods = new ArrayList<>();
        for (String[] message : UnityPlayer.messages) {
            methods.add(message[1]);
        }
        return methods;
    }

    /** The details behind the event id of the last message, as Unity reads them back. */
    private Object lastEventArgs() throws Exception {
        return call(store, "getEventArgs", UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2]);
    }

    private void initialized() throws Exception {
        call(store, "initialize");
        frame();
        UnityPlayer.messages.clear();
    }

    /** Buys the product in a flow made paid, and gives back its token. */
    private String bought(String productId) throws Exception {
        BillingClient.setFlowsPaid(true);
        call(store, "queryInventory", (Object) new String[] {productId});
        frame();
        call(store, "purchase", productId);
        frame();
        BillingClient.setFlowsPaid(false);
        return (String) field(lastEventArgs(), "purchaseToken");
    }

    @Test
    public void initializeSucceedsOnceConnectedAndAtOnceWhenAlreadyConnected() throws Exception {
        call(store, "initialize");
        assertEquals(List.of(), toUnity());
        frame();
        call(store, "initialize");
        assertEquals(List.of("OnInitializeSucceeded", "OnInitializeSucceeded"), toUnity());
    }

    @Test
    public void requestsMadeWhileConnectingRunInOrderOnceConnected() throws Exception {
        call(store, "initialize");
        call(store, "purchase", "coins_1000");
        call(store, "acknowledge", "coins_1000", "token-of-no-purchase");
        assertEquals(List.of(), toUnity());
        frame();
        assertEquals(List.of("OnInitializeSucceeded", "OnPurchaseFailed", "OnAcknowledgeFailed"), toUnity());
    }

    @Test
    public void queryInventorySucceedsAfterBothAnswersWithTheKnownProducts() throws Exception {
        initialized();
        call(store, "queryInventory", (Object) new String[] {"coins_1000", "vip_monthly", "unknown_product"});
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(List.of(), toUnity());
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(List.of("OnQueryInventorySucceeded"), toUnity());

        List<?> inventory = (List<?>) call(store, "getInventory");
        assertEquals(2, inventory.size());
        for (Object product : inventory) {
            boolean subscription = field(product, "productId").equals("vip_monthly");
            assertEquals(subscription ? "SUBSCRIPTION" : "IAP", field(product, "type"));
            assertEquals(subscription ? "$4.99" : "$0.99", field(product, "price"));
            assertEquals(subscription ? 4.99 : 0.99, (double) field(product, "priceAmount"), 1e-9);
            assertEquals("USD", field(product, "currencyCode"));
            assertTrue(((String) field(product, "originalJson")).contains("\"productId\":\"" + field(product, "productId") + "\""));
        }
    }

    @Test
    public void purchaseIsCancelledUnpaidFailsUnknownAndSucceedsPaid() throws Exception {
        initialized();
        call(store, "queryInventory", (Object) new String[] {"coins_1000", "vip_monthly"});
        frame();
        call(store, "purchase", "coins_1000");
        frame();
        assertEquals("OnPurchaseCancelled", toUnity().get(1));
        assertEquals("coins_1000", field(lastEventArgs(), "productId"));
        assertFalse((Boolean) call(store, "isOperationInProgress"));

        call(store, "purchase", "vip_monthly", "vip_old", "old-token");
        frame();
        assertEquals("OnPurchaseCancelled", toUnity().get(2));
        assertEquals("vip_monthly", field(lastEventArgs(), "productId"));

        call(store, "purchase", "unknown_product");
        assertEquals("OnPurchaseFailed", toUnity().get(3));
        assertEquals("unknown_product", field(lastEventArgs(), "productId"));

        String token = bought("coins_1000");
        assertEquals("OnPurchaseSucceeded", toUnity().get(toUnity().size() - 1));
        assertFalse(token.isEmpty());
        assertTrue((Long) field(lastEventArgs(), "purchaseTime") > 0);
        assertFalse((Boolean) call(store, "isOperationInProgress"));
    }

    @Test
    public void consumeSucceedsForAnOwnedTokenOnlyAndFindsAMissingOne() throws Exception {
        initialized();
        String token = bought("coins_1000");
        call(store, "consume", "coins_1000", token);
        frame();
        assertEquals("OnConsumeSucceeded", toUnity().get(toUnity().size() - 1));
        assertEquals(token, field(lastEventArgs(), "purchaseToken"));
        call(store, "consume", "coins_1000", token);
        frame();
        assertEquals("OnConsumeFailed", toUnity().get(toUnity().size() - 1));

        // Without a token it is looked up in the in-app purchase history, where no subscription is.
        call(store, "consume", "vip_monthly", "");
        frame();
        assertEquals("OnConsumeFailed", toUnity().get(toUnity().size() - 1));
        bought("coins_1000");
        call(store, "consume", "coins_1000", "");
        frame();
        assertEquals("OnConsumeSucceeded", toUnity().get(toUnity().size() - 1));
        assertEquals("coins_1000", field(lastEventArgs(), "productId"));
    }

    @Test
    public void acknowledgeSucceedsForAnOwnedTokenAndFailsOtherwise() throws Exception {
        initialized();
        call(store, "acknowledge", "vip_monthly", "");
        assertEquals(List.of("OnAcknowledgeFailed"), toUnity());

        call(store, "acknowledge", "vip_monthly", "token-of-no-purchase");
        frame();
        assertEquals("OnAcknowledgeFailed", toUnity().get(1));

        String token = bought("vip_monthly");
        call(store, "acknowledge", "vip_monthly", token);
        frame();
        assertEquals("OnAcknowledgeSucceeded", toUnity().get(toUnity().size() - 1));
        assertEquals(token, field(lastEventArgs(), "purchaseToken"));
    }

    @Test
    public void queryPurchasesListsOwnedPurchasesAsRestored() throws Exception {
        initialized();
        String token = bought("vip_monthly");
        UnityPlayer.messages.clear();
        call(store, "queryPurchases");
        assertEquals(List.of("OnQueryPurchasesStarted", "OnQueryPurchasesSucceeded"), toUnity());
        boolean listed = false;
        for (Object purchase : (List<?>) call(store, "getPurchases")) {
            assertTrue((Boolean) field(purchase, "restored"));
            listed |= token.equals(field(purchase, "purchaseToken"));
        }
        assertTrue(listed);
    }

    @Test
    public void destroyEndsTheConnectionAndTheNextStoreIsNew() throws Exception {
        initialized();
        BillingClient client = (BillingClient) field(store, "billingClient");
        call(store, "destroy");
        assertFalse(client.isReady());
        GooglePlayNativeStore next = GooglePlayNativeStore.getInstance();
        assertNotSame(store, next);
        store = next;
    }
}
