package com.altemex.edu.oraleval.sdk.sep15.utils;

import java.util.HashMap;

public class Utils {
    /** the params of an event carrying one value under key */
    public static HashMap<String, Object> getParam(Object value, String key) {
        // Capacity 2 holds the one entry without resizing at the default 0.75 load factor.
        HashMap<String, Object> param = new HashMap<String, Object>(2);
        param.put(key, value);
        return param;
    }
}
