// Stand-in for Anko's startActivity helpers on Context and on the platform Fragment.
@file:Suppress("DEPRECATION")
package org.jetbrains.anko

import android.app.Activity
import android.app.Fragment
import android.content.Context
import org.jetbrains.anko.internals.AnkoInternals

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(this, T::class.java, params)

@Suppress("DEPRECATION")
inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(activity, T::class.java, params)
