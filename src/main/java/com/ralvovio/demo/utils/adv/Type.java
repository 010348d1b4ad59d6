/*
 * Lists five ad kinds: banner, native, initialized, incentive and splash.
 */
package com.ralvovio.demo.utils.adv;

public enum Type {
    Banner,
    Native,
    Initialized,
    Incentive,
    Splash;
}
