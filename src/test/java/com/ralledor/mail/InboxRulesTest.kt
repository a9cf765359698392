package com.ralledor.mail

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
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
import org.robolectric.shadows.ShadowToast

/** The rules the inbox jobs rest on: paging, Undo target, restore on failure, 401, drawer ids and badges. */
@RunWith(RobolectricTestRunner::class)
class InboxRulesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var token: String
    private val d = InboxDriver

    @Before
    fun signIn() { token = Stubs.signIn(ctx) }

    private fun loadingMore(a: InboxActivity) =
        InboxActivity::class.java.getDeclaredField("loadingMore").apply { isAccessible = true }.getBoolean(a)

    @Test
    fun pagingDropsRepeatedRowsAndStopsWhenServerHasNoMore() {
        val a = d.open()
        // A cursor inside the loaded page makes the next page repeat rows 41..49; they are dropped.
        a.cursorBefore = a.messages[40].timestamp
        a.cursorBeforeId = a.messages[40].id
        Stubs.await("last page") { d.list(a).scrollBy(0, 2000); a.messages.size >= 63 }
        assertEquals(63, a.messages.map { it.id }.toSet().size)
        assertEquals(63, a.messages.size)
        Stubs.await("paging idle") { !loadingMore(a) }
        // has_more was false: scrolling down at the end asks for nothing more.
        d.list(a).scrollBy(0, -600)
        d.list(a).scrollBy(0, 600)
        assertFalse(loadingMore(a))
    }

    @Test
    fun undoRestoresToTheFolderTheRowCameFromEvenAfterSwitching() {
        val a = d.open()
        val projects = ApiClient.getFolders(token).first { it.name == "Projects" }.id
        d.openFolder(a, "Projects")
        val m = a.messages[0]
        d.swipe(a, m.id, ItemTouchHelper.LEFT)
        d.openFolder(a, "Inbox")
        d.undo(a, "Conversation moved to trash")
        Stubs.await("back in Projects") { m.id in d.serverIds(token, null, projects) }
        assertFalse(m.id in d.serverIds(token, "inbox"))
    }

    @Test
    fun failedSwipeOrStarLeavesTheRowWhereItWas() {
        val a = d.open()
        val m = a.messages[3]
        ApiClient.permanentDelete(token, m.id) // gone on the server behind the list's back
        for (direction in listOf(ItemTouchHelper.RIGHT, ItemTouchHelper.LEFT)) {
            ShadowToast.reset()
            d.swipe(a, m.id, direction)
            Stubs.await("restored") { d.toast() == "No such message" }
            assertEquals(3, a.messages.indexOf(m))
        }
        ShadowToast.reset()
        val flags = m.flags
        d.row(a, d.pos(a, m.id)).findViewById<View>(R.id.starButton).performClick()
        Stubs.await("star refused") { d.toast() == "No such message" }
        assertEquals(flags, m.flags)

        d.openFolder(a, "Trash")
        val t = a.messages[1]
        ApiClient.permanentDelete(token, t.id)
        ShadowToast.reset()
        d.swipe(a, t.id, ItemTouchHelper.LEFT)
        d.confirmDialog()
        Stubs.await("restored in trash") { d.toast() == "No such message" }
        assertEquals(1, a.messages.indexOf(t))
    }

    @Test
    fun rejectedOrMissingSessionSignsOut() {
        for (stored in listOf("expired-token", null)) {
            if (stored == null) SessionStore.clear(ctx) else SessionStore.save(ctx, stored, null, null, Stubs.DEMO)
            val a = Robolectric.buildActivity(InboxActivity::class.java).setup().get()
            Stubs.await("sign-in screen") { a.isFinishing }
            assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
            assertNull(SessionStore.token(ctx))
        }
    }

    @Test
    fun drawerIdsStayStableAndBadgesFollowServerCounts() {
        val a = d.open()
        fun ids() = d.nav(a).menu.let { m -> (0 until m.size()).map { m.getItem(it).itemId } }
        fun badge(title: String) = d.drawerItem(a, title)!!.actionView!!.findViewById<TextView>(R.id.badgeCount)
        assertEquals((7000 until 7011).toList(), ids())
        assertEquals(listOf("24", "3", "1", "1"), listOf("Inbox", "Starred", "Trash", "Projects").map { badge(it).text.toString() })
        assertEquals(View.GONE, badge("Sent").visibility)

        // Mail read elsewhere lowers the badge when the drawer is opened again; the ids stay.
        val unreadTrash = ApiClient.getMessages(token, "trash", null).messages.first { it.flags and 1 == 0 }
        ApiClient.bulk(token, listOf(unreadTrash.id), "read")
        val menuButton = (0 until a.toolbar.childCount).map { a.toolbar.getChildAt(it) }.first { it is ImageButton }
        menuButton.performClick()
        Stubs.await("badge refreshed") { badge("Trash").visibility == View.GONE }
        assertEquals((7000 until 7011).toList(), ids())

        // A tap on a badge opens its folder, which the drawer then marks.
        badge("Spam").performClick()
        Stubs.await("spam folder") { a.currentKey == "spam" && a.messages.size == 2 }
        assertEquals(d.drawerItem(a, "Spam")!!.itemId, d.nav(a).checkedItem!!.itemId)
        assertTrue(a.messages.all { it.sender == "promo@lottery.example" })
    }
}
