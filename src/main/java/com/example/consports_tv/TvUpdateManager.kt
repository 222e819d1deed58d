/*
 * Checks a server once per process for a newer TV build and, if one is offered, downloads and
 * installs it inside the app. check reads the installed version code and posts it to the update
 * API, then opens the update dialog when the reply says an update exists. The dialog's download
 * button starts downloadWithProgress, which streams the APK into a file while a progress dialog
 * shows. It then hands the file to installApk, or on failure to showErrorDialog, which can retry.
 * Mandatory updates drop every way of closing the dialogs except downloading.
 */
package com.example.consports_tv

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.example.consports_tv.api.RetrofitClient
import com.example.consports_tv.api.UpdateCheckRequest
import com.example.consports_tv.api.UpdateResponse
import java.io.File
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Provjera + in-app preuzimanje i instalacija sa konzole.
 */
object TvUpdateManager {

    /**
     * Lives as long as the process. It is set before any network work, so later calls from any
     * activity return at once, even when this first check fails.
     */
    private var checkedThisSession = false

    /**
     * Runs on a scope that is not tied to the activity. Any failure, whether reading the package
     * info, the request or an unsuccessful reply, ends the check silently with no dialog.
     */
    fun check(activity: AppCompatActivity) {
        if (checkedThisSession) return
        checkedThisSession = true
        CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
            // From Android P the long version code is truncated to Int. Older releases read the
            // deprecated versionCode field. The result is sent as the version with the platform
            // tag "tv".
            val localVersion = try {
                withContext(Dispatchers.IO) {
                    @Suppress("DEPRECATION")
                    activity.packageManager.getPackageInfo(activity.packageName, 0)
                }.let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toInt() else it.versionCode }
            } catch (_: Exception) { return@launch }

            val response = try {
                withContext(Dispatchers.IO) {
                    RetrofitClient.api.checkUpdate(UpdateCheckRequest(localVersion, "tv"))
                }
            } catch (_: Exception) { return@launch }

