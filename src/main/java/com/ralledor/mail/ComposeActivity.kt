/*
 * Implements a mail compose screen that turns typed or suggested addresses into chips, reads
 * picked files into size-capped attachments, and sends or saves the message through coroutines on
 * the main-thread scope. Each recipient field keeps its accepted bare addresses in a list, and
 * send, draft saving and close confirmation merge that list with any text still in the input. Two
 * main-looper handlers debounce work: one delays recipient lookups while typing in To, the other
 * delays draft saves after subject or body edits. The sending flag blocks a second send, a draft
 * save, and closing until the send fails.
 */
package com.ralledor.mail

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.ListPopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Compose sheet. Tokenized recipient fields: typed entries
 * become chips when committed (comma, enter, picking a suggestion).
 * Hosts the cc/bcc toggle, a minimal attachment area, inline top-progress
 * + disabled send button while sending, dirty-aware close confirmation, draft
 * autosave/delete, and pre-fill for reply/forward.
 */
class ComposeActivity : AppCompatActivity() {

    /**
     * Main-dispatcher scope, so code launched here can touch views directly; send() moves the
     * network call itself to Dispatchers.IO.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Debounces recipient lookups: each keystroke in To clears pending callbacks before posting a
     * new one.
     */
    private val suggestDebounce = Handler(Looper.getMainLooper())
    private var suggestRunnable: Runnable? = null
    private var suggestionsPopup: ListPopupWindow? = null

    private lateinit var toInput: AppCompatEditText
    private lateinit var toChips: ChipGroup
    private lateinit var ccRow: View
    private lateinit var ccInput: AppCompatEditText
    private lateinit var ccChips: ChipGroup
    private lateinit var ccDivider: View
    private lateinit var bccRow: View
    private lateinit var bccInput: AppCompatEditText
    private lateinit var bccChips: ChipGroup
    private lateinit var ccBccToggle: TextView
    private lateinit var subjectInput: AppCompatEditText
    private lateinit var bodyInput: AppCompatEditText
    private lateinit var errorText: TextView
    internal lateinit var topProgress: TopProgressView
    private lateinit var loading: LoadingScreen
    private lateinit var attachButton: View
    private lateinit var attachRow: View
    private lateinit var attachSummary: TextView
    private lateinit var attachChips: ChipGroup
    private lateinit var sendButton: MaterialButton

