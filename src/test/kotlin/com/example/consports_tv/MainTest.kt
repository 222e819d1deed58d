package com.example.consports_tv

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import com.example.consports_tv.api.RetrofitClient
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class MainTest : AppTest() {

    @Test
    fun channelsBecomeRowsWithLogoutLast() {
        val rows = rowsOf(startMain(pairedToken()).get())
        assertEquals(listOf("Sport", "Vijesti", "Odjavi se"), rows.map { it.headerItem.name })
        assertEquals(listOf("Sport 1", "Sport 2"), channels(rows[0]).map { it.name })
        assertEquals(listOf("Vijesti 24", "Arhiva"), channels(rows[1]).map { it.name })
        assertEquals(LogoutAction, rows.last().adapter.get(0))
    }

    @Test
    fun cardsShowEachKindOfLogo() {
        val main = startMain(pairedToken()).get()
        val byName = rowsOf(main).dropLast(1).flatMap { channels(it) }.associateBy { it.name }
        val presenter = CardPresenter()
        fun logo(name: String): ImageView {
            val holder = presenter.onCreateViewHolder(FrameLayout(main))
            presenter.onBindViewHolder(holder, byName.getValue(name))
            return (holder.view as ImageCardView).mainImageView
        }
        val none = logo("Arhiva")
        val inline = logo("Sport 2")
        val relative = logo("Sport 1")
        val absolute = logo("Vijesti 24")
        assertEquals(android.R.drawable.ic_media_play, shadowOf(none.drawable).createdFromResId)
        // The stand-in's logos are 64x36 and the inline one 32x18; the placeholder is neither.
        assertEquals(32, (inline.drawable as BitmapDrawable).bitmap.width)
        waitFor("the served logos") { listOf(relative, absolute).all { (it.drawable as? BitmapDrawable)?.bitmap?.width == 64 } }
    }

    @Test
    fun rejectedSessionGoesBackToLogin() {
        val main = startMain("not-issued").get()
        assertEquals(LoginActivity::class.java.name, nextStarted(main).component!!.className)
        assertTrue(main.isFinishing)
        assertNull(SessionManager(app).getToken())
    }

    @Test
    fun loadErrorIsKeptAndShownAtNextStart() {
        backend.settings.setProperty("channels_file", "missing.tsv")
        assertEquals(emptyList<ListRow>(), rowsOf(startMain(pairedToken()).get()))
        val error = "HTTP 500: {\"error\":\"channel list unavailable\"}"
        assertEquals(error, app.getSharedPreferences("crash_prefs", Context.MODE_PRIVATE).getString("api_error", null))

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("Zadnja greška:\n$error", login.findViewById<TextView>(R.id.status_text).text.toString())
    }

    @Test
    fun leavingWhileChannelsLoadKeepsNoErrorForTheNextStart() {
        // A channel list that the stand-in waits on until something is written to it.
        val slowList = Files.createTempDirectory("channels").resolve("slow.tsv")
        check(ProcessBuilder("mkfifo", slowList.toString()).start().waitFor() == 0)
        backend.settings.setProperty("channels_file", slowList.toString())
        startMain(pairedToken()).pause().stop().destroy()
        runFor(1000)
        thread(isDaemon = true) { slowList.toFile().writeText("") }

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, nextStarted(login).component!!.className)
    }

    @Test
    fun logoutClearsTheSessionAndOpensLogin() {
        val main = startMain(pairedToken()).get()
        val logout = rowsOf(main).last().adapter.get(0)
        fragmentOf(main).onItemViewClickedListener.onItemClicked(null, logout, null, null)
        assertEquals(LoginActivity::class.java.name, nextStarted(main).component!!.className)
        assertTrue(main.isFinishing)
        assertNull(SessionManager(app).getToken())
        assertEquals(401, runBlocking { RetrofitClient.api.getMyChannels() }.code())
    }
}

/** MainActivity as LoginActivity opens it with a saved session. */
fun startMain(token: String): ActivityController<MainActivity> {
    SessionManager(RuntimeEnvironment.getApplication()).setToken(token)
    RetrofitClient.setToken(token)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun fragmentOf(main: MainActivity) =
    main.supportFragmentManager.findFragmentById(R.id.fragment_container) as MainFragment

fun AppTest.rowsOf(main: MainActivity): List<ListRow> {
    val fragment = fragmentOf(main)
    waitFor("the rows") { fragment.adapter != null }
    return (0 until fragment.adapter.size()).map { fragment.adapter.get(it) as ListRow }
}

fun channels(row: ListRow) = (0 until row.adapter.size()).map { row.adapter.get(it) as Channel }
