package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Stand-in for the uni-app runtime: base of modules. The host sets the page's instance.
 */
public abstract class UniModule {

    public UniSDKInstance mUniSDKInstance;
}
