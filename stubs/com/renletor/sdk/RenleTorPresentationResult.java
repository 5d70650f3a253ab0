// Stand-in for the RenleTor ad SDK's presentation result: whether it ran to its end, and whether
// the user went on to the store.
package com.renletor.sdk;

public class RenleTorPresentationResult {

    private final boolean success;
    private final boolean visitedStore;

    RenleTorPresentationResult(boolean success, boolean visitedStore) {
        this.success = success;
        this.visitedStore = visitedStore;
    }

    public boolean success() {
        return success;
    }

    public boolean visitedStore() {
        return visitedStore;
    }
}
