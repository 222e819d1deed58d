package com.example.consports_tv

import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class UpdateTest : AppTest() {

    /** A new start of the process: TvUpdateManager checks once a process. */
    private fun startLogin(latestVersionCode: Int): LoginActivity {
        backend.settings.setProperty("latest_version_code", latestVersionCode.toString())
        TvUpdateManager::class.java.getDeclaredField("checkedThisSession").apply { isAccessible = true }
            .setBoolean(TvUpdateManager, false)
        return Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    private fun waitForDialog(what: String, previous: AlertDialog? = null): AlertDialog {
        waitFor(what) { ShadowDialog.getLatestDialog().let { it is AlertDialog && it !== previous && it.isShowing && !message(it).isNullOrEmpty() } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun AlertDialog.button(which: Int) = getButton(which).takeIf { it.visibility == View.VISIBLE }?.text

    @Test
    fun offeredUpdateIsDownloadedAndHandedToTheInstaller() {
        val upToDate = startLogin(latestVersionCode = 1)
        waitFor("a code") { upToDate.findViewById<TextView>(R.id.code_text).text.isNotEmpty() }
        assertNull(ShadowDialog.getLatestDialog())

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val login = startLogin(latestVersionCode = 2)
        val offer = waitForDialog("the offer")
        assertEquals("Preuzmi", offer.button(DialogInterface.BUTTON_POSITIVE))
        assertEquals("Kasnije", offer.button(DialogInterface.BUTTON_NEGATIVE))
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val install = nextStarted(login)
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.example.consports_tv.fileprovider", install.data!!.authority)
        val apk = File(login.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "consports-tv-update.apk")
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/backend/media/consports-tv-1.1.apk")), apk.readBytes())
        val texts = ShadowDialog.getShownDialogs().flatMap { texts(it.window!!.decorView) }
        assertTrue(texts.toString(), "Preuzeto 40 KB od 40 KB" in texts)
    }

    @Test
    fun withoutInstallPermissionTheSettingsScreenOpens() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val login = startLogin(latestVersionCode = 2)
        val download = waitForDialog("the offer").getButton(DialogInterface.BUTTON_POSITIVE)
        download.performClick()
        val settings = nextStarted(login)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.example.consports_tv", settings.dataString)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Dozvolite instalaciju"))
        // As the toast says, Preuzmi can be clicked again once the permission is given.
        assertTrue(download.isEnabled)
    }

    @Test
    fun missingApkShowsTheErrorDialogWhoseButtonTriesAgain() {
        backend.settings.setProperty("apk", "missing.apk")
        backend.settings.setProperty("mandatory", "true")
        startLogin(latestVersionCode = 2)
        val offer = waitForDialog("the offer")
        assertNull(offer.button(DialogInterface.BUTTON_NEGATIVE))
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val error = waitForDialog("the error", previous = offer)
        assertTrue(message(error)!!, message(error)!!.contains("(404)"))
        assertEquals("Pokusaj ponovo", error.button(DialogInterface.BUTTON_POSITIVE))
        assertNull(error.button(DialogInterface.BUTTON_NEGATIVE))
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(message(waitForDialog("the error again", previous = error))!!.contains("(404)"))
    }
}
