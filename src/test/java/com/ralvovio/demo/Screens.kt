package com.ralvovio.demo

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralvovio.connect.ConnectManagerProxy
import com.ralvovio.demo.ui.MainDrawerActivity
import com.ralvovio.stubs.panel.PanelServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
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

    /** The screens built in this test, destroyed by [close]. */
    private val built = mutableListOf<ActivityController<Activity>>()

    @Suppress("UNCHECKED_CAST")
    fun build(intent: Intent): ActivityController<Activity> =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().also { built += it }

    fun start(intent: Intent): Activity = build(intent).get()

    /**
     * Waits until the lines stay put while [ready] holds: user info comes more than once (sign-in, auto sign-in), each
     * reloading them.
     */
    fun linesSettle(ready: () -> Boolean = { true }) {
        var (last, same) = -1 to 0
        idle(40) {
            val n = ConnectManagerProxy.getLines()?.size ?: 0
            if (n == last && ready()) same++ else { same = 0; last = n }
            same >= 20
        }
    }

    /**
     * For each test's @After: once a main screen's lines stay put, destroys every screen the test built, so that no
     * late answer reaches a screen of this test while the next one is set up.
     */
    fun close() {
        try {
            if (built.any { it.get() is MainDrawerActivity }) linesSettle()
        } finally {
            built.asReversed().forEach { it.close() }
            built.clear()
        }
    }

    /** Runs the main looper, letting background requests finish, until [until] holds. */
    fun idle(seconds: Int = 20, until: () -> Boolean) {
        repeat(seconds * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (until()) return
            Thread.sleep(100)
        }
        throw AssertionError("timed out")
    }

    /** The intent of the screen that [from] starts next. */
    fun nextIntent(from: Activity): Intent {
        var intent: Intent? = null
        idle { shadowOf(from).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    /** The screen that [from] starts next. */
    fun next(from: Activity): Activity = start(nextIntent(from))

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
