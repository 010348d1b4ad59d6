package com.ralvovio.common.utils;

import com.alibaba.fastjson.JSON;

public class JsonParser {

    /**
     * Null for null, "", "null" or text that is not JSON of that class.
     */
    public static <T> T parseObject(String text, Class<T> clazz) {
        try {
            return JSON.parseObject(text, clazz);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }
}
