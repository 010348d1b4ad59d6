package com.ralvovio.demo

import android.view.View
import android.widget.TextView
import com.ralvovio.demo.ui.MainDrawerActivity
import com.ralvovio.demo.ui.SignInActivity
import com.ralvovio.ui.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as a person starts it: MergeApplication from the manifest and its launcher, against the panel stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    companion object {
        @BeforeClass @JvmStatic fun panel() { Screens.panel }
    }

    @After fun close() = Screens.close()

    /** The README's start command: prints the screen that follows the splash. */
    @Test
    fun start() {
        val screen = Screens.launch()
        println(Screens.describe(screen))
        assertEquals(SignInActivity::class.java, screen.javaClass)
    }

    @Test
    fun signInOpensMainScreen() {
        val signIn = Screens.launch()
        signIn.findViewById<TextView>(R.id.inputUsername).text = "alice@example.com"
        signIn.findViewById<TextView>(R.id.inputPassword).text = "alice123"
        signIn.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals(MainDrawerActivity::class.java, Screens.next(signIn).javaClass)
    }
}
