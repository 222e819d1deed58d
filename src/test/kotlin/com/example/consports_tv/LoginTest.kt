package com.example.consports_tv

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import com.example.consports_tv.api.RetrofitClient
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {

    @Test
    fun keptCrashIsShownOnceThenStartGoesOn() {
        var handedOn: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        (app as TvApplication).onCreate()
        val crash = IllegalStateException("pukao")
        Thread { throw crash }.apply { start(); join() }
        assertEquals(crash, handedOn)

        val first = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val status = first.findViewById<TextView>(R.id.status_text).text.toString()
        assertTrue(status, status.startsWith("Zadnji crash:\njava.lang.IllegalStateException: pukao"))

        val second = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitFor("a code") { second.findViewById<TextView>(R.id.code_text).text.isNotEmpty() }
    }

    @Test
    fun codeShownAsQrLinkedByPhoneOpensMain() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val codeText = login.findViewById<TextView>(R.id.code_text)
        waitFor("a code") { codeText.text.isNotEmpty() }
        val qr = (login.findViewById<ImageView>(R.id.qr_image).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val qrData = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
        assertTrue(qrData, qrData.endsWith("code=${codeText.text}"))

        link(qrData)
        assertEquals(MainActivity::class.java.name, nextStarted(login).component!!.className)
        assertTrue(login.isFinishing)
        // Polling ends with the login: the next poll's time passes without a second start.
        runFor(4000)
        assertNull(shadowOf(login).peekNextStartedActivity())
        assertEquals("Uspješno povezan!", ShadowToast.getTextOfLatestToast())
        assertTrue(SessionManager(app).isLoggedIn())
        assertEquals(200, runBlocking { RetrofitClient.api.getMyChannels() }.code())
    }

    @Test
    fun expiredCodeIsFollowedByANewOne() {
        backend.settings.setProperty("code_lifetime_seconds", "0")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val codeText = login.findViewById<TextView>(R.id.code_text)
        waitFor("a code") { codeText.text.isNotEmpty() }
        val first = codeText.text.toString()
        val status = login.findViewById<TextView>(R.id.status_text)
        waitFor("the expiry notice") { status.text == "Kod je istekao, generiram novi..." }
        waitFor("a new code") { codeText.text.toString() != first }
    }

    @Test
    fun savedTokenOpensMainAndGoesOnTheClient() {
        SessionManager(app).setToken(pairedToken())
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, nextStarted(login).component!!.className)
        assertTrue(login.isFinishing)
        assertEquals(200, runBlocking { RetrofitClient.api.getMyChannels() }.code())
    }
}
