package com.ralvovio.connect;

/**
 * A subscription link: type as Line's (1 ss, 2 ssr, 3 v2ray, 5 vless, 6 trojan, +10 loginless)
 * and the url that serves its base64 body.
 */
public class Sub {
    private int type;
    private String url;

    public static Sub instance(int type, String url) {
        Sub sub = new Sub();
        sub.type = type;
        sub.url = url;
        return sub;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
