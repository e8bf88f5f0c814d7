/*
 * The README's start command: runs MainActivity in Robolectric against the stand-in server, logs
 * in through the login screen as the user would (-Dstart.user / -Dstart.pass, default xiaoming),
 * and prints what the screen shows, and any dialog it opened. Its name matches no test pattern,
 * so only -Dtest=StartMain runs it.
 */
package com.lanrarex.child

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric

class StartMain : ServerTest() {

    @Test
    fun start() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("=== login screen")
        printShown(a.binding.root)
        a.binding.etLoginUser.setText(System.getProperty("start.user", "xiaoming"))
        a.binding.etLoginPass.setText(System.getProperty("start.pass", "xm1234"))
        a.binding.btnDoLogin.performClick()
        waitFor { a.state != null || (a.binding.tvLoginMsg.text.isNotEmpty() && a.binding.btnDoLogin.isEnabled) }
        println("=== after login")
        printShown(a.binding.root)
        for (d in org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it.isShowing }) {
            println("=== dialog")
            printShown(d.window!!.decorView)
        }
    }

    private fun printShown(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println(v.text.toString().replace("\n", " "))
        if (v is ViewGroup) for (i in 0 until v.childCount) printShown(v.getChildAt(i))
    }
}
