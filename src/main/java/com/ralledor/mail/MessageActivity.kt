package com.ralledor.mail

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.ralledor.mail.databinding.ActivityMessageBinding
import com.ralledor.mail.databinding.ItemAttachmentBinding
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One message: header, body, details, the rest of its thread and its attachments, with reply,
 * reply all, forward, archive, star, unread, spam, delete and copy link.
 * Extras: message_id (required), thread_count, and the optional folder key of the list it was
 * opened from ("trash" makes Delete permanent; "spam" offers Not spam instead of Report spam).
 */
class MessageActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMessageBinding
    internal lateinit var loading: LoadingScreen
    private val scope = CoroutineScope(Dispatchers.Main)
    private var detail: MessageDetail? = null
    private var folder: String? = null
    private var threadCount = 1

    /** Header and thread row times. Timestamps are in seconds. */
    internal val timeFmt = SimpleDateFormat("MMM d, yyyy HH:mm", Locale.getDefault())
    private val dateFmt = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMessageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val overlay = binding.loadingOverlay
        loading = LoadingScreen(
            overlay.root, overlay.loadingLogo, overlay.loadingTitle,
            overlay.loadingSpinner, overlay.loadingMessage,
        )
        val id = intent.getStringExtra("message_id")
        if (id.isNullOrEmpty()) { finish(); return }
        folder = intent.getStringExtra("folder")
        threadCount = intent.getIntExtra("thread_count", 1)

        val toolbar = binding.toolbar
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.inflateMenu(R.menu.message_menu)
        // Without a folder key both spam actions are offered.
        toolbar.menu.findItem(R.id.action_report_spam)?.isVisible = folder != "spam"
        toolbar.menu.findItem(R.id.action_not_spam)?.isVisible = folder == null || folder == "spam"
        toolbar.setOnMenuItemClickListener { item -> onAction(item.itemId) }

        binding.detailsToggle.setOnClickListener {
            setDetailsShown(binding.detailsSection.visibility != View.VISIBLE)
        }
        setDetailsShown(false)
        binding.replyButton.setOnClickListener { Ui.pulse(it); detail?.let { d -> openCompose(replyIntent(d, all = false)) } }
        binding.forwardButton.setOnClickListener { Ui.pulse(it); detail?.let { d -> openCompose(forwardIntent(d)) } }
        binding.deleteButton.setOnClickListener { Ui.pulse(it); detail?.let { d -> delete(d) } }
        binding.headerAvatarImg.visibility = View.GONE
        binding.threadScroll.visibility = View.GONE
        binding.attachmentList.visibility = View.GONE
        binding.badgeRow.visibility = View.GONE

        open(id)
    }

    /** Marks the message read, shows it, then its sender photo and the rest of its thread. */
    private fun open(id: String) {
        loading.show()
        loading.setMessage("Opening message…")
        scope.launch {
            try {
                val d = withContext(Dispatchers.IO) { fetchMessageDetail(this@MessageActivity, id) }
                bindDetails(d)
                bindBody(d)
                bindAttachments(d)
                loading.dismiss()
                val token = SessionStore.token(this@MessageActivity) ?: return@launch
                loadSenderPhoto(token, d)
                // The thread is optional: a failure leaves its section hidden.
                runCatching { loadThreadMessages(binding.threadScroll, binding.threadList, token, d.id) }
            } catch (e: Exception) {
                loading.dismiss()
                toastError(e)
                finish()
            }
        }
    }

    internal fun toastError(t: Throwable) {
        Toast.makeText(this, t.message ?: "Something went wrong", Toast.LENGTH_LONG).show()
    }

    /** Header (initials until a photo loads), details section and badges. */
    internal fun bindDetails(d: MessageDetail) {
        detail = d
        val name = d.senderName.ifBlank {
            d.sender.substringBefore("@").ifEmpty { d.sender }.replaceFirstChar { it.uppercase() }
        }
        binding.messageSubject.text = d.subject.ifEmpty { "(no subject)" }
        binding.messageSender.text = name
        binding.messageTime.text = if (d.timestamp > 0) timeFmt.format(Date(d.timestamp * 1000)) else ""
        Avatar.render(binding.headerAvatar, name, d.sender)

        binding.detailFrom.text = "From: ${fromLine(d)}"
        binding.detailTo.text = "To: ${d.recipients.joinToString(", ").ifEmpty { "—" }}"
        binding.detailCc.text = "Cc: ${d.ccRecipients.joinToString(", ")}"
        binding.detailCc.visibility = if (d.ccRecipients.isEmpty()) View.GONE else View.VISIBLE
        binding.detailDate.text = "Date: ${dateLine(d)}"
        binding.detailId.text = "ID: ${d.id}" + if (d.messageId.isNotEmpty()) "\nMessage-ID: ${d.messageId}" else ""
        binding.detailMime.text = "Type: " + if (d.isHtml) "text/html" else "text/plain"

        val row = binding.badgeRow
        row.removeAllViews()
        if (d.isEncrypted) addBadge(row, R.drawable.ic_lock, "Encrypted")
        d.spamScore?.takeIf { it > 0 }?.let { addBadge(row, R.drawable.ic_warning, "Spam score $it") }
        if (d.attachments.isNotEmpty()) addBadge(row, R.drawable.ic_attachment,
            if (d.attachments.size == 1) "1 attachment" else "${d.attachments.size} attachments")
        if (threadCount > 1) addBadge(row, 0, "$threadCount in thread")
        row.visibility = if (row.childCount > 0) View.VISIBLE else View.GONE
    }

    private fun addBadge(row: LinearLayout, icon: Int, text: String) {
        val dp = resources.displayMetrics.density
        row.addView(TextView(this).apply {
            this.text = text
            textSize = 12f
            setTextColor(ContextCompat.getColor(this@MessageActivity, R.color.neutral_600))
            setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
            compoundDrawablePadding = (4 * dp).toInt()
            setPaddingRelative(0, 0, (12 * dp).toInt(), 0)
        })
    }

    private fun setDetailsShown(shown: Boolean) {
        binding.detailsSection.visibility = if (shown) View.VISIBLE else View.GONE
        binding.detailsToggle.text = if (shown) "Hide details" else "Show details"
        binding.detailsToggle.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0, 0, if (shown) R.drawable.ic_chevron_up else R.drawable.ic_chevron_down, 0
        )
    }

    /** HTML is shown as HTML; plain text is escaped into a wrapping <pre>. */
    private fun bindBody(d: MessageDetail) {
        val html = if (d.isHtml) d.body
        else "<pre style=\"white-space:pre-wrap;word-wrap:break-word;font-family:sans-serif;margin:0\">" +
            TextUtils.htmlEncode(d.body) + "</pre>"
        binding.webBody.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    private suspend fun loadSenderPhoto(token: String, d: MessageDetail) {
        if (d.senderAvatarUrl.isEmpty()) return
        val bmp = withContext(Dispatchers.IO) {
            runCatching { fetchSenderAvatar(token, d.senderAvatarUrl) }.getOrNull()
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        } ?: return
        Avatar.renderImage(binding.headerAvatarImg, bmp)
        binding.headerAvatarImg.visibility = View.VISIBLE
        binding.headerAvatar.visibility = View.GONE
    }

    private fun bindAttachments(d: MessageDetail) {
        val host = binding.attachmentList
        host.removeAllViews()
        d.attachments.forEach { att ->
            val row = ItemAttachmentBinding.inflate(layoutInflater, host, false)
            row.attName.text = att.name
            row.attSize.text = formatBytes(att.size)
            row.root.setOnClickListener { Ui.pulse(it); saveAttachment(d, att) }
            host.addView(row.root)
        }
        host.visibility = if (d.attachments.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun saveAttachment(d: MessageDetail, att: AttachmentInfo) {
        val token = SessionStore.token(this) ?: return
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    val bytes = downloadAttachmentBytes(token, d.id, att) ?: error("Could not download ${att.name}")
                    saveAttachmentToDownloads(att, bytes) ?: error("Could not save ${att.name}")
                }
            }.onSuccess {
                Toast.makeText(this@MessageActivity, "Saved ${att.name} to Downloads", Toast.LENGTH_SHORT).show()
            }.onFailure { toastError(it) }
        }
    }

    /** Writes [bytes] to Downloads: MediaStore on API 29+, the public Downloads folder before. */
    internal fun saveToDownloads(name: String, mime: String, bytes: ByteArray): Uri? {
        val fileName = name.substringAfterLast('/').ifBlank { "attachment" }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, mime)
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
            val written = runCatching { contentResolver.openOutputStream(uri)?.use { it.write(bytes) } }.getOrNull()
            if (written == null) { contentResolver.delete(uri, null, null); return null }
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            contentResolver.update(uri, values, null, null)
            return uri
        }
        @Suppress("DEPRECATION")
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        dir.mkdirs()
        // An existing file is kept: "a.pdf" becomes "a (1).pdf", "a (2).pdf", …
        val base = fileName.substringBeforeLast('.')
        val ext = if ('.' in fileName) "." + fileName.substringAfterLast('.') else ""
        var file = File(dir, fileName)
        var n = 1
        while (file.exists()) file = File(dir, "$base (${n++})$ext")
        return runCatching { file.writeBytes(bytes); Uri.fromFile(file) }.getOrNull()
    }

    /** Reloads the detail without marking it read again; the shown one stays on failure. */
    internal fun loadFresh() {
        val d = detail ?: return
        val token = SessionStore.token(this) ?: return
        scope.launch { loadFreshDetails(this@MessageActivity, token, d) }
    }

    private fun onAction(itemId: Int): Boolean {
        val d = detail ?: return true
        val token = SessionStore.token(this) ?: return true
        when (itemId) {
            R.id.action_reply_all -> openCompose(replyIntent(d, all = true))
            R.id.action_archive -> scope.launch { archive(token, d) }
            R.id.action_star -> scope.launch { toggleStarAndRefresh(token, d) }
            R.id.action_mark_unread -> scope.launch { markUnread(token, d) }
            R.id.action_report_spam -> scope.launch { reportSpam(this@MessageActivity, token, d) }
            R.id.action_not_spam -> scope.launch { restoreToInbox(this@MessageActivity, token, d) }
            R.id.action_copy_link -> copyLink(d)
            else -> return false
        }
        return true
    }

    private suspend fun archive(token: String, d: MessageDetail) {
        val archiveId = try {
            withContext(Dispatchers.IO) { ApiClient.getFolders(token) }.firstOrNull { it.type == "archive" }?.id
        } catch (e: Exception) { toastError(e); return }
        if (archiveId == null) { Toast.makeText(this, "No archive folder", Toast.LENGTH_SHORT).show(); return }
        moveToArchiveAndFinish(token, d, archiveId)
    }

    private suspend fun markUnread(token: String, d: MessageDetail) {
        runCatching {
            withContext(Dispatchers.IO) { markMessageUnread(token, d) }
        }.onSuccess {
            Toast.makeText(this, "Marked as unread", Toast.LENGTH_SHORT).show()
            finish()
        }.onFailure { toastError(it) }
    }

    /** In Trash, Delete asks and then deletes forever; elsewhere it moves the message to trash. */
    private fun delete(d: MessageDetail) {
        val token = SessionStore.token(this) ?: return
        if (folder != "trash") { scope.launch { deleteMessage(this@MessageActivity, token, d) }; return }
        AlertDialog.Builder(this)
            .setTitle("Delete forever?")
            .setMessage("This message will be permanently deleted and cannot be recovered.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete forever") { _, _ -> scope.launch { deleteMessage(token, d) } }
            .show()
    }

    /** The message's own address on the mail API. */
    private fun copyLink(d: MessageDetail) {
        val link = "${ApiClient.API_BASE}/mailbox/messages/${d.id}"
        getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("Message link", link))
        Toast.makeText(this, "Link copied", Toast.LENGTH_SHORT).show()
    }

    private fun openCompose(intent: Intent) {
        startActivity(intent)
        Ui.transition(this, forward = true)
    }

    private fun replyIntent(d: MessageDetail, all: Boolean): Intent {
        val me = SessionStore.email(this).orEmpty()
        // Reply all copies everyone else: the other recipients, without the sender and me.
        val cc = if (!all) emptyList() else (d.recipients + d.ccRecipients).filter {
            val a = address(it)
            !a.equals(address(d.sender), ignoreCase = true) && !a.equals(me, ignoreCase = true)
        }.distinctBy { address(it).lowercase() }
        val quoted = plainBody(d).lines().joinToString("\n") { "> $it" }
        return Intent(this, ComposeActivity::class.java)
            .putExtra("is_reply", true)
            .putExtra("to", d.sender)
            .putExtra("cc", cc.joinToString(", "))
            .putExtra("subject", prefixed("Re:", d.subject))
            .putExtra("body", "\n\nOn ${dateLine(d)}, ${fromLine(d)} wrote:\n$quoted")
            .putExtra("in_reply_to", d.messageId)
    }

    private fun forwardIntent(d: MessageDetail): Intent {
        val header = buildString {
            append("\n\n---------- Forwarded message ----------\n")
            append("From: ").append(fromLine(d)).append('\n')
            append("Date: ").append(dateLine(d)).append('\n')
            append("Subject: ").append(d.subject).append('\n')
            append("To: ").append(d.recipients.joinToString(", ")).append('\n')
            if (d.ccRecipients.isNotEmpty()) append("Cc: ").append(d.ccRecipients.joinToString(", ")).append('\n')
            append('\n')
        }
        return Intent(this, ComposeActivity::class.java)
            .putExtra("is_reply", false)
            .putExtra("subject", prefixed("Fwd:", d.subject))
            .putExtra("body", header + plainBody(d))
    }

    private fun prefixed(prefix: String, subject: String) =
        if (subject.startsWith(prefix, ignoreCase = true)) subject else "$prefix $subject"

    /** "a@b" from "Name <a@b>" or "a@b". */
    private fun address(s: String) = s.substringAfter('<').substringBefore('>').trim()

    private fun fromLine(d: MessageDetail) =
        if (d.senderName.isNotBlank()) "${d.senderName} <${d.sender}>" else d.sender

    private fun dateLine(d: MessageDetail) =
        if (d.timestamp > 0) dateFmt.format(Date(d.timestamp * 1000)) else "—"

    private fun plainBody(d: MessageDetail) =
        if (d.isHtml) HtmlCompat.fromHtml(d.body, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim() else d.body
}
