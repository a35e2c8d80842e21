package com.dalnoza.remindmethere

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: starts the app as Android would (AndroidHost) and prints what the list screen shows.
 * Run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @After
    fun stop() = AndroidHost.reset()

    @Test
    fun start() {
        val activity = AndroidHost.start().get()
        println("== ${activity.javaClass.simpleName} shows:")
        printVisibleTexts(activity.window.decorView)
    }

    private fun printVisibleTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printVisibleTexts(view.getChildAt(it)) }
    }
}
