package com.example.consports_tv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.ListRow
import androidx.media3.ui.PlayerView
import java.time.Clock
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The README's start, not a test: runs the app as its host, Robolectric, does, from the manifest's
 * launcher activity, for -Dseconds of real time, following the activities that the app starts and
 * printing what the screen shows whenever it changes. The backend is the one that the
 * consports.backend.url and consports.media.url properties name.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val clock = Clock.systemUTC()
        val end = clock.millis() + 1000 * System.getProperty("seconds", "120").toLong()
        val screens = ArrayDeque<ActivityController<out Activity>>()
        screens.addLast(start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!))
        var dialogsBefore = 0
        var shown = ""
        var toast: String? = null
        var last = clock.millis()
        while (clock.millis() < end && screens.isNotEmpty()) {
            Thread.sleep(50)
            val now = clock.millis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            shadowOf(app).nextStartedActivity?.let { intent ->
                val name = intent.component?.className
                if (name != null && name.startsWith(app.packageName)) {
                    dialogsBefore = ShadowDialog.getShownDialogs().size
                    screens.addLast(start(intent))
                } else {
                    println("[start] outside the app: ${intent.action} ${intent.dataString ?: ""} ${intent.type ?: ""}")
                }
            }
            screens.filter { it.get().isFinishing }.forEach { it.pause().stop().destroy(); screens.remove(it) }
            // Only the dialogs shown over the newest screen are on it.
            val dialog = ShadowDialog.getShownDialogs().drop(dialogsBefore).lastOrNull { it.isShowing }
            val screen = (screens.lastOrNull()?.get()?.let { describe(it) } ?: "(the app has closed)") +
                (dialog?.let { "\n  dialog: " + texts(it.window!!.decorView) } ?: "")
            if (screen != shown) println("[${java.time.LocalTime.now(clock).withNano(0)}] $screen")
            shown = screen
            if (ShadowToast.getTextOfLatestToast() != toast) {
                toast = ShadowToast.getTextOfLatestToast()
                println("  toast: $toast")
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent) =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()

    private fun describe(activity: Activity): String = when (activity) {
        is LoginActivity -> "Login: status \"${activity.text(R.id.status_text)}\", code \"${activity.text(R.id.code_text)}\"" +
            ", QR " + if (activity.findViewById<ImageView>(R.id.qr_image).drawable != null) "shown" else "none"
        is MainActivity -> "Channels: " + ((activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as? MainFragment)
            ?.adapter?.let { rows ->
                (0 until rows.size()).map { rows.get(it) as ListRow }.joinToString(" | ") { row ->
                    row.headerItem.name + ": " + (0 until row.adapter.size()).joinToString(", ") {
                        (row.adapter.get(it) as? Channel)?.name ?: "Odjavi se"
                    }
                }.ifEmpty { "(no rows)" }
            } ?: "loading")
        is PlayerActivity -> "Player: state " + activity.findViewById<PlayerView>(R.id.player_view).player?.playbackState +
            ", loading " + (activity.findViewById<View>(R.id.loading_indicator).visibility == View.VISIBLE) +
            ", error \"" + activity.text(R.id.tv_error).takeIf { activity.findViewById<View>(R.id.tv_error).isShown } +
            "\", retry " + (activity.findViewById<View>(R.id.btn_retry).visibility == View.VISIBLE)
        else -> activity.javaClass.simpleName
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
}

/** The texts that a view and its visible children show, in order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOfNotNull(view.text.toString().takeIf { it.isNotEmpty() })
    view is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
