/*
 * Installs a process-wide handler that writes the crashing exception's stack trace into private
 * preferences under last_crash, then passes the crash to the handler that was installed before or,
 * if there was none, kills the process.
 */
package com.example.consports_tv

import android.app.Application
import android.content.Context
import java.io.PrintWriter
import java.io.StringWriter

class TvApplication : Application() {

    companion object {
        const val PREFS_LAST_CRASH = "last_crash"
    }

    override fun onCreate() {
        super.onCreate()

        // Globalni uncaught exception handler — čuva zadnji crash
        val prefs = getSharedPreferences("crash_prefs", Context.MODE_PRIVATE)
        // Captured before the replacement so the earlier handler still runs after the trace is
        // saved.
        val default = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            throwable.printStackTrace(pw)
            pw.flush()
            val stackTrace = sw.toString()
            prefs.edit().putString(PREFS_LAST_CRASH, stackTrace).apply()

            // Nastavi sa defaultnim handlerom
            if (default != null) {
                default.uncaughtException(thread, throwable)
            } else {
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }
    }
}
