/*
 * Builds the channel browser from the user's channel groups, fetched off the main thread: one row
 * per group, plus a final logout row. A 401 clears the session and token and opens LoginActivity.
 * Any other failure stores a message under "api_error" and shows an empty list. Clicking a channel
 * opens PlayerActivity, and the logout entry repeats the 401 logout steps.
 */
package com.example.consports_tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.lifecycleScope
import com.example.consports_tv.api.ChannelsResponse
import com.example.consports_tv.api.RetrofitClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainFragment : BrowseSupportFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        title = "CON Sports TV"
        setHeadersState(HEADERS_ENABLED)
        isHeadersTransitionOnBackEnabled = true
        brandColor = android.graphics.Color.BLACK
        badgeDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.logo_tv)
        // Holds the entrance animation until startEntranceTransition runs after data arrives.
        prepareEntranceTransition()
        onItemViewClickedListener = ItemViewClickedListener()

        loadData()
    }

    private fun loadData() {
        lifecycleScope.launch {
            try {
                // Only the network call runs on the IO dispatcher; the result is handled back on
                // the main thread, where the adapter is set.
                val response = withContext(Dispatchers.IO) {
                    RetrofitClient.api.getMyChannels()
                }

                if (response.isSuccessful) {
                    // A successful response with a null body does not return here and falls
                    // through to the error handling below.
                    response.body()?.let { data ->
                        startEntranceTransition()
                        adapter = buildAdapter(data)
                        return@launch
                    }
                }

                if (response.code() == 401) {
                    SessionManager(requireContext()).logout()
                    RetrofitClient.setToken(null)
                    // Session and client token are both cleared before the login screen opens, and
                    // finishing the activity removes the browser behind it.
                    startActivity(Intent(requireContext(), LoginActivity::class.java))
                    activity?.finish()
                    return@launch
                }

                // For example, a 500 with body "down" is stored as "HTTP 500: down"; with no error
                // body, the fixed fallback text follows the code.
                val errorBody = response.errorBody()?.string() ?: "nema odgovora"
                val msg = "HTTP ${response.code()}: $errorBody"
                requireContext().getSharedPreferences("crash_prefs", Context.MODE_PRIVATE)
                    .edit().putString("api_error", msg).apply()
                adapter = ArrayObjectAdapter(ListRowPresenter())
            } catch (e: Exception) {
                // Leaving the screen cancels the request; that is not a load error.
                if (e is CancellationException) throw e
                // Any other exception, such as a failed connection, is recorded with its message
                // and also leaves an empty row list.
                requireContext().getSharedPreferences("crash_prefs", Context.MODE_PRIVATE)
                    .edit().putString("api_error", "Exception: ${e.localizedMessage}").apply()
                adapter = ArrayObjectAdapter(ListRowPresenter())
            }
        }
    }

    /**
     * Rows follow the order of the groups, and cards follow the order within each group. A group
     * without channels still gets an empty row, and a response with no groups yields only the
     * logout row.
     */
    private fun buildAdapter(response: ChannelsResponse): ArrayObjectAdapter {
        val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())

        for (group in response.groups) {
            // Ids come from Int group ids, so they can never reach Long.MAX_VALUE, which is
            // reserved for the logout header.
            val header = HeaderItem(group.id.toLong(), group.name)
            val cardAdapter = ArrayObjectAdapter(CardPresenter())

            for (ch in group.channels) {
                cardAdapter.add(
                    Channel(
                        id = ch.id,
                        name = ch.name,
                        streamUrl = ch.stream_url,
                        logoUrl = ch.logo_url,
                    )
                )
            }

            rowsAdapter.add(ListRow(header, cardAdapter))
        }

        // Odjavna dugmad na dnu
        val logoutHeader = HeaderItem(Long.MAX_VALUE, "Odjavi se")
        val logoutAdapter = ArrayObjectAdapter(LogoutPresenter())
        logoutAdapter.add(LogoutAction)
        rowsAdapter.add(ListRow(logoutHeader, logoutAdapter))

        return rowsAdapter
    }

    private inner class ItemViewClickedListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder?,
            item: Any?,
            rowViewHolder: RowPresenter.ViewHolder?,
            row: Row?,
        ) {
            // Items of any other type fall through the when with no action.
            when (item) {
                is Channel -> {
                    val intent = Intent(requireContext(), PlayerActivity::class.java).apply {
                        // The stream URL goes under the player's extra key, while the name uses a
                        // plain "channel_name" key.
                        putExtra(PlayerActivity.EXTRA_URL, item.streamUrl)
                        putExtra("channel_name", item.name)
                    }
                    startActivity(intent)
                }
                LogoutAction -> {
                    SessionManager(requireContext()).logout()
                    RetrofitClient.setToken(null)
                    startActivity(Intent(requireContext(), LoginActivity::class.java))
                    activity?.finish()
                }
            }
        }
    }
}
