/*
 * Robolectric tests that work the inbox screen against the stub server. Each test signs in afresh,
 * opens InboxActivity through InboxDriver, then taps, swipes and types as a user would. It checks
 * what the screen shows and, through ApiClient, what the server now holds. Background requests
 * finish only while the main looper is pumped, so every check that follows a network action goes
 * through Stubs.await. The toolbar subtitle serves as the page-loaded signal: helpers clear it
 * before a load and wait for it to be set again.
 */
package com.ralledor.mail

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Drives InboxActivity the way a user does; shared by InboxTest and InboxRulesTest. */
internal object InboxDriver {
    /**
     * setup() takes the activity through create, start and resume. The wait needs both a subtitle
     * and the seeded user folder Projects in the drawer, so later steps can rely on the first page
     * and the folder list both being present.
     */
    fun open(): InboxActivity {
        val a = Robolectric.buildActivity(InboxActivity::class.java).setup().get()
        Stubs.await("first page and folders") { a.toolbar.subtitle != null && drawerItem(a, "Projects") != null }
        return a
    }

    fun list(a: InboxActivity): RecyclerView = a.findViewById(R.id.messageList)
    fun nav(a: InboxActivity): NavigationView = a.findViewById(R.id.navView)
    /**
     * Matches only top-level menu items, by exact title. It returns null when the item is absent,
     * which is what open's wait polls on.
     */
    fun drawerItem(a: InboxActivity, title: String) =
        nav(a).menu.let { m -> (0 until m.size()).map { m.getItem(it) }.firstOrNull { it.title == title } }

    /** Taps a drawer entry and waits for that folder's first page. */
    fun openFolder(a: InboxActivity, title: String) {
        // Clearing the subtitle first stops the wait below from passing on the previous folder's
        // subtitle before the new page arrives.
        a.toolbar.subtitle = null
        // Runs the same handler a tap would. The !! fails the test at once when no drawer item has
        // that title.
        nav(a).menu.performIdentifierAction(drawerItem(a, title)!!.itemId, 0)
        Stubs.await("folder $title") { a.toolbar.subtitle != null }
    }

