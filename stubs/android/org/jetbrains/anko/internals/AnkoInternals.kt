// Stand-in for Anko's AnkoInternals: builds the Intent for an Activity class with extras from name/value pairs and
// starts it.
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable

object AnkoInternals {
    @JvmStatic
    fun internalStartActivity(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) {
        val intent = Intent(ctx, activity)
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        params.forEach { (key, value) -> putExtra(intent, key, value) }
        ctx.startActivity(intent)
    }

    private fun putExtra(intent: Intent, key: String, value: Any?) {
        when (value) {
            is Boolean -> intent.putExtra(key, value)
            is Parcelable -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException("Intent extra $key has wrong type ${value?.javaClass?.name}")
        }
    }
}
