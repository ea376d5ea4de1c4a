// Part of the small working replacement for the FloatWindow library (see FloatWindow.java).
package com.yhao.floatwindow;

public interface PermissionListener {

    void onSuccess();

    void onFail();
}
