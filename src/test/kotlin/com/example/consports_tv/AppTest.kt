package com.example.consports_tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import backend.StandInBackend
import com.example.consports_tv.api.CheckTvLinkRequest
import com.example.consports_tv.api.RetrofitClient
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Path
import java.time.Duration
import java.util.Properties
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the app under Robolectric against the stand-in backend, one for the whole test run. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        // Started before RetrofitClient is first used, which reads its address once.
        val backend: StandInBackend = StandInBackend(Path.of("stubs/backend"), Properties()).apply {
            start(0)
            System.setProperty("consports.backend.url", apiUrl())
            System.setProperty("consports.media.url", mediaUrl())
        }
        private val defaults = Properties().apply { putAll(backend.settings) }
    }

    val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun resetBackendAndClient() {
        backend.settings.clear()
        backend.settings.putAll(defaults)
        // No update is offered unless a test asks for one.
        backend.settings.setProperty("latest_version_code", "1")
        RetrofitClient.setToken(null)
    }

    /** Lets the main looper and the app's background work run until the condition holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(3000) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Lets the app run for the given real time. */
    fun runFor(millis: Long) {
        repeat((millis / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }

    fun nextStarted(activity: Activity): Intent {
        waitFor("an activity to start") { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /** The phone's step: the link that a pairing QR code carries. */
    fun link(url: String) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        check(connection.responseCode == 200) { "link failed: ${connection.responseCode}" }
    }

    /** A session token that the stand-in issued, paired as the app and a phone do. */
    fun pairedToken(): String = runBlocking {
        val code = RetrofitClient.api.generateTvCode().body()!!
        link(code.qr_data)
        RetrofitClient.api.checkTvLink(CheckTvLinkRequest(code.code)).body()!!.token!!
    }
}
