/*
 * Dagger factory: create() returns one shared stateless factory, while get() builds a fresh
 * SystemConfigManager on every call.
 */
package com.ralvovio.presentation.utils;

import dagger.internal.Factory;

public final class SystemConfigManager_Factory implements Factory<SystemConfigManager> {
    private static final SystemConfigManager_Factory INSTANCE = new SystemConfigManager_Factory();

    @Override
    public SystemConfigManager get() {
        return new SystemConfigManager();
    }

    public static dagger.internal.Factory<SystemConfigManager> create() {
        return INSTANCE;
    }
}
