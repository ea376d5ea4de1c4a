// Stand-in for the uni-app runtime's JavaScript callback (DCloud).
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

public interface UniJSCallback extends JSCallback {
}
