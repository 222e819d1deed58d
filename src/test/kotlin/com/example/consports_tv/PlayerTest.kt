package com.example.consports_tv

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class PlayerTest : AppTest() {

    private fun play(intent: Intent) = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()

    private fun PlayerActivity.player() = findViewById<PlayerView>(R.id.player_view).player!!

    @Test
    fun cardClickPlaysTheStreamAndBackCloses() {
        val main = startMain(pairedToken()).get()
        val channel = channels(rowsOf(main)[0])[0]
        fragmentOf(main).onItemViewClickedListener.onItemClicked(null, channel, null, null)
        val intent = nextStarted(main)
        assertEquals(channel.streamUrl, intent.getStringExtra(PlayerActivity.EXTRA_URL))

        val controller = play(intent)
        val activity = controller.get()
        val loading = activity.findViewById<View>(R.id.loading_indicator)
        var loadingWhenReady: Int? = null
        activity.player().addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) loadingWhenReady = loading.visibility
            }
        })
        waitFor("the stream to be ready") { loadingWhenReady != null }
        assertEquals(View.GONE, loadingWhenReady)
        // Home stops the stream, and coming back plays it again.
        controller.pause().stop()
        assertEquals(Player.STATE_IDLE, activity.player().playbackState)
        controller.start().resume()
        waitFor("the stream to play again") { activity.player().playbackState == Player.STATE_READY }
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failingStreamIsRetriedTwentyTimesThenOffersRetry() {
        val intent = Intent(app, PlayerActivity::class.java)
            .putExtra(PlayerActivity.EXTRA_URL, backend.mediaUrl() + "offline.wav")
        val controller = play(intent)
        val activity = controller.get()
        var errors = 0
        activity.player().addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { errors++ }
        })
        // Home during a retry's wait: nothing starts the stream until the screen is back.
        waitFor("the first failure") { errors == 1 }
        controller.pause().stop()
        runFor(4000)
        assertEquals(1, errors)
        assertEquals(Player.STATE_IDLE, activity.player().playbackState)
        controller.start().resume()
        val error = activity.findViewById<TextView>(R.id.tv_error)
        val retry = activity.findViewById<View>(R.id.btn_retry)
        waitFor("the retry button") { retry.visibility == View.VISIBLE }
        assertEquals(21, errors)
        assertTrue(error.text.toString(), error.text.startsWith("Greška: ") && error.visibility == View.VISIBLE)

        retry.performClick()
        assertEquals(View.GONE, retry.visibility)
        assertEquals(View.GONE, error.visibility)
        // The button starts the 20 retries over: the next failure is retried again.
        waitFor("the next failure") { errors == 22 }
        assertEquals(View.GONE, retry.visibility)
    }

    @Test
    fun noUrlSaysSo() {
        val activity = play(Intent(app, PlayerActivity::class.java)).get()
        assertEquals("Nema URL-a za streaming", activity.findViewById<TextView>(R.id.tv_error).text.toString())
    }
}
