/*
 * Plays the stream URL passed in the launching intent full-screen with ExoPlayer and no on-screen
 * controls. onCreate builds the player with custom buffer sizes and a live offset, then a listener
 * drives the loading indicator, error text and retry button from playback state and errors. Errors
 * schedule delayed automatic re-prepares through the coroutine scope, counted in retryCount, which
 * the listener and the retry button both reset. Lifecycle callbacks stop, re-prepare and release
 * the player and cancel pending retries.
 */
package com.example.consports_tv

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PlayerActivity : ComponentActivity() {

    companion object {
        const val EXTRA_URL = "stream_url"
    }

    /**
     * Stays null when no URL was given; every later use goes through safe calls, so those paths do
     * nothing then.
     */
    private var player: ExoPlayer? = null
    /**
     * Runs on the main thread so retry coroutines can touch the player and views; SupervisorJob
     * keeps one failed child from cancelling the scope, so cancelChildren in onStop leaves it
     * usable while cancel in onDestroy ends it.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Automatic reconnects since the last READY state or manual retry; onPlayerError caps it at
     * 20.
     */
    private var retryCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        // Drži ekran uključen
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val playerView = findViewById<PlayerView>(R.id.player_view)
        val loadingIndicator = findViewById<ProgressBar>(R.id.loading_indicator)
        val tvError = findViewById<TextView>(R.id.tv_error)
        val btnRetry = findViewById<View>(R.id.btn_retry)

        // Sakrij kontrole
        playerView.useController = false
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        playerView.keepScreenOn = true

        val streamUrl = intent?.getStringExtra(EXTRA_URL)
        // Returning here skips creating the player, so only the message is shown.
        if (streamUrl.isNullOrEmpty()) {
            tvError.text = "Nema URL-a za streaming"
            tvError.visibility = View.VISIBLE
            return
        }

        // minBuffer=25s, maxBuffer=100s, bufferForPlayback=2s, bufferAfterRebuffer=3s
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                25_000,  // minBufferMs
                100_000, // maxBufferMs
                2_000,   // bufferForPlaybackMs
                3_000    // bufferForPlaybackAfterRebufferMs
            )
            .setPrioritizeTimeOverSizeThresholds(false)
            .build()

        val exoPlayer = ExoPlayer.Builder(this)
            .setLoadControl(loadControl)
            .build()
            .also { player = it }

        playerView.player = exoPlayer

        // When the stream is live, playback aims to stay 15 seconds behind the live edge.
        val mediaItem = MediaItem.Builder()
            .setUri(streamUrl)
            .setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(15_000)
                    .build()
            )
            .build()

        exoPlayer.setMediaItem(mediaItem)
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true

        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> {
                        loadingIndicator.visibility = View.VISIBLE
                        tvError.visibility = View.GONE
                        btnRetry.visibility = View.GONE
                    }
                    Player.STATE_READY -> {
                        loadingIndicator.visibility = View.GONE
                        tvError.visibility = View.GONE
                        btnRetry.visibility = View.GONE
                        retryCount = 0
                    }
                    // Seeking to 0 and playing again restarts the item instead of leaving the
                    // player ended.
                    Player.STATE_ENDED -> {
                        // Loop za live stream
                        loadingIndicator.visibility = View.GONE
                        exoPlayer.seekTo(0)
                        exoPlayer.playWhenReady = true
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Example: errors 1 to 20 with no READY between them each schedule a retry 3 s
                // later, raising retryCount to 20; the 21st error shows the message and button
                // instead.
                if (retryCount < 20) {
                    // Auto-reconnect
                    retryCount++
                    loadingIndicator.visibility = View.VISIBLE
                    tvError.visibility = View.GONE
                    scope.launch {
                        delay(3_000)
                        // Stopping first clears the failed state so prepare reloads the source.
                        exoPlayer.stop()
                        exoPlayer.prepare()
                        exoPlayer.playWhenReady = true
                    }
                } else {
                    loadingIndicator.visibility = View.GONE
                    tvError.text = "Greška: ${error.localizedMessage}"
                    tvError.visibility = View.VISIBLE
                    btnRetry.visibility = View.VISIBLE
                }
            }
        })

        // Retry dugme
        btnRetry.setOnClickListener {
            // Gives the next failures a fresh set of 20 automatic retries.
            retryCount = 0
            tvError.visibility = View.GONE
            btnRetry.visibility = View.GONE
            loadingIndicator.visibility = View.VISIBLE
            player?.stop()
            player?.prepare()
            player?.playWhenReady = true
        }
    }

    /**
     * Back and Escape both close the screen; other keys keep default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_ESCAPE -> {
                finish()
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    // Leaving the screen stops the stream, its download and a pending retry; coming back prepares
    // it again.
    override fun onStop() {
        super.onStop()
        scope.coroutineContext.cancelChildren()
        player?.stop()
    }

    override fun onStart() {
        super.onStart()
        player?.prepare()
    }

    override fun onDestroy() {
        // Cancelling the scope first keeps a pending retry from running against a released player.
        scope.cancel()
        player?.release()
        super.onDestroy()
    }
}
