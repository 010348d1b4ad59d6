package com.ralvovio.utils.secret;

public class MD5 {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of text (the same digest as the common layer's).
     */
    public static String encode(String text) {
        return com.ralvovio.common.encode.MD5.encode(text);
    }
}
