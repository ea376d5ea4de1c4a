// Stand-in for the uni-app runtime's module base class (DCloud): the runtime sets mUniSDKInstance for the page.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {

    public UniSDKInstance mUniSDKInstance;
}