    /**
     * Scrolling and then idling lets RecyclerView lay out and bind the row, so a view holder
     * exists for pos. The !! fails if it still does not.
     */
    fun row(a: InboxActivity, pos: Int): View {
        list(a).scrollToPosition(pos)
        ShadowLooper.idleMainLooper()
        return list(a).findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * Adapter positions include header rows, for which messageAt returns null (j4 asserts position
     * 0 is one). A message's row is therefore found by id, not by its index in a.messages. It
     * throws if the id is not shown.
     */
    fun pos(a: InboxActivity, id: String) = (0 until a.adapter.itemCount).first { a.adapter.messageAt(it)?.id == id }

    /** A swipe as the ItemTouchHelper the activity attached to its list reports it, the row left slid out. */
    fun swipe(a: InboxActivity, id: String, direction: Int) {
        val rv = list(a)
        row(a, pos(a, id))
        // ItemTouchHelper attaches itself as an item decoration, so exactly one is expected among
        // them; single() fails on none or several.
        val helper = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // The callback is private in ItemTouchHelper, so it is read by reflection through the
        // field name mCallback.
        val cb = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        val vh = rv.findViewHolderForAdapterPosition(pos(a, id))!!
        // Leaves the row slid a full list width in the swipe direction, as after a real fling.
        // This lets j7 check that a cancelled delete slides it back to 0.
        vh.itemView.translationX = if (direction == ItemTouchHelper.RIGHT) rv.width.toFloat() else -rv.width.toFloat()
        // Calls onSwiped directly instead of simulating touch events.
        cb.onSwiped(vh, direction)
    }

    /**
     * Idling first lets a dialog shown from posted work appear before it is fetched. Idling after
     * runs what the button's handler posts.
     */
    fun confirmDialog(button: Int = DialogInterface.BUTTON_POSITIVE) {
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    fun findText(v: View, text: String): View? = when {
        // isShown skips hidden views, so text left in a GONE or invisible view does not count as
        // found.
        v is TextView && v.text.toString() == text && v.isShown -> v
        // Depth-first over children; the first match wins.
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
        else -> null
    }

    /** Waits for the Snackbar with [message] and taps its Undo. */
    fun undo(a: InboxActivity, message: String) {
        // The search starts at the window's decor view so the Snackbar is found wherever it sits
        // in the window.
        val root = a.window.decorView
        Stubs.await("snackbar $message") { findText(root, message) != null }
        findText(root, "Undo")!!.performClick()
    }

    /**
     * Reads ids straight from the server, by folder name or by folderId, up to 100 messages.
     */
    fun serverIds(token: String, folder: String?, folderId: String? = null) =
        ApiClient.getMessages(token, folder, folderId, limit = 100).messages.map { it.id }.toSet()

    /**
     * Null when no toast has been shown since the last ShadowToast reset.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
}

@RunWith(RobolectricTestRunner::class)
class InboxTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Replaced before every test by signIn.
     */
    private lateinit var token: String
    private val d = InboxDriver

    /**
     * Stubs.signIn restores the server's seed state and stores a session, so each test starts from
     * the same mailbox and the activity finds a token.
     */
    @Before
    fun signIn() { token = Stubs.signIn(ctx) }

    @Test
    fun j4_listShowsNewestFirstWithHeadersMarksSubtitlePagingAndRefresh() {
        val a = d.open()
        // 50 is what the first page holds. Position 0 is a date header, so the newest message sits
        // at row 1.
        assertEquals(50, a.messages.size)
        assertEquals(a.messages.sortedByDescending { it.timestamp }, a.messages)
        val newest = a.messages[0]
        assertNull(a.adapter.messageAt(0))
        val header = d.row(a, 0).findViewById<TextView>(R.id.headerLabel).text.toString()
        // The header is computed in the system zone, and only Today or Yesterday is accepted for
        // the newest message.
        val day = Instant.ofEpochSecond(newest.timestamp).atZone(ZoneId.systemDefault()).toLocalDate()
        assertEquals(if (day == LocalDate.now()) "Today" else "Yesterday", header)
        val top = d.row(a, 1)
        assertEquals("Budget review: pineapple project", top.findViewById<TextView>(R.id.subject).text.toString())
        assertEquals("Ada Lovelace", top.findViewById<TextView>(R.id.senderName).text.toString())
        assertEquals(View.VISIBLE, top.findViewById<View>(R.id.unreadDot).visibility)
        assertEquals("Unstar", top.findViewById<View>(R.id.starButton).contentDescription)
        val packing = d.row(a, d.pos(a, a.messages.first { it.subject.startsWith("Packing") }.id))
        assertEquals(View.VISIBLE, packing.findViewById<View>(R.id.attachIcon).visibility)
        assertEquals("Inbox · 20 unread · updated just now", a.toolbar.subtitle.toString())

        // Scrolling down fetches the rest through the server's cursor (63 in all, oldest last).
        Stubs.await("all pages") { d.list(a).scrollBy(0, 2000); a.messages.size == 63 }
        // 63 distinct ids means the pages did not overlap.
        assertEquals(63, a.messages.map { it.id }.toSet().size)
        assertEquals("Build report #58", a.messages.last().subject)

        // Pull to refresh, then the 60 s timer, each bring in new mail.
        ApiClient.send(token, to = Stubs.DEMO, subject = "Pulled in", body = "1")
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        Stubs.await("pull to refresh") { a.messages.firstOrNull()?.subject == "Pulled in" }
        ApiClient.send(token, to = Stubs.DEMO, subject = "Timer brought", body = "2")
        // Advances the looper clock by 60 s so a delayed refresh comes due.
        shadowOf(a.mainLooper).idleFor(Duration.ofSeconds(60))
        Stubs.await("auto refresh") { a.messages.firstOrNull()?.subject == "Timer brought" }
    }

    @Test
    fun j5_drawerListsFoldersWithBadgesAndSwitches() {
        val a = d.open()
        val m = d.nav(a).menu
        assertEquals(listOf("Inbox", "Starred", "Sent", "Drafts", "Archive", "Spam", "Trash", "Projects", "Receipts", "Settings", "Sign out"),
            (0 until m.size()).map { m.getItem(it).title.toString() })
        // The count is read from the menu item's action view.
        assertEquals("24", d.drawerItem(a, "Inbox")!!.actionView!!.findViewById<TextView>(R.id.badgeCount).text.toString())
        assertEquals(Stubs.DEMO, d.nav(a).getHeaderView(0).findViewById<TextView>(R.id.navAccount).text.toString())

        d.openFolder(a, "Projects")
        assertEquals(listOf("Project Atlas kickoff", "Project Atlas timeline"), a.messages.map { it.subject })
        assertEquals("Projects", a.toolbar.subtitle.toString().substringBefore(" ·"))
        // The drawer's checked item follows the folder just opened.
        assertEquals(d.drawerItem(a, "Projects")!!.itemId, d.nav(a).checkedItem!!.itemId)

        // A tap on Inbox while a refresh's request is on its way shows Inbox, not the refreshed folder.
        a.toolbar.subtitle = null
        a.loadMail() // as pull to refresh does
        // post queues the tap behind the refresh already started, so it lands while that request
        // is in flight. The 50 below shows Inbox's first page won.
        d.list(a).post { m.performIdentifierAction(d.drawerItem(a, "Inbox")!!.itemId, 0) }
        Stubs.await("inbox") { a.toolbar.subtitle != null }
        assertEquals(50, a.messages.size)

        m.performIdentifierAction(d.drawerItem(a, "Settings")!!.itemId, 0)
        // The recorded intent is checked; the started activity is not run.
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun j6_searchQueriesServerThenClearsAndCloses() {
        val a = d.open()
        a.toolbar.menu.performIdentifierAction(R.id.action_search, 0)
        val bar = a.findViewById<View>(R.id.searchBar)
        assertEquals(View.VISIBLE, bar.visibility)
        // Setting the text alone starts the server query; there is no submit step.
        a.findViewById<TextView>(R.id.searchInput).text = "pineapple"
        Stubs.await("search results") { a.messages.size == 2 }
        assertEquals(setOf("Budget review: pineapple project", "Nova Weekly: five things this week"), a.messages.map { it.subject }.toSet())

        // The first clear empties the field and restores the full list. A second clear on an empty
        // field hides the bar.
        a.findViewById<View>(R.id.searchClear).performClick()
        assertEquals("", a.findViewById<TextView>(R.id.searchInput).text.toString())
        Stubs.await("unfiltered list") { a.messages.size == 50 }
        a.findViewById<View>(R.id.searchClear).performClick()
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun j7_swipeArchivesAndTrashesWithUndoAndDeletesForeverInTrash() {
        val a = d.open()
        // The inbox is checked by folderId, taken from the server's folder list.
        val inboxId = ApiClient.getFolders(token).first { it.type == "inbox" }.id
        val archived = a.messages[0]
        // Outside Trash, RIGHT archives and LEFT trashes.
        d.swipe(a, archived.id, ItemTouchHelper.RIGHT)
        assertFalse(a.messages.any { it.id == archived.id })
        d.undo(a, "Conversation archived")
        Stubs.await("undo archive") { a.messages.any { it.id == archived.id } }
        assertTrue(archived.id in d.serverIds(token, null, inboxId))

        val trashed = a.messages[1]
        d.swipe(a, trashed.id, ItemTouchHelper.LEFT)
        Stubs.await("moved to trash") { d.findText(a.window.decorView, "Conversation moved to trash") != null }
        assertTrue(trashed.id in d.serverIds(token, "trash"))

        d.openFolder(a, "Trash")
        // Cancel keeps the message, and its row slides back in.
        d.swipe(a, trashed.id, ItemTouchHelper.LEFT)
        d.confirmDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(0f, d.row(a, d.pos(a, trashed.id)).translationX)
        d.swipe(a, trashed.id, ItemTouchHelper.LEFT)
        // The row stays listed while the dialog is open; removal waits for the positive button.
        assertTrue(a.messages.any { it.id == trashed.id })
        d.confirmDialog()
        assertFalse(a.messages.any { it.id == trashed.id })
        Stubs.await("deleted forever") { trashed.id !in d.serverIds(token, "trash") }
    }

    @Test
    fun j8_starFromRow() {
        val a = d.open()
        // Bit 2 of flags is the star (j9 checks it after Star, bit 1 after Mark read), so this
        // picks an unstarred message.
        val m = a.messages.first { it.flags and 2 == 0 }
        d.row(a, d.pos(a, m.id)).findViewById<View>(R.id.starButton).performClick()
        // The row's own message flips once the server agreed (a reload would bring a new object).
        Stubs.await("starred") { m.flags and 2 == 2 }
        assertEquals("Unstar", d.row(a, d.pos(a, m.id)).findViewById<View>(R.id.starButton).contentDescription)
        assertTrue(m.id in d.serverIds(token, "starred"))
    }

    @Test
    fun j9_selectAndRunTheFiveBulkActions() {
        val a = d.open()
        val count = a.findViewById<TextView>(R.id.selectionCount)
        // A long press starts selection with that row; the counter tells how a tap on it acts.
        d.row(a, 1).performLongClick()
        assertEquals("1 selected · tap for all", count.text.toString())
        count.performClick()
        assertEquals("50 selected · tap to clear", count.text.toString())
        count.performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.selectionBar).visibility)

        val (x, y) = a.messages.take(2)
        d.row(a, d.pos(a, x.id)).performLongClick()
        // Once selecting, a plain click adds a row instead of opening it.
        d.row(a, d.pos(a, y.id)).performClick()
        a.findViewById<View>(R.id.selArchive).performClick()
        Stubs.await("archived") { d.toast() == "Archived" }
        assertTrue(d.serverIds(token, "archive").containsAll(listOf(x.id, y.id)))
        assertFalse(a.messages.any { it.id == x.id || it.id == y.id })

        val read = a.messages.first { it.flags and 1 == 0 }
        // !== compares identity, so the four picks are distinct objects. read and star start with
        // their bit clear, so each change is visible.
        val star = a.messages.first { it !== read && it.flags and 2 == 0 }
        // Destructuring takes the first two remaining messages.
        val (spam, del) = a.messages.filter { it !== read && it !== star }
        for ((m, button, toast) in listOf(Triple(read, R.id.selRead, "Marked read"), Triple(star, R.id.selStar, "Starred"),
                Triple(spam, R.id.selSpam, "Reported as spam"), Triple(del, R.id.selDelete, "Moved to trash"))) {
            d.row(a, d.pos(a, m.id)).performLongClick()
            a.findViewById<View>(button).performClick()
            Stubs.await(toast) { d.toast() == toast }
        }
        val inbox = ApiClient.getMessages(token, "inbox", null, limit = 100).messages.associateBy { it.id }
        // Server flags after the actions: bit 1 set on read, bit 2 on star.
        assertEquals(listOf(1, 2), listOf(inbox[read.id]!!.flags and 1, inbox[star.id]!!.flags and 2))
        val shown = a.messages.associateBy { it.id }
        // The shown objects must carry the same bits without a reload.
        assertEquals(listOf(1, 2), listOf(shown[read.id]!!.flags and 1, shown[star.id]!!.flags and 2))
        assertTrue(spam.id in d.serverIds(token, "spam") && del.id in d.serverIds(token, "trash"))
        assertFalse(spam.id in shown || del.id in shown)
    }

    @Test
    fun j10_emptyTrashFromMenu() {
        val a = d.open()
        d.openFolder(a, "Trash")
        // The empty-trash action is shown while Trash is open.
        assertTrue(a.toolbar.menu.findItem(R.id.action_empty_trash).isVisible)
        a.toolbar.menu.performIdentifierAction(R.id.action_empty_trash, 0)
        d.confirmDialog()
        // Both the toast and an empty list are awaited, since either can come first.
        Stubs.await("trash emptied") { d.toast() == "Trash emptied" && a.messages.isEmpty() }
        assertEquals(emptySet<String>(), d.serverIds(token, "trash"))
        assertEquals("Trash is empty", a.findViewById<TextView>(R.id.emptyTitle).text.toString())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.emptyState).visibility)
    }

    @Test
    fun j11_signOutFromMenuAndFromDrawer() {
        for (fromDrawer in listOf(false, true)) {
            // The first round's sign-out cleared the session, so the drawer round signs in again.
            if (fromDrawer) token = Stubs.signIn(ctx)
            // Resetting makes the assertion below see only this round's toast.
            ShadowToast.reset()
            val a = d.open()
            if (fromDrawer) d.nav(a).menu.performIdentifierAction(d.drawerItem(a, "Sign out")!!.itemId, 0)
            else a.toolbar.menu.performIdentifierAction(R.id.action_logout, 0)
            assertEquals("Signed out", d.toast())
            assertNull(SessionStore.token(ctx))
            assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
            // Signing out also finishes the inbox activity.
            assertTrue(a.isFinishing)
        }
    }
}
