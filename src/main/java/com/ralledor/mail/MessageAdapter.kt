package com.ralledor.mail

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.ralledor.mail.databinding.ItemDateHeaderBinding
import com.ralledor.mail.databinding.ItemMessageBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The mail list: message rows (item_message) with a date header row (item_date_header) before the
 * first message of each day. The adapter keeps the same Message objects it is given, so a flag
 * patched here is seen by the caller's list too.
 */
class MessageAdapter(
    private val onOpen: (Message) -> Unit,
    private val onLongPress: (Message) -> Unit,
    private val onStarToggle: (Message) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private sealed class Row {
        data class Header(val label: String) : Row()
        data class Item(val m: Message) : Row()
    }

    private class HeaderHolder(val b: ItemDateHeaderBinding) : RecyclerView.ViewHolder(b.root)
    private class MessageHolder(val b: ItemMessageBinding) : RecyclerView.ViewHolder(b.root)

    private var rows: List<Row> = emptyList()
    private val selectedIds = LinkedHashSet<String>()

    /** While on, rows show their check box and a tap selects instead of opening. */
    var selectionMode = false
        set(value) {
            if (field == value) return
            field = value
            notifyItemRangeChanged(0, itemCount, REBIND)
        }

    /** Ids of the selected messages, in the order they were selected. */
    val selected: Set<String> get() = selectedIds

    val selectedCount: Int get() = selectedIds.size

    /**
     * Copies [list] (newest first) into rows, putting "Today", "Yesterday" or the date before the
     * first message of each day. Selected ids no longer in the list are dropped.
     */
    fun submit(list: List<Message>) {
        val next = ArrayList<Row>(list.size + 8)
        var lastDay: Long? = null
        for (m in list) {
            val day = dayKey(m.timestamp)
            if (day != lastDay) { next += Row.Header(dayLabel(m.timestamp)); lastDay = day }
            next += Row.Item(m)
        }
        val old = rows
        rows = next
        val ids = list.mapTo(HashSet()) { it.id }
        selectedIds.retainAll(ids)
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = next.size
            override fun areItemsTheSame(o: Int, n: Int): Boolean {
                val a = old[o]; val b = next[n]
                return when {
                    a is Row.Item && b is Row.Item -> a.m.id == b.m.id
                    a is Row.Header && b is Row.Header -> a.label == b.label
                    else -> false
                }
            }
            override fun areContentsTheSame(o: Int, n: Int) = old[o] == next[n]
        }).dispatchUpdatesTo(this)
    }

    /** The message at an adapter position, or null for a header row or a position out of range. */
    fun messageAt(pos: Int): Message? = (rows.getOrNull(pos) as? Row.Item)?.m

    /** Runs [block] on each shown message whose id is in [ids] and redraws those rows. */
    fun patchFlags(ids: Set<String>, block: (Message) -> Unit) {
        rows.forEachIndexed { i, r ->
            if (r is Row.Item && r.m.id in ids) { block(r.m); notifyItemChanged(i, REBIND) }
        }
    }

    fun toggleSelection(m: Message) {
        if (!selectedIds.remove(m.id)) selectedIds.add(m.id)
        notifyRow(m.id)
    }

    fun clearSelection() {
        if (selectedIds.isEmpty()) return
        selectedIds.clear()
        notifyItemRangeChanged(0, itemCount, REBIND)
    }

    fun selectAll(list: List<Message>) {
        list.forEach { selectedIds.add(it.id) }
        notifyItemRangeChanged(0, itemCount, REBIND)
    }

    override fun getItemCount() = rows.size

    override fun getItemViewType(position: Int) = if (rows[position] is Row.Header) TYPE_HEADER else TYPE_MESSAGE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == TYPE_HEADER) return HeaderHolder(ItemDateHeaderBinding.inflate(inflater, parent, false))
        val holder = MessageHolder(ItemMessageBinding.inflate(inflater, parent, false))
        // Listeners look the message up at tap time, so a row moved by an update acts on its own
        // message.
        fun current(): Message? = messageAt(holder.bindingAdapterPosition)
        holder.b.root.setOnClickListener {
            val m = current() ?: return@setOnClickListener
            // In selection mode a tap toggles the row like a long press does.
            if (selectionMode) onLongPress(m) else onOpen(m)
        }
        holder.b.root.setOnLongClickListener { current()?.let(onLongPress); true }
        holder.b.selectCheck.setOnClickListener { current()?.let(onLongPress) }
        holder.b.starButton.setOnClickListener { current()?.let(onStarToggle) }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is Row.Header -> (holder as HeaderHolder).b.headerLabel.text = row.label
            is Row.Item -> bindMessage((holder as MessageHolder).b, row.m)
        }
    }

    private fun bindMessage(b: ItemMessageBinding, m: Message) {
        // Flag bit 1 marks a message as read, bit 2 as starred.
        val unread = (m.flags and 1) == 0
        val starred = (m.flags and 2) != 0
        val isSelected = m.id in selectedIds
        b.senderName.text = m.senderName.ifBlank { m.sender }
        b.subject.text = m.subject.ifBlank { "(no subject)" }
        b.preview.text = m.preview
        // Timestamps are in seconds.
        b.messageTime.text = if (m.timestamp > 0) timeFmt.format(Date(m.timestamp * 1000)) else ""
        val weight = if (unread) Typeface.BOLD else Typeface.NORMAL
        b.senderName.setTypeface(null, weight)
        b.subject.setTypeface(null, weight)
        b.unreadDot.visibility = if (unread) View.VISIBLE else View.GONE
        b.starButton.setImageResource(if (starred) R.drawable.ic_star_filled else R.drawable.ic_star)
        b.starButton.contentDescription = if (starred) "Unstar" else "Star"
        b.attachIcon.visibility = if (m.hasAttachments) View.VISIBLE else View.GONE
        b.secureBadge.visibility = if (m.isEncrypted || m.isE2e) View.VISIBLE else View.GONE
        // The count shows only for a conversation of more than one message.
        b.threadBadge.visibility = if (m.threadCount > 1) View.VISIBLE else View.GONE
        b.threadBadge.text = m.threadCount.toString()
        Avatar.render(b.avatar, m.displayName, m.sender)
        b.selectCheck.visibility = if (selectionMode) View.VISIBLE else View.GONE
        b.selectCheck.isChecked = isSelected
        b.root.setBackgroundResource(if (isSelected) R.drawable.bg_message_row_selected else R.drawable.bg_message_row)
    }

    private fun notifyRow(id: String) {
        val i = rows.indexOfFirst { it is Row.Item && it.m.id == id }
        if (i >= 0) notifyItemChanged(i, REBIND)
    }

    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dateFmt = SimpleDateFormat("EEE, d MMM", Locale.getDefault())
    private val dateYearFmt = SimpleDateFormat("d MMM yyyy", Locale.getDefault())

    /** Local calendar day of a timestamp in seconds, as year * 1000 + day of year. */
    private fun dayKey(ts: Long): Long {
        val c = Calendar.getInstance().apply { timeInMillis = ts * 1000 }
        return c.get(Calendar.YEAR) * 1000L + c.get(Calendar.DAY_OF_YEAR)
    }

    /** "Today", "Yesterday", a date without the year in the current year, else with it. */
    private fun dayLabel(ts: Long): String {
        val now = Calendar.getInstance()
        val today = now.get(Calendar.YEAR) * 1000L + now.get(Calendar.DAY_OF_YEAR)
        now.add(Calendar.DAY_OF_YEAR, -1)
        val yesterday = now.get(Calendar.YEAR) * 1000L + now.get(Calendar.DAY_OF_YEAR)
        val day = dayKey(ts)
        val date = Date(ts * 1000)
        return when {
            day == today -> "Today"
            day == yesterday -> "Yesterday"
            day / 1000 == today / 1000 -> dateFmt.format(date)
            else -> dateYearFmt.format(date)
        }
    }

    private companion object {
        const val TYPE_HEADER = 0
        const val TYPE_MESSAGE = 1
        // Payload for in-place rebinds (flags, selection), so the row is not cross-faded.
        val REBIND = Any()
    }
}
