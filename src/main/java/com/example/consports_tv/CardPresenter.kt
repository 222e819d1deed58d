/*
 * Renders each Channel as a leanback image card, with the channel name as its title and the
 * channel logo as its main image. Cards are created once at 320×180 and reused as rows scroll.
 * Each bind passes the logo to loadLogo, which handles three cases: a missing logo, an inline data
 * URI, or a URL fetched with Glide. Each unbind clears the Glide request for that card.
 */
package com.example.consports_tv

import android.graphics.BitmapFactory
import android.util.Base64
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide

class CardPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cardView = ImageCardView(parent.context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            setMainImageDimensions(320, 180)
            setBackgroundColor(ContextCompat.getColor(parent.context, android.R.color.black))
        }
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        // Items of any other type are skipped without touching the card.
        val channel = item as? Channel ?: return
        val cardView = viewHolder.view as ImageCardView

        cardView.titleText = channel.name
        // Blanked on every bind so a reused card never keeps subtitle text from an earlier item.
        cardView.contentText = ""

        cardView.mainImageView?.let { imageView ->
            loadLogo(imageView, channel.logoUrl)
        }
    }

    private fun loadLogo(imageView: ImageView, logoUrl: String?) {
        if (logoUrl == null) {
            imageView.setImageResource(android.R.drawable.ic_media_play)
            return
        }

        if (logoUrl.startsWith("data:")) {
            try {
                // Keeps only the payload after the "base64," marker. If the marker is missing, the
                // whole string is passed on, and decoding then fails or yields no bitmap.
                val base64 = logoUrl.substringAfter("base64,")
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap)
                    return
                }
            } catch (_: Exception) {}
            // Reached when decoding throws or when BitmapFactory returns null for bytes that are
            // not an image.
            imageView.setImageResource(android.R.drawable.ic_media_play)
            return
        }

        // Values not starting with "http" are treated as relative paths and get the media API base
        // prefixed. The system property consports.media.url points that base elsewhere.
        val mediaBase = System.getProperty("consports.media.url", "https://media.example/api/")
        // A value starting with "https" also matches the "http" prefix. For example, "logos/7.png"
        // becomes the media base followed by "logos/7.png".
        val fullUrl = if (logoUrl.startsWith("http")) logoUrl else "$mediaBase$logoUrl"

        // The override matches the card's 320×180 image size, and a failed load shows the same
        // placeholder as a null logo.
        Glide.with(imageView.context.applicationContext)
            .load(fullUrl)
            .override(320, 180)
            .centerInside()
            .error(android.R.drawable.ic_media_play)
            .into(imageView)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val cardView = viewHolder.view as ImageCardView
        // Cancels any pending load so a reused card does not later receive an image meant for
        // another channel.
        cardView.mainImageView?.let {
            Glide.with(cardView.context.applicationContext).clear(it)
        }
    }
}
