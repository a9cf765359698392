/*
 * Fetches a thread off the main thread, drops the message already open, and inflates one tappable
 * row per remaining message into host, showing scroll only once rows exist.
 */
package com.ralledor.mail

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the other messages of the thread into host; hides scroll when there are none.
internal suspend fun MessageActivity.loadThreadMessages(
    scroll: View, host: LinearLayout, token: String, currentId: String
) {
    // The id filter keeps the open message out of its own thread list, even if fetchThread
    // includes it.
    val others = withContext(Dispatchers.IO) { fetchThread(token, currentId) }
        .filter { it.id != currentId }
    if (others.isEmpty()) { scroll.visibility = View.GONE; return }
    // Clearing first keeps a repeated call from stacking duplicate rows.
    host.removeAllViews()
    val inflater = layoutInflater
    others.forEach { item ->
        val row = inflater.inflate(R.layout.item_thread_message, host, false)
        val display = item.displayName
        Avatar.render(row.findViewById<TextView>(R.id.threadAvatar), display, item.sender)
        row.findViewById<TextView>(R.id.threadSender).text = display
        row.findViewById<TextView>(R.id.threadPreview).text = item.preview.ifEmpty { "(no preview)" }
        // Timestamps are in seconds
        row.findViewById<TextView>(R.id.threadTime).text =
            if (item.timestamp > 0) timeFmt.format(Date(item.timestamp * 1000)) else ""
        // Each tap starts MessageActivity again, passing that row's id as the message_id extra.
        row.setOnClickListener {
            startActivity(Intent(this, MessageActivity::class.java)
                .putExtra("message_id", item.id))
        }
        host.addView(row)
    }
    scroll.visibility = View.VISIBLE
}
