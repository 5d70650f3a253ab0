// Stand-in for the RenleTor ad SDK's listener of a finished presentation.
package com.renletor.sdk;

public interface RenleTorPresentationListener {
    void onRenleTorPresentationFinished(RenleTorPresentationResult presentationResult);
}
