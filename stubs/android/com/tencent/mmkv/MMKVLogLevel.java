// Stand-in for com.tencent.mmkv.MMKVLogLevel (MMKV library): its native library does not load on a JVM.
package com.tencent.mmkv;

public enum MMKVLogLevel {
    LevelDebug
}
