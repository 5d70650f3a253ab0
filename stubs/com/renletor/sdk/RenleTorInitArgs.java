// Stand-in for the RenleTor ad SDK's start-up arguments: the activity the ads would show in.
package com.renletor.sdk;

import android.app.Activity;

public class RenleTorInitArgs {
    public Activity activity;
}
