/*
 * Runs the TV login screen. On start it shows any stored crash or API error message once and stops
 * there. Otherwise it goes straight to the main screen if a session token exists, or requests a
 * pairing code, draws its QR data as a bitmap and polls every three seconds until the code is
 * linked or expires. The code and pollingJob fields are shared between generateCode and the
 * polling loop, and an expired code leads to a new generateCode call, which restarts polling.
 * Network calls run on IO, and view updates switch to the main dispatcher.
 */
package com.example.consports_tv

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.consports_tv.api.CheckTvLinkRequest
import com.example.consports_tv.api.RetrofitClient
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    private lateinit var session: SessionManager
    private lateinit var qrImage: ImageView
    private lateinit var codeText: TextView
    private lateinit var statusText: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * Current pairing code, read by the polling loop on each round; the loop ends when it is null.
     */
    private var code: String? = null
    /**
     * Kept so that a restart of polling or onDestroy can cancel the running loop.
     */
    private var pollingJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        try {
        session = SessionManager(this)

        // Check for app updates
        TvUpdateManager.check(this)

        qrImage = findViewById(R.id.qr_image)
        codeText = findViewById(R.id.code_text)
        statusText = findViewById(R.id.status_text)
        progressBar = findViewById(R.id.progress_bar)

        statusText.text = "Pokretanje..."

        val prefs = getSharedPreferences("crash_prefs", MODE_PRIVATE)
        val lastCrash = prefs.getString(TvApplication.PREFS_LAST_CRASH, null)
        val lastApiError = prefs.getString("api_error", null)
        // A stored crash or API error is shown once: it is removed from prefs and onCreate
        // returns, so no login flow runs on this launch, and the next launch proceeds normally.
        if (lastCrash != null) {
            statusText.text = "Zadnji crash:\n$lastCrash"
            prefs.edit().remove(TvApplication.PREFS_LAST_CRASH).apply()
            return
        }
        if (lastApiError != null) {
            statusText.text = "Zadnja greška:\n$lastApiError"
            prefs.edit().remove("api_error").apply()
            return
        }

        // The saved token is installed in RetrofitClient before leaving, the same step taken after
        // a successful link.
        if (session.isLoggedIn()) {
            RetrofitClient.setToken(session.getToken())
            navigateToMain()
            return
        }

        // Starts on IO; generateCode switches to Main for each view change itself.
        lifecycleScope.launch(Dispatchers.IO) {
            generateCode()
        }
        } catch (e: Exception) {
            statusText.text = "Greška: ${e.localizedMessage ?: e.javaClass.simpleName}"
        }
    }

    private suspend fun generateCode() {
        try {
        withContext(Dispatchers.Main) {
            statusText.text = "Generiram kod..."
        }

        val resp = RetrofitClient.api.generateTvCode()

        withContext(Dispatchers.Main) {
            if (resp.isSuccessful) {
                // An empty body makes !! throw, which the catch below turns into a status message.
                val body = resp.body()!!
                code = body.code
                codeText.text = body.code
                generateQr(body.qr_data)
                // Polling starts only after code is set, because the loop breaks on a null code.
                startPolling()
            } else {
                statusText.text = "Greška pri generiranju koda (${resp.code()})"
            }
        }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                statusText.text = "Greška: ${e.localizedMessage ?: e.javaClass.simpleName}"
            }
        }
    }

    private fun generateQr(data: String) {
        try {
            val writer = QRCodeWriter()
            // The 400x400 bit matrix is copied pixel by pixel, with set cells black and all others
            // white.
            val matrix = writer.encode(data, BarcodeFormat.QR_CODE, 400, 400)
            val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.RGB_565)
            for (x in 0 until 400) {
                for (y in 0 until 400) {
                    bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            qrImage.setImageBitmap(bitmap)
        } catch (e: Exception) {
            statusText.text = "Greška QR: ${e.localizedMessage}"
        }
    }

    private fun startPolling() {
        // Cancelling any earlier job keeps a single loop polling at a time.
        pollingJob?.cancel()
        pollingJob = lifecycleScope.launch(Dispatchers.IO) {
            while (isActive) {
                // The delay comes first, so the first check happens three seconds after the code
                // appears.
                delay(3000)
                val codeSnapshot = code ?: break
                // Any exception from a round is ignored, and the loop waits and tries again.
                try {
                    val resp = RetrofitClient.api.checkTvLink(CheckTvLinkRequest(codeSnapshot))
                    withContext(Dispatchers.Main) {
                        if (resp.isSuccessful) {
                            val body = resp.body()!!
                            // Both linked and a non-null token are required; linked without a
                            // token keeps polling.
                            if (body.linked && body.token != null) {
                                session.setToken(body.token)
                                RetrofitClient.setToken(body.token)
                                Toast.makeText(this@LoginActivity, "Uspješno povezan!", Toast.LENGTH_SHORT).show()
                                navigateToMain()
                                // Ends this loop so no further checks run after navigation.
                                this@launch.cancel()
                            } else if (body.expired == true) {
                                statusText.text = "Kod je istekao, generiram novi..."
                                // Launched outside the polling job so the cancel() below does not stop it
                                lifecycleScope.launch { delay(2000); generateCode() }
                                this@launch.cancel()
                            } else {
                                statusText.text = "Skeniraj QR kod s mobitela..."
                            }
                        }
                    }
                } catch (_: Exception) { }
            }
        }
    }

    private fun navigateToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish() removes the login screen so it is not returned to from the main screen.
        finish()
    }

    override fun onDestroy() {
        // Cancels the polling loop explicitly when the activity is destroyed.
        pollingJob?.cancel()
        super.onDestroy()
    }
}
