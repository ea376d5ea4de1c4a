// Stand-in for the weex bridge's JavaScript callback, which the uni-app runtime builds on.
package com.taobao.weex.bridge;

public interface JSCallback {

    void invokeAndKeepAlive(Object data);
}
