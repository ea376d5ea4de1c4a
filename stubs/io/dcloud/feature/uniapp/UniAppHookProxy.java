// Stand-in for the uni-app runtime's hook interface (DCloud): the runtime calls it with the application at start.
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {

    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
