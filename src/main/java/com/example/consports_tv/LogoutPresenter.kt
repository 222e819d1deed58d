/*
 * Draws the logout row's only entry as a large, padded, white text label. The label is fixed, so
 * binding ignores the item and unbinding has nothing to release.
 */
package com.example.consports_tv

import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.Presenter

class LogoutPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val textView = TextView(parent.context).apply {
            textSize = 24f
            setPadding(48, 24, 48, 24)
            setTextColor(android.graphics.Color.WHITE)
        }
        return ViewHolder(textView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        (viewHolder.view as TextView).text = "Odjavi se"
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {}
}
