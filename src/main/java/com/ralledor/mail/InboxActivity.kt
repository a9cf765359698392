/*
 * Runs the mailbox screen: a paged message list for the chosen folder, a drawer of folders fetched
 * from the server, debounced search, multi-select bulk actions and swipe to archive or delete.
 * loadMail fetches the first page off the main thread, replaces `messages` and hands it to the
 * adapter; loadMore appends older pages using the cursorBefore/cursorBeforeId pair; loadFolders
 * fills `folders` and rebuilds the drawer. `currentKey` decides which folder every load, action
 * and empty text refers to, and `refreshing` makes full loads single-flight while also holding off
 * paging. Single-message actions take the row out first and put it back if the server call fails.
 * Three main-looper timers (60 s auto refresh, 500 ms drawer refresh, 300 ms search debounce) are
 * started as needed and cancelled in onPause.
 */
package com.ralledor.mail

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InboxActivity : AppCompatActivity() {

    private lateinit var list: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var drawer: DrawerLayout
    private lateinit var nav: NavigationView
    internal lateinit var toolbar: MaterialToolbar
    private lateinit var composeButton: ExtendedFloatingActionButton
    private lateinit var emptyState: View
    private lateinit var emptyTitle: TextView
    private lateinit var emptyHint: TextView
    internal lateinit var topProgress: TopProgressView
    private lateinit var loading: LoadingScreen
    private lateinit var searchBar: View
    private lateinit var searchInput: AppCompatEditText
    private lateinit var searchClear: View
    private lateinit var selectionBar: View
    private lateinit var selectionCount: TextView
    /**
     * Posts one loadMail 300 ms after the last search keystroke; any earlier pending post is
     * dropped on each change.
     */
    private val searchDebounce = Handler(Looper.getMainLooper())
    private var searchRunnable: Runnable? = null
    private var searchActive = false

    /**
     * Main-dispatcher scope, so code after each withContext(Dispatchers.IO) block runs on the UI
     * thread and may touch views and the lists directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Single-flight flag for loadMail: set before its coroutine starts and cleared in its finally,
     * so a second call made meanwhile returns at once.
     */
    private var refreshing = false
    private var loadingMore = false
    /**
     * Cleared when the server reports no older page or a page fetch fails; loadMore does nothing
     * while it is false.
     */
    private var hasMore = true

    /**
     * Zero means no successful load yet, which makes updatedLabel return an empty string.
     */
    private var lastUpdatedMs = 0L
    private val autoRefresh = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 60 s whether or not it did any work; a tick is skipped while a full
     * load is running, and only the inbox gets its messages reloaded, while folder counts refresh
     * for every folder.
     */
    private val autoRefreshTask = object : Runnable {
        override fun run() {
            if (!refreshing) {
                loadFolders()
                if (currentKey == "inbox") loadMail()
            }
            autoRefresh.postDelayed(this, 60_000)
        }
    }

    private val drawerRefresh = Handler(Looper.getMainLooper())
    private var drawerRefreshQueued = false

    /**
     * Coalesces bursts of calls: the first call posts one loadFolders 500 ms later and every call
     * before it fires returns early, so three quick stars cause one folder fetch.
     */
    internal fun scheduleDrawerRefresh() {
        if (drawerRefreshQueued) return
        drawerRefreshQueued = true
        drawerRefresh.postDelayed({
            drawerRefreshQueued = false
            loadFolders()
        }, 500)
    }

    /**
     * Replaces the cached folder list and rebuilds the drawer from it. A 401 clears the session
     * and opens the login screen; any other failure is silently ignored and the drawer stays as it
     * was.
     */
    private fun loadFolders() {
        val token = SessionStore.token(this) ?: return
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) { ApiRepository.folders(token) }
                folders.clear()
                folders.addAll(result)
                buildDrawer()
            } catch (e: Exception) {
                if (e is ApiException && e.status == 401) { SessionStore.clear(this@InboxActivity); goLogin() }
            }
        }
    }

    /**
     * Order here is the fixed order of system entries in the drawer; any server folder whose type
     * is not listed is shown as a custom folder.
     */
    private val systemFolderTypes = listOf("inbox", "starred", "sent", "drafts", "archive", "spam", "trash")
    private val folders = mutableListOf<MailFolder>()

    /**
     * Either a system type from systemFolderTypes or "folder:<id>" for a custom folder; see
     * queryFor.
     */
    internal var currentKey = "inbox"
    private var currentTitle = "Inbox"
    /**
     * Paging cursor for the next older page, taken from the last page response; loadMore refuses
     * to run while cursorBefore is null.
     */
    internal var cursorBefore: Long? = null
    internal var cursorBeforeId: String? = null
    internal val messages = mutableListOf<Message>()
    internal lateinit var adapter: MessageAdapter
    /**
     * Maps each drawer menu item id to its folder key, or to "settings" or "logout"; rebuilt
     * together with the menu.
     */
    private val drawerItemKeys = HashMap<Int, String>()
    // Ids handed to dynamically built drawer menu items.
    private object nextDrawerId { var n = 7000; fun reset() { n = 7000 }; fun next() = n++ }

    /**
     * Wires every view and listener, then starts the first load with the full-screen loading
     * overlay. That load sets `refreshing` before its coroutine runs, so the loadMail in the
     * following onResume returns at once and does not start a second fetch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inbox)

        list = findViewById(R.id.messageList)
        swipe = findViewById(R.id.swipeRefresh)
        drawer = findViewById(R.id.drawerLayout)
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        nav = findViewById(R.id.navView)
        toolbar = findViewById(R.id.toolbar)
        composeButton = findViewById(R.id.composeButton)
        emptyState = findViewById(R.id.emptyState)
        emptyTitle = findViewById(R.id.emptyTitle)
        emptyHint = findViewById(R.id.emptyHint)
        topProgress = findViewById(R.id.topProgress)
        searchBar = findViewById(R.id.searchBar)
        searchInput = findViewById(R.id.searchInput)
        searchClear = findViewById(R.id.searchClear)
        selectionBar = findViewById(R.id.selectionBar)
        selectionCount = findViewById(R.id.selectionCount)
        val selArchive = findViewById<View>(R.id.selArchive)
        val selRead = findViewById<View>(R.id.selRead)
        val selStar = findViewById<View>(R.id.selStar)
        val selSpam = findViewById<View>(R.id.selSpam)
        val selDelete = findViewById<View>(R.id.selDelete)
        loading = LoadingScreen(
            findViewById(R.id.loadingOverlay),
            findViewById(R.id.loadingLogo),
            findViewById(R.id.loadingTitle),
            findViewById(R.id.loadingSpinner),
            findViewById(R.id.loadingMessage),
        )

        list.layoutManager = LinearLayoutManager(this)
        adapter = MessageAdapter(
            onOpen = { open(it) },
            onLongPress = { beginSelection(it) },
            onStarToggle = { toggleStar(it) },
        )
        list.adapter = adapter
        // Starts paging when the user scrolls down to within six rows of the end: with 50 items, a
        // last visible position of 44 or more triggers loadMore. Upward and zero scrolls are
        // ignored.
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (dy <= 0) return
                val lm = rv.layoutManager as LinearLayoutManager
                if (lm.findLastVisibleItemPosition() >= adapter.itemCount - 6) loadMore()
            }
        })
        (list.itemAnimator as? DefaultItemAnimator)?.apply {
            addDuration = 180L
            changeDuration = 200L
            moveDuration = 220L
            removeDuration = 150L
        }
        swipe.setProgressBackgroundColorSchemeResource(R.color.neutral_800)

        swipe.setColorSchemeResources(R.color.nova_400, R.color.cosmic_magenta, R.color.nova_600)
        // Pull to refresh reloads the current folder; if a load is already running the call is
        // turned away, and that load's own completion stops the spinner.
        swipe.setOnRefreshListener { loadMail() }

        toolbar.setNavigationOnClickListener {
            Ui.pulse(it)
            drawer.openDrawer(GravityCompat.START)
        }
        drawer.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) { loadFolders() }
        })
        // Settings and sign-out are told apart by their mapped key; every other item switches to
        // the key it was built with, or to the inbox if the id has no mapping.
        nav.setNavigationItemSelectedListener { item ->
            val role = drawerItemKeys[item.itemId]
            when (role) {
                "settings" -> { drawer.close(); startActivity(Intent(this, SettingsActivity::class.java)); Ui.transition(this, forward = true); return@setNavigationItemSelectedListener true }
                "logout" -> { drawer.close(); SessionStore.clear(this); Toast.makeText(this, "Signed out", Toast.LENGTH_SHORT).show(); goLogin(); return@setNavigationItemSelectedListener true }
            }
            drawer.close(); switchFolder(drawerItemKeys[item.itemId] ?: "inbox"); true
        }

        // Swipe right archives, swipe left deletes.
        val swipeCb = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, t: RecyclerView.ViewHolder) = false
            // A row no longer bound to the adapter (NO_POSITION) or with no message at that
            // position is ignored.
            override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {
                val pos = vh.bindingAdapterPosition
                if (pos == RecyclerView.NO_POSITION) return
                val m = adapter.messageAt(pos) ?: return
                vh.itemView.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK)
                // Rebinds the swiped-away row, so it comes back where the action leaves the message
                // in the list (Trash asks first; no archive folder); a removal still takes it out.
                adapter.notifyItemChanged(pos)
                if (direction == ItemTouchHelper.RIGHT) archive(m) else delete(m)
            }
            // Paints a rounded strip behind the row while it is swiped: on the right edge for a
            // leftward delete, on the left edge for a rightward archive, each with its own fill
            // colour and icon. Both anchors sit 8 dp in from the row edge.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                val item = viewHolder.itemView
                val d = item.resources.displayMetrics.density
                val message = adapter.messageAt(viewHolder.bindingAdapterPosition)
                if (message != null && actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    // Strip width follows the finger but never exceeds the row width. Example: a
                    // 1080 px row at density 3 dragged 300 px left gives min(300, 1080, 2064) =
                    // 300 px.
                    val maxVisual = minOf(abs(dX), item.width.toFloat(), (item.width - 8 * d * 2) * 2f)
                    if (maxVisual > 0f) {
                        // 22 dp corner radius, reused as the icon size; the icon is centred 1.1
                        // radii in from the anchor. At density 3 the radius is 66 px, so the icon
                        // centre sits 72.6 px from the anchor and spans 33 px on each side.
                        val radius = 22 * d
                        val deleting = dX < 0
                        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (deleting) 0xFFF87171.toInt() else 0xFF8B5CF6.toInt() }
                        val iconRes = if (deleting) R.drawable.ic_delete else R.drawable.ic_archive
                        val icon = ContextCompat.getDrawable(item.context, iconRes)
                        val cy = item.top + item.height / 2f

                        if (dX < 0) {
                            val anchor = item.right - 8 * d
                            c.drawRoundRect(anchor - maxVisual, item.top.toFloat(), anchor, item.bottom.toFloat(), radius, radius, paint)
                            icon?.let {
                                val x = anchor - radius * 1.1f
                                it.setBounds((x - radius / 2).toInt(), (cy - radius / 2).toInt(), (x + radius / 2).toInt(), (cy + radius / 2).toInt())
                                it.draw(c)
                            }
                        } else {
                            val anchor = item.left + 8 * d
                            c.drawRoundRect(anchor, item.top.toFloat(), anchor + maxVisual, item.bottom.toFloat(), radius, radius, paint)
                            icon?.let {
                                val x = anchor + radius * 1.1f
                                it.setBounds((x - radius / 2).toInt(), (cy - radius / 2).toInt(), (x + radius / 2).toInt(), (cy + radius / 2).toInt())
                                it.draw(c)
                            }
                        }
                    }
                }
                // The default call still moves the row itself by dX; the strip above is drawn
                // underneath it.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        }
        ItemTouchHelper(swipeCb).attachToRecyclerView(list)

        composeButton.setOnClickListener {
            Ui.pulse(it)
            startActivity(Intent(this, ComposeActivity::class.java))
            Ui.transition(this, forward = true)
        }

        // Toggles between selecting every loaded message and clearing the selection, and the label
        // text from refreshSelectionUi tells the user which one the next tap will do.
        selectionCount.setOnClickListener {
            if (adapter.selectedCount >= messages.size) adapter.clearSelection()
            else adapter.selectAll(messages)
            refreshSelectionUi()
        }
        // Every bulk button goes through runBulk with a server action word and the confirmation
        // text for it.
        selArchive.setOnClickListener { runBulk("archive", "Archived") }
        selRead.setOnClickListener { runBulk("read", "Marked read") }
        selStar.setOnClickListener { runBulk("star", "Starred") }
        selSpam.setOnClickListener { runBulk("spam", "Reported as spam") }
        selDelete.setOnClickListener { runBulk("delete", "Moved to trash") }

        toolbar.inflateMenu(R.menu.inbox_menu)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_search -> { setSearchActive(!searchActive); true }
                R.id.action_empty_trash -> { emptyTrash(); true }
                R.id.action_settings -> { startActivity(Intent(this, SettingsActivity::class.java)); Ui.transition(this, forward = true); true }
                R.id.action_logout -> { SessionStore.clear(this); Toast.makeText(this, "Signed out", Toast.LENGTH_SHORT).show(); goLogin(); true }
                else -> false
            }
        }

        Ui.fadeInUp(findViewById<View>(R.id.toolbar), 100L)
        bindAccountHeader()
        NotifPrefs.schedule(this)

        searchClear.setOnClickListener {
            if (searchInput.text?.isNotEmpty() == true) searchInput.setText("")
            else setSearchActive(false)
        }
        // Only the final text is used: the clear button's background switches between search and
        // close icons, and the reload is debounced.
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                searchClear.setBackgroundResource(if (s.isNullOrEmpty()) R.drawable.ic_search else R.drawable.ic_close)
                searchDebounce.removeCallbacksAndMessages(null)
                searchRunnable = Runnable { loadMail() }
                searchDebounce.postDelayed(searchRunnable!!, 300)
            }
        })

        loadMail(showLoading = true)
    }

    /**
     * Does nothing when the state is unchanged. Opening focuses the field with the caret at the
     * end and raises the keyboard. Closing clears the text, which also fires the text watcher,
     * hides the keyboard and reloads the unfiltered list.
     */
    private fun setSearchActive(active: Boolean) {
        if (active == searchActive) return
        searchActive = active
        searchBar.visibility = if (active) View.VISIBLE else View.GONE
        if (active) {
            searchInput.requestFocus()
            searchInput.setSelection(searchInput.text?.length ?: 0)
            showKeyboard()
        } else {
            searchInput.setText("")
            hideKeyboard()
            loadMail()
        }
    }

    private fun showKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(searchInput, 0)
    }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchInput.windowToken, 0)
    }

    /**
     * Returns early if `loading` was never assigned. Removing the task before posting it again
     * keeps only one auto-refresh chain alive across repeated resumes.
     */
    override fun onResume() {
        super.onResume()
        if (!this::loading.isInitialized) return
        autoRefresh.removeCallbacks(autoRefreshTask)
        autoRefresh.postDelayed(autoRefreshTask, 60_000)
        loadMail()
        loadFolders()
    }

    /**
     * Pending posts are removed, so drawerRefreshQueued is reset here; otherwise the removed post
     * could never clear it and later drawer refreshes would all be refused.
     */
    override fun onPause() {
        super.onPause()
        autoRefresh.removeCallbacks(autoRefreshTask)
        searchDebounce.removeCallbacksAndMessages(null)
        drawerRefresh.removeCallbacksAndMessages(null)
        drawerRefreshQueued = false
    }

    /**
     * Without a session token the header is left untouched; an empty stored email falls back to
     * the app name.
     */
    private fun bindAccountHeader() {
        SessionStore.token(this) ?: return
        val account = SessionStore.email(this).orEmpty()
        val header = nav.getHeaderView(0) ?: return
        header.findViewById<TextView>(R.id.navAccount).text = account.ifEmpty { "NOVA Mail" }
        header.findViewById<TextView>(R.id.navAccountDomain).text = "postbox.example"
    }

    /**
     * Returns the trimmed search text, or null when the search bar is closed or the text is blank:
     * "  hi " gives "hi", "   " gives null.
     */
    internal fun currentSearchQuery(): String? {
        if (!searchActive) return null
        val q = searchInput.text?.toString()?.trim().orEmpty()
        return if (q.isNotEmpty()) q else null
    }

    /**
     * Fetches the first page of the current folder and replaces the list with it. With showLoading
     * the full overlay is shown, otherwise only the thin top bar; any failure ends both the
     * overlay and the pull-to-refresh spinner.
     */
    internal fun loadMail(showLoading: Boolean = false) {
        val token = SessionStore.token(this) ?: return goLogin()
        if (refreshing) return
        refreshing = true
        val layoutMgr = list.layoutManager as? LinearLayoutManager
        val scrollPos = layoutMgr?.findFirstVisibleItemPosition() ?: 0
        // A first visible position of 0 or 1, or -1 for an empty list, counts as being at the top,
        // so the scroll position is only restored when the user had scrolled further down.
        val wasTop = scrollPos <= 1
        if (showLoading) {
            loading.show()
            loading.setMessage("Loading mail…")
        } else {
            topProgress.startBar()
        }
        scope.launch {
            val requestedKey = currentKey
            try {
                // Starts its own coroutine and is not awaited, so folder counts refresh alongside
                // the page fetch.
                loadFolders()
                val (key, folderId) = queryFor(requestedKey)
                val page = withContext(Dispatchers.IO) {
                    fetchPage(token, key, folderId, this@InboxActivity)
                }
                // The folder was switched meanwhile: this page is dropped, and finally loads the
                // new folder.
                if (currentKey != requestedKey) return@launch
                messages.clear()
                messages.addAll(page.messages)
                cursorBefore = page.before
                cursorBeforeId = page.beforeId
                hasMore = page.hasMore
                adapter.submit(messages)
                // Keeps the reader where they were after the list is replaced; the range check
                // skips a position that no longer exists in the new, shorter list.
                if (!wasTop && scrollPos >= 0 && scrollPos <= adapter.itemCount) {
                    list.scrollToPosition(scrollPos)
                }
                // The fade-in runs only for the overlay-backed load and only when there is
                // something to show.
                if (messages.isNotEmpty() && showLoading) {
                    list.alpha = 0f
                    list.animate().alpha(1f).setDuration(320).setInterpolator(DecelerateInterpolator()).start()
                }
                refreshSelectionUi()
                updateEmptyState()
                lastUpdatedMs = System.currentTimeMillis()
                // Flag bit 1 marks a message as read.
                val unread = messages.count { (it.flags and 1) == 0 }
                // Example: an inbox with 3 unread rows, loaded 2 minutes earlier, shows "Inbox · 3
                // unread · updated 2m ago"; the label is computed at load time and not refreshed
                // in between.
                toolbar.subtitle = subtitleFor(currentKey, unread) + updatedLabel()
                loading.dismiss()
                swipe.isRefreshing = false
            } catch (e: Exception) {
                loading.dismiss(); swipe.isRefreshing = false
                if (e is ApiException && e.status == 401) { SessionStore.clear(this@InboxActivity); goLogin() }
                else Toast.makeText(this@InboxActivity, e.message ?: "Could not load mail", Toast.LENGTH_LONG).show()
            } finally {
                refreshing = false
                topProgress.stopBar()
                // The switch's own load was turned away by the single-flight guard above.
                if (currentKey != requestedKey) loadMail(showLoading = true)
            }
        }
    }

    /**
     * Appends the next older page. It is refused while another page or a full load is running,
     * when the server has reported no more pages, or before any cursor is known.
     */
    private fun loadMore() {
        if (loadingMore || refreshing || !hasMore || cursorBefore == null) return
        val token = SessionStore.token(this) ?: return
        loadingMore = true
        scope.launch {
            // Snapshot of the cursor at request time; a full load or folder switch replaces it,
            // which is how a stale page is recognised.
            val from = cursorBefore to cursorBeforeId
            // A full load or folder switch since the request owns the list and its cursor.
            val superseded = { refreshing || (cursorBefore to cursorBeforeId) != from }
            try {
                val (key, folderId) = queryFor(currentKey)
                val page = withContext(Dispatchers.IO) {
                    fetchOlderPage(token, key, folderId, this@InboxActivity)
                }
                if (superseded()) return@launch
                val existingIds = messages.map { it.id }.toHashSet()
                // HashSet.add returns false for an id already present, so this drops rows already
                // in the list as well as repeats within the page itself.
                val newOnes = page.messages.filter { existingIds.add(it.id) }
                if (newOnes.isNotEmpty()) { messages.addAll(newOnes); adapter.submit(messages) }
                // The cursor advances even when every row was a duplicate, so paging still moves
                // past an overlapping page.
                cursorBefore = page.before
                cursorBeforeId = page.beforeId
                hasMore = page.hasMore
            } catch (_: Exception) {
                // Any failure stops paging until the next full load sets hasMore again; a superseded
                // page's failure leaves the newer list's paging alone.
                if (!superseded()) hasMore = false
            } finally {
                loadingMore = false
            }
        }
    }

    /**
     * A long press turns on selection mode and selects the pressed row in one step.
     */
    private fun beginSelection(m: Message) { adapter.selectionMode = true; adapter.toggleSelection(m); refreshSelectionUi() }

    /**
     * With nothing selected, selection mode ends, the bar hides and the toolbar items come back,
     * with Empty trash shown only in Trash. Otherwise the label tells the user whether the next
     * tap selects all or clears.
     */
    private fun refreshSelectionUi() {
        val n = adapter.selectedCount
        if (n == 0) {
            adapter.selectionMode = false
            selectionBar.visibility = View.GONE
            toolbar.menu.findItem(R.id.action_search)?.isVisible = true
            toolbar.menu.findItem(R.id.action_empty_trash)?.isVisible = currentKey == "trash"
        } else {
            selectionBar.visibility = View.VISIBLE
            selectionCount.text = if (n >= messages.size && messages.isNotEmpty()) "$n selected · tap to clear" else "$n selected · tap for all"
        }
    }

    /**
     * The chosen ids are copied before the selection is cleared, so the request still gets them
     * after the UI resets. With nothing selected or no session token, nothing happens.
     */
    private fun runBulk(action: String, successMsg: String) {
        val ids = adapter.selected.toList()
        if (ids.isEmpty()) return
        val token = SessionStore.token(this) ?: return
        adapter.clearSelection()
        refreshSelectionUi()
        topProgress.startBar()
        scope.launch {
            runBulkRequest(action, ids, this@InboxActivity, successMsg, token)
        }
    }

    /**
     * Whole seconds since the last successful load, bucketed: 3 s gives "just now", 42 s "42s
     * ago", 125 s "2m ago", 3700 s "1h ago".
     */
    internal fun updatedLabel(): String {
        if (lastUpdatedMs <= 0) return ""
        val s = ((System.currentTimeMillis() - lastUpdatedMs) / 1000).toInt()
        return when {
            s < 5 -> " · updated just now"
            s < 60 -> " · updated ${s}s ago"
            s < 3600 -> " · updated ${s / 60}m ago"
            else -> " · updated ${s / 3600}h ago"
        }
    }

    // System folders are keyed by type; custom folders by "folder:<id>".
    private fun queryFor(key: String): Pair<String?, String?> =
        if (key.startsWith("folder:")) null to key.removePrefix("folder:") else key to null

    /**
     * Rebuilds the whole drawer from `folders`. Ids restart at 7000 on each rebuild, so the seven
     * system types always get 7000 to 7006, followed by custom folders, then Settings and Sign
     * out.
     */
    private fun buildDrawer() {
        val menu = nav.menu
        menu.clear()
        drawerItemKeys.clear()
        nextDrawerId.reset()
        val folderByType = HashMap<String?, String?>()
        val customFolders = mutableListOf<MailFolder>()
        for (f in folders) {
            if (f.type in systemFolderTypes) folderByType[f.type] = f.name
            else customFolders += f
        }
        var checkedId = -1
        for (type in systemFolderTypes) {
            val id = nextDrawerId.next()
            if (checkedId < 0) checkedId = id
            drawerItemKeys[id] = type
            val f = folders.firstOrNull { it.type == type }
            // Uses the server's name for that type when a folder of the type exists, else
            // capitalises the type: "sent" gives "Sent". System entries are listed even when the
            // server has no such folder.
            val title = f?.name ?: if (type.isNotEmpty()) type[0].uppercase() + type.substring(1) else type
            val item = menu.add(Menu.NONE, id, menu.size(), title)
                .setIcon(drawerIconFor(type))
                .setCheckable(true)
            bindBadge(item, f?.unreadCount ?: 0) { switchFolder(type) }
        }
        if (customFolders.isNotEmpty()) {
            val groupId = customFolders.size
            for (f in customFolders) {
                val id = nextDrawerId.next()
                // Custom folders are keyed by server id so queryFor can split them back out.
                val key = "folder:${f.id}"
                drawerItemKeys[id] = key
                val item = menu.add(groupId, id, menu.size(), f.name)
                    .setIcon(R.drawable.ic_folder)
                    .setCheckable(true)
                bindBadge(item, f.unreadCount) { switchFolder(key) }
            }
        }
        val settingsId = nextDrawerId.next()
        drawerItemKeys[settingsId] = "settings"
        menu.add(Menu.NONE, settingsId, menu.size(), "Settings").setIcon(R.drawable.ic_settings)
        val logoutId = nextDrawerId.next()
        drawerItemKeys[logoutId] = "logout"
        menu.add(Menu.NONE, logoutId, menu.size(), "Sign out").setIcon(R.drawable.ic_logout)
        // Re-applies the checked state, which menu.clear() dropped, to the entry matching
        // currentKey.
        markChecked()
    }

    /**
     * Badge text caps at "99+" (150 shows "99+") and is hidden at 0. A tap on the badge view calls
     * switchFolder directly rather than going through the navigation item listener.
     */
    private fun bindBadge(item: MenuItem, count: Int, onClick: () -> Unit) {
        item.setActionView(R.layout.view_drawer_badge)
        val badge = item.actionView?.findViewById<TextView>(R.id.badgeCount)
        badge?.text = if (count > 99) "99+" else count.toString()
        badge?.visibility = if (count > 0) View.VISIBLE else View.GONE
        item.actionView?.setOnClickListener { onClick() }
    }

    private fun drawerIconFor(type: String) = when (type) {
        "inbox" -> R.drawable.ic_inbox
        "starred" -> R.drawable.ic_star
        "sent" -> R.drawable.ic_send
        "drafts" -> R.drawable.ic_drafts
        "archive" -> R.drawable.ic_archive
        "spam" -> R.drawable.ic_warning
        "trash" -> R.drawable.ic_delete
        else -> R.drawable.ic_folder
    }

    /**
     * Checks the first item whose mapped key equals currentKey; when none matches, the previous
     * check is left as it was.
     */
    private fun markChecked() {
        val menu = nav.menu
        var checked = -1
        for (i in 0 until menu.size()) { val item = menu.getItem(i); if (drawerItemKeys[item.itemId] == currentKey) { checked = item.itemId; break } }
        if (checked >= 0) nav.setCheckedItem(checked)
    }

    /**
     * Choosing the open folder only reloads it. Otherwise the list is emptied and the empty state
     * shown at once, so the old folder's rows never appear under the new title, before a full
     * overlay load starts.
     */
    private fun switchFolder(key: String) {
        if (key == currentKey) { loadMail(); return }
        currentKey = key
        toolbar.menu.findItem(R.id.action_empty_trash)?.isVisible = key == "trash"
        val (type, folderId) = queryFor(key)
        // A system folder's title is its type key itself, such as "sent"; a custom folder uses its
        // cached name, or "Folder" if it is not in the cache.
        currentTitle = type ?: folders.firstOrNull { it.id == folderId }?.name ?: "Folder"
        messages.clear()
        adapter.submit(messages)
        updateEmptyState()
        loadMail(showLoading = true)
    }

    /**
     * The fade-in plays only when the empty view goes from hidden to shown, not on every call
     * while it stays visible.
     */
    internal fun updateEmptyState() {
        val empty = messages.isEmpty()
        val wasVisible = emptyState.visibility == View.VISIBLE
        emptyState.visibility = if (empty) View.VISIBLE else View.GONE
        if (empty) {
            val (title, hint) = emptyTexts()
            emptyTitle.text = title
            emptyHint.text = hint
            if (!wasVisible) Ui.fadeInUp(emptyState)
        }
    }

    /**
     * Custom folders have no type, so they fall to the generic texts.
     */
    private fun emptyTexts(): Pair<String, String> = when (queryFor(currentKey).first) {
        "starred" -> "No starred messages" to "Tap the star on a message to pin it."
        "sent" -> "Nothing sent yet" to "Messages you send will land here."
        "drafts" -> "No drafts" to "Start composing and it will appear here."
        "archive" -> "Nothing archived" to "Archived conversations are stored here."
        "spam" -> "No spam" to "Nothing caught. Your inbox stays private."
        "trash" -> "Trash is empty" to "Deleted conversations pile up here."
        "inbox" -> "All caught up" to "The cosmos is quiet — nothing here."
        else -> "All caught up" to "No messages in this mailbox."
    }

    /**
     * Only the inbox and trash add an unread count, and only when it is above zero; every other
     * folder shows the bare title.
     */
    internal fun subtitleFor(folderKey: String, unread: Int): String = when {
        folderKey == "inbox" && unread > 0 -> "$currentTitle · $unread unread"
        folderKey == "trash" && unread > 0 -> "$currentTitle · $unread unread"
        else -> currentTitle
    }

    /**
     * The folder a message would go back to on undo: the id for a custom folder, or the server
     * folder of the current system type. Null when no cached folder matches, which hides the Undo
     * action.
     */
    private fun originFolderId(): String? {
        val (type, id) = queryFor(currentKey)
        return id ?: folders.firstOrNull { it.type == type }?.id
    }

    /**
     * Returns false and leaves the list alone when the id is not loaded, such as a row already
     * removed by a refresh.
     */
    private fun removeById(id: String): Boolean {
        val idx = messages.indexOfFirst { it.id == id }
        if (idx < 0) return false
        messages.removeAt(idx)
        adapter.submit(messages)
        updateEmptyState()
        return true
    }

    /**
     * Re-inserts a message while keeping the newest-first order: it goes before the first older
     * row. With timestamps [50, 40, 30], a message at 45 lands at index 1; one older than every
     * row is appended. Does nothing when the id is already in the list.
     */
    internal fun restoreMessage(m: Message) {
        if (messages.any { it.id == m.id }) return
        val idx = messages.indexOfFirst { it.timestamp < m.timestamp }
        if (idx < 0) messages.add(m) else messages.add(idx, m)
        adapter.submit(messages)
        updateEmptyState()
    }

    /**
     * Looks up the server's archive folder first; without one the swipe only shows a toast and the
     * row stays. Otherwise the row is removed before the request and restored if the request
     * fails.
     */
    private fun archive(m: Message) {
        val token = SessionStore.token(this) ?: return
        val archiveId = folders.firstOrNull { it.type == "archive" }?.id
        val originId = originFolderId()
        if (archiveId == null) { Toast.makeText(this, "No archive folder", Toast.LENGTH_SHORT).show(); return }
        removeById(m.id)
        scope.launch {
            try {
                withContext(Dispatchers.IO) { ApiRepository.archiveMessage(token, m, archiveId) }
                scheduleDrawerRefresh()
                val bar = Snackbar.make(list, "Conversation archived", Snackbar.LENGTH_LONG)
                // The Undo tap runs after this coroutine has finished, so it starts a new
                // coroutine on the same scope.
                if (originId != null) bar.setAction("Undo") { scope.launch { undoArchive(this@InboxActivity, token, m, originId) } }
                bar.show()
            } catch (e: Exception) {
                restoreMessage(m)
                Toast.makeText(this@InboxActivity, e.message ?: "Could not archive", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Inside Trash a delete means a permanent delete, which needs confirmation. Elsewhere the row
     * is removed first, moved to trash on the server, and put back if that call fails.
     */
    private fun delete(m: Message) {
        val token = SessionStore.token(this) ?: return
        if (currentKey == "trash") { confirmPermanentDelete(m); return }
        val originId = originFolderId()
        removeById(m.id)
        scope.launch {
            try {
                withContext(Dispatchers.IO) { ApiRepository.deleteMessage(token, m) }
                scheduleDrawerRefresh()
                val bar = Snackbar.make(list, "Conversation moved to trash", Snackbar.LENGTH_LONG)
                if (originId != null) bar.setAction("Undo") { scope.launch { undoDelete(this@InboxActivity, token, m, originId) } }
                bar.show()
            } catch (e: Exception) {
                restoreMessage(m)
                Toast.makeText(this@InboxActivity, e.message ?: "Could not delete", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Cancel leaves the row in the list; only the confirm button removes it and starts the
     * permanent delete.
     */
    private fun confirmPermanentDelete(m: Message) {
        val token = SessionStore.token(this) ?: return
        AlertDialog.Builder(this)
            .setTitle("Delete forever?")
            .setMessage("This message will be permanently deleted and cannot be recovered.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete forever") { _, _ ->
                removeById(m.id)
                scope.launch { permanentlyDelete(token, m, this@InboxActivity) }
            }
            .show()
    }

    /**
     * Nothing changes until the user confirms; the emptying and reload then run in one coroutine.
     */
    private fun emptyTrash() {
        val token = SessionStore.token(this) ?: return
        AlertDialog.Builder(this)
            .setTitle("Empty trash?")
            .setMessage("All messages in Trash will be permanently deleted. This cannot be undone.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Empty trash") { _, _ ->
                scope.launch { emptyTrashAndRefresh(token) }
            }
            .show()
    }

    /**
     * The star is flipped locally only after the server call succeeds, so a failed call leaves the
     * row as it was. XOR with 2 toggles just that bit: flags 3 becomes 1, and 1 becomes 3.
     */
    private fun toggleStar(m: Message) {
        val token = SessionStore.token(this) ?: return
        scope.launch {
            try {
                withContext(Dispatchers.IO) { ApiRepository.setStarOnServer(token, m) }
                // Flag bit 2 marks a message as starred.
                adapter.patchFlags(setOf(m.id)) { it.flags = it.flags xor 2 }
                scheduleDrawerRefresh()
            } catch (e: Exception) {
                Toast.makeText(this@InboxActivity, e.message ?: "Could not update star", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Passes the current folder key with the message so the reader screen knows which mailbox it
     * came from.
     */
    private fun open(m: Message) {
        startActivity(Intent(this, MessageActivity::class.java).apply {
            putExtra("message_id", m.id)
            putExtra("thread_count", m.threadCount)
            putExtra("folder", currentKey)
        })
    }

    /**
     * Finishing this screen keeps Back from returning to the inbox after sign-out or a rejected
     * session.
     */
    private fun goLogin() { startActivity(Intent(this, LoginActivity::class.java)); finish() }
}
