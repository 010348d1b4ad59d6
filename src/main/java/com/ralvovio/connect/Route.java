/*
 * Lists the routing modes, each tied to a fixed string that getValue returns.
 */
package com.ralvovio.connect;

public enum Route {

    ALL("all"),
    BYPASS_LAN("bypass-lan"),
    BYPASS_CHN("bypass-china"),
    BYPASS_LAN_CHN("bypass-lan-china"),
    GFWLIST("gfwlist"),
    CHINALIST("china-list"),
    CUSTOM_RULES("custom-rules");

    private String val;

    Route(String val) {
        this.val = val;
    }

    public String getValue() {
        return val;
    }
}
