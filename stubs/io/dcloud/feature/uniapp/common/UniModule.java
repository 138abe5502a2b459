package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Stand-in for the uni-app runtime: base of modules. The host sets the page's instance and
 * forwards its Activity's destroy.
 */
public abstract class UniModule {

    public UniSDKInstance mUniSDKInstance;

    public void onActivityDestroy() {
    }
}