    /**
     * Picked files that pass readAttachment's checks; renderAttachments rebuilds the chip row from
     * this list, and totals and count limits are measured against it.
     */
    internal val attachments = ArrayList<OutgoingAttachment>()
    /**
     * Registered as a field initializer because Activity Result launchers must be registered
     * before the activity reaches STARTED; a null result (picker cancelled) adds nothing.
     */
    private val pickFiles = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> if (uris != null) addAttachments(uris) }

    /**
     * True from the moment send() passes validation until it fails; while true, send, close, back
     * and draft saves are ignored.
     */
    private var sending = false
    /**
     * Set only around setTextQuietly so the comma and suggestion watchers ignore programmatic text
     * changes.
     */
    private var suppressWatcher = false
    /**
     * Id of the saved draft; the send path deletes it after a successful send, and
     * discardDraftAndClose deletes it on discard.
     */
    internal var draftId: String? = null
    /**
     * Set by subject or body edits and by "Save draft"; persistDraft clears it before launching a
     * save, so a later edit marks it again.
     */
    private var draftDirty = false
    internal var inReplyTo: String = ""
    internal var savedDraftRecipients: String = ""

    private val draftDebounce = Handler(Looper.getMainLooper())
    private var draftRunnable: Runnable? = null

    /** A field is the chip group + its input + its accepted-emails list. */
    private class RecipientField(
        private val groupRef: () -> ChipGroup,
        private val inputRef: () -> AppCompatEditText,
    ) {
        val emails = ArrayList<String>()
        fun chips(): ChipGroup = groupRef()
        fun input(): AppCompatEditText = inputRef()
        /**
         * The chip is inserted just before the input view inside the group, so the typing box
         * stays after the chips; if the input is not a child, the chip is appended at the end.
         */
        fun insertIndex(): Int {
            val group = groupRef()
            val index = group.indexOfChild(inputRef())
            return if (index < 0) group.childCount else index
        }
    }

    /**
     * The view references are lambdas because these fields are built during construction, before
     * onCreate assigns the lateinit views; reading toChips directly here would throw.
     */
    private val to = RecipientField({ toChips }, { toInput })
    private val cc = RecipientField({ ccChips }, { ccInput })
    private val bcc = RecipientField({ bccChips }, { bccInput })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compose)

        toInput = findViewById(R.id.toInput)
        toChips = findViewById(R.id.toChips)
        ccRow = findViewById(R.id.ccRow)
        ccInput = findViewById(R.id.ccInput)
        ccChips = findViewById(R.id.ccChips)
        ccDivider = findViewById(R.id.ccDivider)
        bccRow = findViewById(R.id.bccRow)
        bccInput = findViewById(R.id.bccInput)
        bccChips = findViewById(R.id.bccChips)
        ccBccToggle = findViewById(R.id.ccBccToggle)
        subjectInput = findViewById(R.id.subjectInput)
        bodyInput = findViewById(R.id.bodyInput)
        errorText = findViewById(R.id.errorText)
        topProgress = findViewById(R.id.topProgress)
        sendButton = findViewById(R.id.sendButton)
        attachButton = findViewById(R.id.attachButton)
        attachButton.setOnClickListener {
            Ui.pulse(it)
            pickFiles.launch(arrayOf("*/*"))
        }
        attachRow = findViewById(R.id.attachRow)
        attachRow.visibility = View.VISIBLE
        attachSummary = findViewById(R.id.attachSummary)
        attachChips = findViewById(R.id.attachChips)
        loading = LoadingScreen(
            findViewById(R.id.loadingOverlay),
            findViewById(R.id.loadingLogo),
            findViewById(R.id.loadingTitle),
            findViewById(R.id.loadingSpinner),
            findViewById(R.id.loadingMessage),
        )

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            Ui.pulse(it)
            attemptClose()
        }

        // Every preset extra defaults to an empty string, so a plain "new message" launch skips
        // all the prefill branches below.
        val isReply = intent.getBooleanExtra("is_reply", false)
        val presetTo = intent.getStringExtra("to").orEmpty()
        val presetCc = intent.getStringExtra("cc").orEmpty()
        val presetSubject = intent.getStringExtra("subject").orEmpty()
        val presetBody = intent.getStringExtra("body").orEmpty()
        inReplyTo = intent.getStringExtra("in_reply_to").orEmpty()

        // Pre-fill recipients (Reply/Forward path). Split on commas
        // and tokenize each piece into a chip.
        if (presetTo.isNotEmpty()) {
            presetTo.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { addChip(to, it) }
        }
        // A preset cc opens the cc and bcc rows and hides the toggle, so the prefilled chips are
        // visible.
        if (presetCc.isNotEmpty()) {
            presetCc.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { addChip(cc, it) }
            ccRow.visibility = View.VISIBLE
            ccDivider.visibility = View.VISIBLE
            bccRow.visibility = View.VISIBLE
            ccBccToggle.visibility = View.GONE
        }
        if (presetSubject.isNotEmpty()) subjectInput.setText(presetSubject)
        if (presetBody.isNotEmpty()) bodyInput.setText(presetBody)

        // Forward is detected only from the subject prefix, case-insensitive: "FWD: Report" gives
        // the Forward title, while a reply flag takes precedence.
        if (isReply) {
            toolbar.title = "Reply"
            bodyInput.requestFocus()
        } else if (presetSubject.startsWith("Fwd:", ignoreCase = true)) {
            toolbar.title = "Forward"
            bodyInput.requestFocus()
        }

        sendButton.setOnClickListener { Ui.pulse(it); send() }

        ccBccToggle.setOnClickListener {
            Ui.pulse(it)
            ccRow.visibility = View.VISIBLE
            ccDivider.visibility = View.VISIBLE
            bccRow.visibility = View.VISIBLE
            ccBccToggle.visibility = View.GONE
            ccInput.requestFocus()
        }

        // Commit chip on Enter / Done on each input.
        toInput.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || (event?.keyCode == KeyEvent.KEYCODE_ENTER && event?.action == KeyEvent.ACTION_DOWN)) {
                // Returning true consumes the action so the keyboard does not move focus; the
                // event is null for most soft-keyboard actions, so the safe calls fall back to
                // actionId.
                commitTyped(to, toInput); true
            } else false
        }
        ccInput.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || (event?.keyCode == KeyEvent.KEYCODE_ENTER && event?.action == KeyEvent.ACTION_DOWN)) {
                commitTyped(cc, ccInput); true
            } else false
        }
        bccInput.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || (event?.keyCode == KeyEvent.KEYCODE_ENTER && event?.action == KeyEvent.ACTION_DOWN)) {
                commitTyped(bcc, bccInput); true
            } else false
        }

        toInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Handles To typing: a trailing comma commits a chip; otherwise any pending lookup is
            // cancelled and a new one is scheduled.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (suppressWatcher) return
                val text = s?.toString().orEmpty()
                // Auto-commit on comma
                if (text.endsWith(",")) {
                    commitTyped(to, toInput)
                    return
                }
                suggestDebounce.removeCallbacksAndMessages(null)
                // Short or blank text closes the popup without querying; "a" is dropped, while
                // "al" schedules a lookup for "al".
                if (text.trim().isEmpty() || text.length < 2) {
                    dismissSuggestions()
                    return
                }
                val q = text.trim()
                // The token is read when the delay fires, not when typing; with no token nothing
                // is fetched.
                suggestRunnable = Runnable {
                    val token = SessionStore.token(this@ComposeActivity) ?: return@Runnable
                    scope.launch { loadSuggestions(token, q) }
                }
                // 220 ms debounce: typing "ali" quickly cancels the lookups for "al" and posts
                // only one for "ali".
                suggestDebounce.postDelayed(suggestRunnable!!, 220L)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        // Same auto-commit on comma for cc / bcc.
        ccInput.addTextChangedListener(makeCommitWatcher(cc, ccInput))
        bccInput.addTextChangedListener(makeCommitWatcher(bcc, bccInput))

        // Losing focus closes the popup, so suggestions never float over another field.
        toInput.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) dismissSuggestions()
        }

        Ui.fadeInUp(toolbar, 100L)
        renderAttachments()
        // Installed after the prefill above, so preset subject or body text does not mark the
        // draft dirty.
        installDraftAutosave()
    }

    /**
     * Drops pending lookup and draft-save callbacks so neither runs after the activity is
     * destroyed.
     */
    override fun onDestroy() {
        suggestDebounce.removeCallbacksAndMessages(null)
        draftDebounce.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** Watcher that commits a chip on comma. */
    private fun makeCommitWatcher(field: RecipientField, input: AppCompatEditText) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Same comma rule as To, but cc and bcc get no suggestions.
            if (suppressWatcher) return
            if ((s?.toString().orEmpty()).endsWith(",")) commitTyped(field, input)
        }
        override fun afterTextChanged(s: Editable?) {}
    }

    /**
     * Take the current text in [input] and turn it into a chip (if valid).
     * No-op on empty input.
     */
    private fun commitTyped(field: RecipientField, input: AppCompatEditText) {
        val raw = input.text?.toString()?.trim().orEmpty().removeSuffix(",").trim()
        if (raw.isEmpty()) return
        // Invalid text stays in the input, where fieldEmails still picks it up, so send() reports
        // it as an invalid address.
        if (!isValidEmail(raw)) {
            // Don't chip-ify junk; send() validates the addresses
            // again before sending.
            dismissSuggestions()
            return
        }
        addChip(field, raw)
        setTextQuietly(input, "")
        dismissSuggestions()
        input.requestFocus()
    }

    private fun isValidEmail(s: String): Boolean {
        val addr = extractEmail(s)
        return addr.matches(Regex("^[^@\\s]+@[^@\\s]+$"))
    }

    /** Add a chip with avatar (loaded async when possible) to the given field. */
    private fun addChip(field: RecipientField, display: String, avatarUrl: String = "", name: String = "") {
        val d = display.trim()
        if (d.isEmpty()) return
        val addr = extractEmail(d)
        // Skip duplicates
        if (field.emails.contains(addr)) return
        field.emails.add(addr)
        // The chip shows the given name when there is one, otherwise the text as entered; emails
        // stores only the bare address.
        val label = if (name.isNotEmpty()) name else d
        val chip = Chip(this).apply {
            text = label
            isCloseIconVisible = true
            isCheckable = false
            // Compact avatar icon
            chipIconSize = 26f * resources.displayMetrics.density
            setEnsureMinTouchTargetSize(false)
            setOnCloseIconClickListener {
                field.chips().removeView(this)
                field.emails.remove(addr)
                field.input().requestFocus()
            }
        }
        // Removing the chip later also removes its address from field.emails, keeping the list and
        // the visible chips in step.
        field.chips().addView(chip, field.insertIndex())
        field.input().requestFocus()

        if (avatarUrl.isNotBlank()) {
            loadChipAvatar(chip, avatarUrl)
        }
    }

    /** Async avatar fetch for a compose chip. Best-effort; falls back to
     *  initials when the fetch fails or no token is available. */
    private fun loadChipAvatar(chip: Chip, avatarUrl: String) {
        // Without a session token the chip gets an initials icon at once; otherwise the
        // token-taking overload is launched on the main scope.
        val token = SessionStore.token(this)
        if (token == null) {
            applyInitialsAvatar(chip, chip.text?.toString().orEmpty())
            return
        }
        scope.launch { loadChipAvatar(chip, token, avatarUrl) }
    }

    /**
     * Scales the bitmap to a 26 dp square (52 px at density 2.0) and shows it as a circle; any
     * failure falls back to the initials icon.
     */
    internal fun setChipPhoto(chip: Chip, bmp: Bitmap) {
        runCatching {
            val size = (26f * resources.displayMetrics.density).toInt().coerceAtLeast(1)
            val scaled = Bitmap.createScaledBitmap(bmp, size, size, true)
            val round = RoundedBitmapDrawableFactory.create(resources, scaled)
            round.isCircular = true
            chip.chipIcon = round
            chip.isChipIconVisible = true
        }.onFailure {
            applyInitialsAvatar(chip, chip.text?.toString().orEmpty())
        }
    }

    internal fun applyInitialsAvatar(chip: Chip, seed: String) {
        val email = extractEmail(seed)
        val local = email.substringBefore("@").ifEmpty { email }.let { n ->
            if (n.isEmpty()) n else n[0].toString().uppercase() + n.substring(1)
        }
        // Failures here are swallowed, leaving the chip without an icon.
        runCatching {
            val size = (26f * resources.displayMetrics.density).toInt().coerceAtLeast(1)
            val bmp = Avatar.renderBitmap(local, email, size)
            val round = RoundedBitmapDrawableFactory.create(resources, bmp)
            round.isCircular = true
            chip.chipIcon = round
            chip.isChipIconVisible = true
        }
    }

    /** Pull the bare email out of "Alice <alice@x>" forms. */
    private fun extractEmail(s: String): String {
        val lt = s.lastIndexOf('<')
        val gt = s.lastIndexOf('>')
        if (lt in 0 until gt) {
            val inner = s.substring(lt + 1, gt).trim()
            if (inner.contains("@")) return inner
        }
        return s.trim()
    }

    /**
     * The flag is raised only for the duration of setText, so watchers see the change but return
     * early; the cursor is then moved to the end.
     */
    private fun setTextQuietly(input: AppCompatEditText, value: String) {
        suppressWatcher = true
        input.setText(value)
        input.setSelection(value.length)
        suppressWatcher = false
    }

    internal fun showSuggestions(suggestions: List<RecipientSuggestion>) {
        // Results arrive after the debounce and fetch, so focus and text length are checked again;
        // a stale result after the user cleared To is discarded.
        if (suggestions.isEmpty() || !toInput.hasFocus() || toInput.text?.toString()?.trim()?.length ?: 0 < 2) {
            dismissSuggestions()
            return
        }
        val display = suggestions.map { s ->
            if (s.name.isNotEmpty()) "${s.name} <${s.email}>" else s.email
        }
        val adapter = arrayAdapterFor(display, suggestions)
        // The popup is anchored to the To input, matches its width, and is offset by its height so
        // it opens below the field.
        val popup = ListPopupWindow(this).apply {
            anchorView = toInput
            width = toInput.width
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            setVerticalOffset(toInput.height)
            setAdapter(adapter)
            setOnItemClickListener { _, _, pos, _ ->
                val s = suggestions[pos]
                // The chip text keeps the "Name <email>" form so extractEmail recovers the
                // address, while the name argument makes the chip label just the name.
                val chipText = if (s.name.isNotEmpty()) "${s.name} <${s.email}>" else s.email
                addChip(to, chipText, avatarUrl = s.avatarUrl, name = s.name.ifEmpty { s.email })
                setTextQuietly(toInput, "")
                dismiss()
                toInput.requestFocus()
            }
            setOnDismissListener { suggestionsPopup = null }
        }
        // The old popup is dismissed before the new one is stored; its dismiss listener nulls
        // suggestionsPopup, which the next line then overwrites.
        suggestionsPopup?.dismiss()
        suggestionsPopup = popup
        popup.show()
    }

    /**
     * The adapter binds the display strings to item_suggestion rows, passing the suggestions
     * alongside.
     */
    private fun arrayAdapterFor(items: List<String>, suggestions: List<RecipientSuggestion>): ArrayAdapter<String> {
        return SuggestionAdapter(this, R.layout.item_suggestion, R.id.suggestName, items, suggestions)
    }

    private fun dismissSuggestions() {
        suggestionsPopup?.dismiss()
        suggestionsPopup = null
    }

    /**
     * Any view's window token identifies the window, so the To input is used regardless of which
     * field has focus.
     */
    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(toInput.windowToken, 0)
    }

    /** All addresses on a field: chips + any freshly-typed text fragment. */
    private fun fieldEmails(field: RecipientField, input: AppCompatEditText): List<String> {
        val fromText = (input.text?.toString() ?: "")
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // Chip addresses come first, and distinct() drops exact repeats between chips and typed
        // text.
        return (field.emails + fromText.map { extractEmail(it) }).distinct()
    }

    /**
     * Collects each field through fieldEmails, so uncommitted text is validated and sent along
     * with the chips.
     */
    private fun send() {
        if (sending) return

        val toList = fieldEmails(to, toInput)
        val ccList = fieldEmails(cc, ccInput)
        val bccList = fieldEmails(bcc, bccInput)
        val subject = subjectInput.text?.toString()?.trim().orEmpty()
        val body = bodyInput.text?.toString().orEmpty()

        if (toList.isEmpty()) {
            showError("Add at least one recipient")
            return
        }
        val all = toList + ccList + bccList
        // Applies the same one-"@" rule as chip creation to every recipient; the first failure
        // stops the send with a single message.
        val invalid = all.firstOrNull { !it.matches(Regex("^[^@\\s]+@[^@\\s]+$")) }
        if (invalid != null) {
            showError("Enter a valid email address")
            return
        }

        val token = SessionStore.token(this)
        // Without a session token the screen closes instead of sending.
        if (token == null) { finish(); return }

        // The button is disabled and the keyboard hidden before the coroutine starts, so a second
        // tap cannot start a parallel send.
        setSending(true)
        hideKeyboard()
        topProgress.startBar()

        // On success the draft is deleted and state cleared before finish(); on failure only the
        // sending state is reset so the user can edit and retry.
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // Sends the current attachments and inReplyTo with these fields.
                    sendMail(token, toList, ccList, bccList, subject, body)
                }
                topProgress.stopBar()
                // Delete the originating draft, if any.
                draftId?.let { id -> withContext(Dispatchers.IO) { deleteStaleDraft(token, id) } }
                draftId = null
                draftDirty = false
                Sfx.play(this@ComposeActivity, Sfx.Sound.SEND)
                Toast.makeText(this@ComposeActivity, "Sent", Toast.LENGTH_SHORT).show()
                finish()
            } catch (e: PartialDeliveryException) {
                // Partial delivery is caught before the general handler, so its own message is
                // shown instead of the mapped text.
                topProgress.stopBar()
                setSending(false)
                showError(e.message ?: "Some recipients were not delivered")
            } catch (e: Exception) {
                topProgress.stopBar()
                setSending(false)
                showError(friendlySendError(e))
            }
        }
    }

    /** Map a thrown exception to a friendly, actionable send-failure message. */
    private fun friendlySendError(e: Exception): String = when {
        // A 401 status becomes a sign-in prompt; other API statuses show the server's message or a
        // generic fallback.
        e is ApiException -> when (e.status) {
            401 -> "Your session expired. Sign in again."
            else -> e.message ?: "Could not send"
        }
        // Matches on class-name substrings, checked in order: SocketTimeoutException contains both
        // "Timeout" and "Socket" but gets the timeout message because that branch comes first.
        e.javaClass.simpleName.contains("Timeout") ->
            "The server took too long to respond. Check your connection and try again."
        // UnknownHostException and ConnectException both land here as "No connection".
        e.javaClass.simpleName.contains("UnknownHost") ||
        e.javaClass.simpleName.contains("Connect") ||
        e.javaClass.simpleName.contains("Socket") ->
            "No connection. Check your internet and try again."
        else -> e.message ?: "Could not send"
    }

    /**
     * The progress bar starts here; the loop that reads each file runs in a coroutine on the main
     * scope.
     */
    private fun addAttachments(uris: List<Uri>) {
        if (uris.isEmpty()) return
        topProgress.startBar()
        scope.launch {
            addAttachmentsLoop(uris)
        }
    }

    /**
     * Read a picked file into an [OutgoingAttachment] with bytes + base64.
     * Returns null (silently) if it can't be read, is a blocked type, or
     * would exceed the size caps.
     */
    internal fun readAttachment(uri: Uri): OutgoingAttachment? = try {
        // Any exception while querying, reading or encoding makes the whole call return null.
        val name = displayNameOf(uri)
        val mime = contentResolver.getType(uri) ?: "application/octet-stream"
        // Blocked names or types are rejected before the stream is opened.
        if (isBlockedAttachment(name, mime)) {
            null
        } else {
            contentResolver.openInputStream(uri)?.use { stream ->
                // Reads at most one buffer past 10 MiB, so a larger file is never loaded whole.
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
                // The loop stops once the buffer exceeds the cap or the stream ends, so a 50 MiB
                // file stops just past 10 MiB and is rejected below.
                while (buffer.size() <= MAX_ATTACHMENT_BYTES) {
                    val n = stream.read(chunk)
                    if (n < 0) break
                    buffer.write(chunk, 0, n)
                }
                val bytes = buffer.toByteArray()
                // Empty files are rejected, and so are files over 10 MiB.
                if (bytes.isEmpty() || bytes.size > MAX_ATTACHMENT_BYTES) {
                    null
                } else {
                    // Checks against the attachments already in the list: with 24 MiB attached, a
                    // 2 MiB file makes 26 MiB, above the 25 MiB total, and is refused; a 21st file
                    // is refused by count.
                    val total = totalAttachmentBytes() + bytes.size
                    if (total > MAX_TOTAL_ATTACHMENT_BYTES || attachments.size >= MAX_ATTACHMENTS) {
                        null
                    } else {
                        // Base64 with NO_WRAP produces one unbroken line, keeping both raw bytes
                        // and encoded text.
                        OutgoingAttachment(
                            name,
                            mime,
                            bytes,
                            Base64.encodeToString(bytes, Base64.NO_WRAP),
                        )
                    }
                }
            }
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Sum of the sizes of the current attachments, used by the cap check and the summary.
     */
    private fun totalAttachmentBytes(): Long = attachments.sumOf { it.size }

    /**
     * Prefers the provider's display name, then the last path segment, then "attachment".
     */
    private fun displayNameOf(uri: Uri): String {
        val queried = runCatching {
            contentResolver.query(uri, null, null, null, null)?.use { c ->
                val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (i >= 0 && c.moveToFirst()) c.getString(i) else null
            }
        }.getOrNull()
        // Tabs and line breaks become underscores and the name is cut to 180 characters, so
        // "re\nport.pdf" becomes "re_port.pdf".
        return (queried ?: uri.lastPathSegment?.substringAfterLast('/') ?: "attachment")
            .replace(Regex("[\\r\\n\\t]"), "_")
            .take(180)
    }

    /**
     * The name is lowercased before the suffix test, so "Setup.EXE" is blocked; the MIME type is
     * compared the same way.
     */
    private fun isBlockedAttachment(name: String, mime: String): Boolean {
        val lower = name.lowercase()
        val blockedExt = listOf(
            ".exe", ".msi", ".bat", ".cmd", ".com", ".scr", ".pif",
            ".vbs", ".vbe", ".js", ".jse", ".wsf", ".wsh", ".ps1",
            ".sh", ".jar", ".msc", ".hta", ".cpl", ".dll",
        )
        // The test is a plain suffix match, so any name ending in ".com" or ".js" is refused.
        if (blockedExt.any { lower.endsWith(it) }) return true

        val blockedMime = listOf(
            "application/x-msdownload",
            "application/x-msdos-program",
            "application/x-dosexec",
            "application/x-sh",
            "application/javascript",
            "text/javascript",
            "application/x-bat",
        )
        return mime.lowercase() in blockedMime
    }

    /**
     * Rebuilds every chip from the list on each call.
     */
    internal fun renderAttachments() {
        attachChips.removeAllViews()
        attachments.forEachIndexed { i, a ->
            val chip = Chip(this).apply {
                text = "${a.filename} · ${formatBytes(a.size)}"
                isCloseIconVisible = true
                setEnsureMinTouchTargetSize(false)
                setOnCloseIconClickListener {
                    // The captured index stays valid because every removal re-renders, giving all
                    // chips fresh indexes.
                    attachments.removeAt(i)
                    renderAttachments()
                }
            }
            attachChips.addView(chip)
        }
        // Zero items show a hint, one shows its size, and more show the total against the 25 MB
        // cap, such as "3 attachments · 4.2 MB of 25 MB".
        attachSummary.text = when {
            attachments.isEmpty() -> "Tap to attach a file"
            attachments.size == 1 -> "1 attachment · ${formatBytes(attachments[0].size)}"
            else -> "${attachments.size} attachments · ${formatBytes(totalAttachmentBytes())} of $MAX_TOTAL_MB MB"
        }
    }

    /**
     * Keeps the flag and the button state together, so the label reads "Sending…" exactly while
     * sends are blocked.
     */
    private fun setSending(active: Boolean) {
        sending = active
        sendButton.isEnabled = !active
        sendButton.text = if (active) "Sending…" else "Send"
    }

    /**
     * The error stays visible until replaced; nothing here hides it again.
     */
    internal fun showError(msg: String) {
        errorText.visibility = View.VISIBLE
        errorText.text = msg
    }

    // ------------------------------------------------------------------
    // Dirty tracking + close confirmation
    // ------------------------------------------------------------------

    private fun hasContent(): Boolean {
        // Recipient text counts as content even when not committed, while subject and body count
        // only if not blank.
        val toText = fieldEmails(to, toInput)
        val ccText = fieldEmails(cc, ccInput)
        val bccText = fieldEmails(bcc, bccInput)
        return toText.isNotEmpty() || ccText.isNotEmpty() || bccText.isNotEmpty() ||
            !subjectInput.text.isNullOrBlank() ||
            !bodyInput.text.isNullOrBlank()
    }

    /**
     * Only subject and body edits mark the draft dirty and schedule a save; adding or removing
     * chips does neither.
     */
    private fun installDraftAutosave() {
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every edit resets the 1.5 s timer, so a save runs only after typing pauses.
                draftDirty = true
                draftDebounce.removeCallbacksAndMessages(null)
                draftRunnable = Runnable { persistDraft() }
                draftDebounce.postDelayed(draftRunnable!!, 1500)
            }
        }
        subjectInput.addTextChangedListener(watcher)
        bodyInput.addTextChangedListener(watcher)
    }

    private fun persistDraft() {
        // Skips during a send, when nothing changed, without a token, or when every field is
        // empty.
        if (sending || !draftDirty) return
        val token = SessionStore.token(this) ?: return
        if (!hasContent()) return
        // Cleared before the save is launched, so an edit made while it runs marks the draft dirty
        // again.
        draftDirty = false
        val toList = fieldEmails(to, toInput)
        val ccList = fieldEmails(cc, ccInput)
        val bccList = fieldEmails(bcc, bccInput)
        val subject = subjectInput.text?.toString().orEmpty()
        val body = bodyInput.text?.toString().orEmpty()
        scope.launch {
            // Keeps the returned id in draftId, so the next save updates the same draft.
            persistDraftCoroutine(token, toList, ccList, bccList, subject, body)
        }
    }

    private fun attemptClose() {
        if (sending) return
        // The three lists are joined without removing repeats across fields, so an address in both
        // To and Cc counts twice.
        val allTo = fieldEmails(to, toInput) + fieldEmails(cc, ccInput) + fieldEmails(bcc, bccInput)
        val subjectText = subjectInput.text?.toString()?.trim().orEmpty()
        val bodyText = bodyInput.text?.toString()?.trim().orEmpty()
        val isEmpty = allTo.isEmpty() && subjectText.isEmpty() && bodyText.isEmpty()
        if (isEmpty) { finish(); return }
        // Three addresses give "to 3 recipients"; with no recipients but a subject, the quoted
        // subject is used instead.
        val summary = when {
            allTo.isNotEmpty() -> "to ${allTo.size} recipient${if (allTo.size == 1) "" else "s"}"
            subjectText.isNotEmpty() -> "\"$subjectText\""
            else -> "this message"
        }
        AlertDialog.Builder(this)
            .setTitle("Discard draft?")
            .setMessage("You have unsent mail $summary.")
            .setNeutralButton("Keep editing", null)
            .setNegativeButton("Discard") { _, _ ->
                discardDraftAndClose()
            }
            .setPositiveButton("Save draft") { _, _ ->
                draftDirty = true
                // Forces dirty so a save runs even if nothing changed since the last one; finish()
                // does not wait for the launched save.
                persistDraft()
                finish()
            }
            .show()
    }

    /**
     * A server delete is attempted only if a draft id exists and a token is available; the screen
     * closes either way.
     */
    private fun discardDraftAndClose() {
        val id = draftId
        val token = SessionStore.token(this)
        if (id != null && token != null) {
            scope.launch { discardDraft(token, id) }
        }
        finish()
    }

    /**
     * Back goes through the same discard check as the toolbar, and does nothing while a send is
     * running.
     */
    override fun onBackPressed() {
        if (sending) return
        attemptClose()
    }

    private companion object {
        const val MAX_ATTACHMENTS = 20
        const val MAX_TOTAL_MB = 25
        /**
         * 10 × 1024 × 1024 = 10,485,760 bytes per file.
         */
        const val MAX_ATTACHMENT_BYTES = 10L * 1024 * 1024
        /**
         * 25 × 1024 × 1024 = 26,214,400 bytes in total; the 1024L makes the product a Long.
         */
        const val MAX_TOTAL_ATTACHMENT_BYTES = MAX_TOTAL_MB * 1024L * 1024
    }
}

/**
 * Integer division for KB (1536 gives "1 KB") and one decimal for MB (1,572,864 gives "1.5 MB");
 * the decimal separator follows the default locale.
 */
internal fun formatBytes(b: Long): String = when {
    b < 1024 -> "$b B"
    b < 1024 * 1024 -> "${b / 1024} KB"
    else -> String.format("%.1f MB", b / (1024.0 * 1024.0))
}
