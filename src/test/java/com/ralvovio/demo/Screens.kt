package com.ralvovio.demo

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralvovio.stubs.panel.PanelServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.file.Paths
import java.time.Duration

/** Drives the app's screens as the system would: the panel stand-in, the launcher, the screens each one starts. */
object Screens {
    /** Started before the application is created; -Dpanel.host points the app at it. */
    val panel: PanelServer by lazy {
        PanelServer.start(0, Paths.get("stubs/panel/seed.json")).also { System.setProperty("panel.host", it.baseUrl() + "/") }
    }

    /** The manifest's LAUNCHER activity, run until the screen after it shows. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        return next(start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!))
    }

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /** Runs the main looper, letting background requests finish, until [until] holds. */
    fun idle(seconds: Int = 20, until: () -> Boolean) {
        repeat(seconds * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (until()) return
            Thread.sleep(100)
        }
        throw AssertionError("timed out")
    }

    /** The screen that [from] starts next. */
    fun next(from: Activity): Activity {
        var intent: Intent? = null
        idle { shadowOf(from).nextStartedActivity?.also { intent = it } != null }
        return start(intent!!)
    }

    /** The activity's name and the texts of its visible views. */
    fun describe(activity: Activity): String = buildString {
        append(activity.javaClass.name)
        fun texts(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) append("\n  ").append(v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i))
        }
        texts(activity.window.decorView)
    }
}
