/*
 * Exposes ConfigImpl.getInstance() as a property on any Context receiver.
 */
package com.ralvovio.utils

import android.content.Context

val Context.defaultDPreference: ConfigImpl
    get() = ConfigImpl.getInstance()
