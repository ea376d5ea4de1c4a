package com.velrotor.floatwindow.util;

import com.alibaba.fastjson.JSONObject;

/**
 * JSON取值工具类
 */
public class JsonUtil {

    /**
     * 获取int值
     *
     * @param jsonObject JSON对象
     * @param key        键
     * @param defValue   键不存在时的默认值
     * @return int值
     */
    public static int getIntValue(JSONObject jsonObject, String key, int defValue) {
        return jsonObject.containsKey(key) ? jsonObject.getIntValue(key) : defValue;
    }

    /**
     * 获取float值
     *
     * @param jsonObject JSON对象
     * @param key        键
     * @param defValue   键不存在时的默认值
     * @return float值
     */
    public static float getFloatValue(JSONObject jsonObject, String key, float defValue) {
        return jsonObject.containsKey(key) ? jsonObject.getFloatValue(key) : defValue;
    }
}
