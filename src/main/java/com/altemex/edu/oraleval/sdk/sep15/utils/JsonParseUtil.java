/*
 * Converts between JSON text and objects with Gson. Parsing returns null for empty input or any
 * parse failure instead of throwing.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import android.text.TextUtils;

import com.google.gson.Gson;

public class JsonParseUtil {
    private static final String TAG = "JsonParseUtil";
    private static Gson gson = new Gson();

    /**
     * @param jsonStr JSON字符串
     * @param clazz 需要转换成的类型
     * @return null 代表转换失败
     */
    public static <T> T json2Object(String jsonStr, Class<T> clazz) {
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        if (gson == null) {
            gson = new Gson();
        }
        T t = null;
        try {
            t = gson.fromJson(jsonStr, clazz);
        } catch (Exception e) {
            return null;
        }
        return t;
    }

    /**
     * Unlike json2Object, this does not catch exceptions thrown by toJson.
     */
    public static String object2Json(Object object) {
        return new Gson().toJson(object);
    }
}