            try {
                if (response.isSuccessful) {
                    val body = response.body()
                    // Skips the dialog when the activity is already finishing by the time the
                    // reply arrives.
                    if (body != null && body.update_available && !activity.isFinishing) {
                        showUpdateDialog(activity, body)
                    }
                }
            } catch (_: Exception) { /* silently ignore */ }
        }
    }

    private fun showUpdateDialog(activity: AppCompatActivity, update: UpdateResponse) {
        val message = buildString {
            append("Dostupna je nova verzija v${update.latest_version_name}.")
            if (!update.release_notes.isNullOrBlank()) append("\n\n${update.release_notes}")
            if (update.mandatory) append("\n\nAzuriranje je obavezno za nastavak koristenja.")
        }

        // The positive button gets a null listener here because the real one is attached to the
        // button after show(). That stops AlertDialog's default dismiss-on-click, so the update
        // dialog stays open behind the download.
        val builder = AlertDialog.Builder(activity)
            .setTitle("Azuriranje dostupno")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Preuzmi", null)

        // Without "Kasnije" and with cancelling disabled, a mandatory update leaves "Preuzmi" as
        // the only way out of the dialog.
        if (!update.mandatory) {
            builder.setNegativeButton("Kasnije") { d, _ -> d.dismiss() }
        }

        val dialog = builder.create()
        dialog.show()
        // getButton returns the button only after show(), so this must follow that call.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { btn ->
            btn.isEnabled = false
            btn.alpha = 0.5f
            // Enabled again when the download ends, so Preuzmi can be clicked again.
            downloadWithProgress(activity, update) { btn.isEnabled = true; btn.alpha = 1f }
        }
    }

    /** Preuzimanje sa Content-Length progress bar-om i Live status porukama. */
    private fun downloadWithProgress(activity: AppCompatActivity, update: UpdateResponse, onDone: () -> Unit = {}) {
        // --- Inline UI: status text + ProgressBar unutar dialog-a ---
        val dm = activity.resources.displayMetrics
        val padPx = (20 * dm.density).toInt()
        val statusText = TextView(activity).apply {
            text = "Povezivanje..."
        }
        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            // Stays indeterminate until the first chunk arrives with a known Content-Length.
            // Progress then runs from 0 to 100.
            isIndeterminate = true   // dok ne znamo Content-Length
            max = 100
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp.topMargin = (12 * dm.density).toInt()
            layoutParams = lp
        }
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padPx, padPx, padPx, padPx)
            addView(statusText)
            addView(progressBar)
        }

        val progressDialog = AlertDialog.Builder(activity)
            .setTitle("Preuzimanje v${update.latest_version_name}")
            .setView(container)
            .setCancelable(false)
            .setOnDismissListener { onDone() }
            .create()
        progressDialog.show()

        CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
            try {
                // Falls back to internal storage when external app storage is unavailable. The
                // file name is fixed, so each download overwrites the previous one.
                val externalDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    ?: activity.filesDir
                val apkFile = File(externalDir, "consports-tv-update.apk")

                if (apkFile.exists()) apkFile.delete()

                withContext(Dispatchers.IO) {
                    val request = Request.Builder().url(update.download_url).get().build()
                    // Runs the blocking OkHttp call on the IO dispatcher. Non-2xx codes become an
                    // IOException whose message, such as "HTTP 404", is matched later in
                    // showErrorDialog.
                    httpClient.newCall(request).execute().use { resp ->
                        if (!resp.isSuccessful) {
                            throw IOException("HTTP ${resp.code}")
                        }
                        val body = resp.body ?: throw IOException("Prazan odgovor servera")
                        // Is -1 when the length is unknown. In that case only the downloaded
                        // kilobytes are shown, with no percentage.
                        val total = body.contentLength() // -1 ako server ne šalje
                        body.byteStream().use { input ->
                            apkFile.outputStream().use { output ->
                                val buf = ByteArray(8192)
                                var downloaded = 0L
                                while (true) {
                                    val n = input.read(buf)
                                    if (n == -1) break
                                    output.write(buf, 0, n)
                                    downloaded += n
                                    // Update UI sa svakim chunk-om
                                    val dl = downloaded
                                    activity.runOnUiThread {
                                        if (total > 0) {
                                            progressBar.isIndeterminate = false
                                            // For example, dl = 512000 and total = 2048000 give
                                            // 51200000 / 2048000 = 25%, shown as "Preuzeto 500 KB
                                            // od 2000 KB". coerceIn keeps the bar within 0 to 100
                                            // if more bytes arrive than announced.
                                            val pct = ((dl * 100) / total).toInt().coerceIn(0, 100)
                                            progressBar.progress = pct
                                            statusText.text = "Preuzeto ${dl / 1024} KB od ${total / 1024} KB"
                                        } else {
                                            statusText.text = "Preuzeto ${dl / 1024} KB"
                                        }
                                    }
                                }
                                // Forces the written bytes to storage before the file is handed to
                                // the installer.
                                output.fd.sync()
                            }
                        }
                    }
                }
                // A reply with an empty body counts as a failure and goes to the error dialog.
                if (apkFile.length() <= 0L) throw IOException("Preuzeti fajl je prazan")

                try { progressDialog.dismiss() } catch (_: Exception) {}
                installApk(activity, apkFile)
            } catch (e: Exception) {
                try { progressDialog.dismiss() } catch (_: Exception) {}
                if (!activity.isFinishing) showErrorDialog(activity, update, e)
            }
        }
    }

    /** Prikazuje grešku preuzimanja sa opcijom "Pokusaj ponovo". */
    private fun showErrorDialog(activity: AppCompatActivity, update: UpdateResponse, error: Exception) {
        val msg = error.message ?: ""
        val friendly = when {
            msg.contains("404") -> "Fajl nije pronadjen na serveru (404). Provjerite da je APK objavljen na Update stranici."
            error is UnknownHostException -> "Nema internet konekcije."
            else -> error.localizedMessage ?: error.javaClass.simpleName
        }

        val builder = AlertDialog.Builder(activity)
            .setTitle("Preuzimanje nije uspjelo")
            .setMessage("$friendly\n\nPokusajte ponovo.")
            .setCancelable(false)
            .setPositiveButton("Pokusaj ponovo", null)

        if (!update.mandatory) {
            builder.setNegativeButton("Kasnije") { d, _ -> d.dismiss() }
        }

        val d = builder.create()
        d.show()
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            d.dismiss()
            // Retries call the download without onDone, so their completion does not touch the
            // original "Preuzmi" button.
            downloadWithProgress(activity, update)
        }
    }

    private fun installApk(context: Context, apk: File) {
        // Without permission to install packages, the user is sent to this app's unknown-sources
        // setting. The method returns without installing, so installing afterwards means pressing
        // "Preuzmi" and downloading again.
        if (!context.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(context, "Dozvolite instalaciju iz ove aplikacije, pa kliknite Preuzmi ponovo.", Toast.LENGTH_LONG).show()
            try {
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")
                ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                context.startActivity(intent)
            } catch (_: Exception) {}
            return
        }

        try {
            // getUriForFile needs a FileProvider registered under this authority whose paths cover
            // the download directory. Otherwise it throws, and the fallback toast is shown.
            val apkUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // FLAG_GRANT_READ_URI_PERMISSION lets the package installer read the content URI.
                // NEW_TASK is needed because the context may not be an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(installIntent)
        } catch (_: Exception) {
            Toast.makeText(context, "Preuzeto. Otvorite fajl za instalaciju.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Shared by all downloads. The 60-second read timeout applies to each read rather than the
     * whole transfer, so large slow downloads can still finish.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
}
