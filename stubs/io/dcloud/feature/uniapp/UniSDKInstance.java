// Stand-in for the uni-app runtime, the host program that loads this plug-in and that no registry
// serves: the instance a module runs in, which hands it the app's context.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {

    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
