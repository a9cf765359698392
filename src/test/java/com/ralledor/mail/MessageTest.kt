/*
 * Drives MessageActivity under Robolectric against the mail server behind Stubs and ApiClient,
 * checking what the screen shows and what each action changes on the server. Each test signs in
 * first and keeps the token, which the helpers use to read flags and folder contents straight from
 * the server, so assertions check server state and not only the screen. Screens open through
 * open(), which waits for a non-empty subject before returning. Toast-driven actions go through
 * toastAfter, which compares the toast count before and after the action, so a toast from an
 * earlier step can never be taken for the result.
 */
package com.ralledor.mail

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowToast

/** J12 (read a message) and J13 (act on it) through MessageActivity against the stand-in mail server. */
@RunWith(RobolectricTestRunner::class)
class MessageTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Set before each test by signIn, and replaced mid-test when a test wipes the server's
     * sessions and signs in again.
     */
    private lateinit var token: String

    @Before fun signIn() { token = Stubs.signIn(ctx) }

    private fun open(intent: Intent): MessageActivity {
        // setup() takes the activity through create, start and resume, so loading has begun; the
        // wait below holds until the subject has been filled in.
        val a = Robolectric.buildActivity(MessageActivity::class.java, intent).setup().get()
        Stubs.await("message shown") { a.text(R.id.messageSubject).isNotEmpty() }
        return a
    }

    /**
     * folder is put as an extra even when it is null, so the Intent carries the key with no value
     * when no folder is given.
     */
    private fun open(id: String, folder: String? = null) = open(
        Intent(ctx, MessageActivity::class.java).putExtra("message_id", id).putExtra("folder", folder)
    )

    private fun MessageActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Runs [action] and returns the text of the toast it leads to. */
    private fun toastAfter(action: () -> Unit): String {
        val before = ShadowToast.shownToastCount()
        action()
        Stubs.await("toast") { ShadowToast.shownToastCount() > before }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Fires the toolbar item as a tap would; the 0 passes no extra flags to
     * performIdentifierAction.
     */
    private fun MessageActivity.menu(id: Int) =
        findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)

    /**
     * Picks the message itself out of its thread; the tests read bit 1 of the flags as read and
     * bit 2 as starred.
     */
    private fun flags(id: String) = ApiClient.getThread(token, id).first { it.id == id }.flags
    /**
     * Only the ids are kept, so tests check whether a message is in a folder, not where it sits.
     */
    private fun ids(folder: String) = ApiClient.getMessages(token, folder, null).messages.map { it.id }

    @Test
    fun j12_openFromInboxRow_showsMessageAndSavesAttachment() {
        val inbox = Robolectric.buildActivity(InboxActivity::class.java).setup().get()
        val list = inbox.findViewById<RecyclerView>(R.id.messageList)
        var row: View? = null
        // Only rows that the RecyclerView has laid out are searched, so the wait holds until the
        // row with this subject has been bound.
        Stubs.await("inbox row") {
            row = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.subject)?.text == "Packing list for the hike" }
            row != null
        }
        row!!.performClick()
        // The click only records the started Intent on the inbox shadow; the message screen is
        // built from that Intent here.
        val a = open(shadowOf(inbox).nextStartedActivity)
        assertEquals("m000066", a.intent.getStringExtra("message_id"))
        assertEquals(1, flags("m000066") and 1) // marked read on the server

        assertEquals("Frank Friend", a.text(R.id.messageSender))
        assertTrue(a.text(R.id.messageTime).isNotEmpty())
        Stubs.await("sender photo") { a.findViewById<View>(R.id.headerAvatarImg).visibility == View.VISIBLE }
        // The body is taken from the last loadDataWithBaseURL call on the WebView, and a
        // plain-text message is expected to arrive wrapped in a pre element.
        val body = shadowOf(a.findViewById<WebView>(R.id.webBody)).lastLoadDataWithBaseURL.data
        assertTrue(body, body.startsWith("<pre") && "List attached, add anything I forgot." in body)

        val details = a.findViewById<View>(R.id.detailsSection)
        // Details start hidden, and the toggle is checked in both directions.
        assertEquals(View.GONE, details.visibility)
        a.findViewById<View>(R.id.detailsToggle).performClick()
        assertEquals(View.VISIBLE, details.visibility)
        assertEquals("From: Frank Friend <friend@mailbox.example>", a.text(R.id.detailFrom))
        assertEquals("To: demo@mailbox.example", a.text(R.id.detailTo))
        assertTrue(a.text(R.id.detailId).startsWith("ID: m000066\nMessage-ID: <"))
        assertEquals("Type: text/plain", a.text(R.id.detailMime))
        a.findViewById<View>(R.id.detailsToggle).performClick()
        assertEquals(View.GONE, details.visibility)

        val atts = a.findViewById<LinearLayout>(R.id.attachmentList)
        assertEquals(1, atts.childCount)
        assertEquals("packing-list.txt", atts.getChildAt(0).findViewById<TextView>(R.id.attName).text)
        // The first MediaStore insert of the screen's resolver gets .../downloads/1.
        val saved = ByteArrayOutputStream()
        shadowOf(a.contentResolver).registerOutputStream(Uri.parse("content://media/external/downloads/1"), saved)
        // Tapping the row writes the attachment through the resolver into the stream registered
        // above, so the saved bytes can be compared exactly.
        assertEquals("Saved packing-list.txt to Downloads", toastAfter { atts.getChildAt(0).performClick() })
        assertEquals("Packing list\n- tent\n- stove\n- water filter\n- rain jacket\n", saved.toString())
    }

    @Test
    fun j13_replyReplyAllForward_openComposeWithItsExtras() {
        val a = open("m000064") // "Re: Weekend hike plans" from Frank to demo
        // The message's Message-ID header is read from the server so that in_reply_to can be
        // matched against it.
        val header = ApiClient.getMessage(token, "m000064").messageId
        a.findViewById<View>(R.id.replyButton).performClick()
        val reply = shadowOf(a).nextStartedActivity
        assertEquals(ComposeActivity::class.java.name, reply.component!!.className)
        assertTrue(reply.getBooleanExtra("is_reply", false))
        assertEquals("friend@mailbox.example", reply.getStringExtra("to"))
        // A reply carries cc as an empty string, while the forward below leaves to unset, so empty
        // and null are checked apart.
        assertEquals("", reply.getStringExtra("cc"))
        assertEquals("Re: Weekend hike plans", reply.getStringExtra("subject")) // no second "Re:"
        // The quoted original follows a line ending in wrote:, with each of its lines prefixed by
        // the quote marker.
        assertTrue(reply.getStringExtra("body")!!.endsWith("wrote:\n> Perfect, see you at the trailhead. Weather looks clear."))
        assertEquals(header, reply.getStringExtra("in_reply_to"))
        // Starting ComposeActivity from the same Intent checks that the subject extra reaches its
        // input field.
        val compose = Robolectric.buildActivity(ComposeActivity::class.java, reply).setup().get()
        assertEquals("Re: Weekend hike plans", compose.findViewById<TextView>(R.id.subjectInput).text.toString())

        a.menu(R.id.action_reply_all) // demo is the only other address: nobody to copy
        val all = shadowOf(a).nextStartedActivity
        assertEquals("friend@mailbox.example", all.getStringExtra("to"))
        assertEquals("", all.getStringExtra("cc"))
        val mine = open("m000061") // demo's own reply to Frank: reply all copies Frank, not demo
        mine.menu(R.id.action_reply_all)
        assertEquals("friend@mailbox.example", shadowOf(mine).nextStartedActivity.getStringExtra("cc"))

        // nextStartedActivity removed the earlier Intents from a's queue, so this one is the
        // forward's.
        a.findViewById<View>(R.id.forwardButton).performClick()
        val fwd = shadowOf(a).nextStartedActivity
        assertFalse(fwd.getBooleanExtra("is_reply", true))
        assertNull(fwd.getStringExtra("to"))
        // Fwd: is put in front of the existing Re:, whereas reply keeps the subject as it is.
        assertEquals("Fwd: Re: Weekend hike plans", fwd.getStringExtra("subject"))
        val fb = fwd.getStringExtra("body")!!
        assertTrue(fb, "---------- Forwarded message ----------\nFrom: Frank Friend <friend@mailbox.example>" in fb &&
            fb.endsWith("\n\nPerfect, see you at the trailhead. Weather looks clear."))
    }

    @Test
    fun j13_serverActions_changeTheMailboxAndClose() {
        var a = open("m000064")
        assertEquals("Star toggled", toastAfter { a.menu(R.id.action_star) })
        assertEquals(2, flags("m000064") and 2)
        assertFalse(a.isFinishing)
        // Marking unread clears bit 1 and, unlike starring, closes the screen.
        assertEquals("Marked as unread", toastAfter { a.menu(R.id.action_mark_unread) })
        assertTrue(a.isFinishing)
        assertEquals(0, flags("m000064") and 1)

        // Each action from here on finishes the screen, so every step opens a fresh activity.
        a = open("m000064")
        a.menu(R.id.action_archive)
        Stubs.await("archived") { a.isFinishing }
        assertTrue("m000064" in ids("archive"))

        a = open("m000066")
        assertEquals("Reported as spam", toastAfter { a.menu(R.id.action_report_spam) })
        assertTrue(a.isFinishing && "m000066" in ids("spam"))

        a = open("m000076", folder = "spam")
        val menu = a.findViewById<MaterialToolbar>(R.id.toolbar).menu
        // In the spam folder the report item is hidden, and not-spam moves the message back to the
        // inbox.
        assertFalse(menu.findItem(R.id.action_report_spam).isVisible)
        assertEquals("Restored to inbox", toastAfter { a.menu(R.id.action_not_spam) })
        assertTrue(a.isFinishing && "m000076" in ids("inbox"))

        a = open("m000067", folder = "inbox")
        // From the inbox, delete moves the message to trash without asking; from trash it asks
        // first, then removes the message for good, so its thread comes back empty.
        a.findViewById<View>(R.id.deleteButton).performClick()
        Stubs.await("moved to trash") { a.isFinishing }
        assertTrue("m000067" in ids("trash"))

        a = open("m000078", folder = "trash")
        a.findViewById<View>(R.id.deleteButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Stubs.await("deleted forever") { a.isFinishing }
        assertFalse("m000078" in ids("trash"))
        assertTrue(ApiClient.getThread(token, "m000078").isEmpty())

        a = open("m000060")
        assertEquals("Link copied", toastAfter { a.menu(R.id.action_copy_link) })
        // The clipboard holds a link built from API_BASE and the message id.
        val clip = ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals("${ApiClient.API_BASE}/mailbox/messages/m000060", clip)
    }

    @Test
    fun threadList_leavesOutOpenMessage_andHidesWhenEmpty() {
        val a = open("m000064")
        val scroll = a.findViewById<View>(R.id.threadScroll)
        val host = a.findViewById<LinearLayout>(R.id.threadList)
        // Thread rows load after the message, so the wait holds until their section is made
        // visible.
        Stubs.await("thread rows") { scroll.visibility == View.VISIBLE }
        val previews = (0 until host.childCount).map { host.getChildAt(it).findViewById<TextView>(R.id.threadPreview).text }
        // Only the two earlier messages of the thread are listed; the open one is left out.
        assertEquals(listOf("Hey! Shall we hike up Mount Example on Saturday? Start at 8?",
            "Sounds great. 8 works, I'll bring snacks."), previews)
        host.getChildAt(0).performClick()
        assertEquals("m000060", shadowOf(a).nextStartedActivity.getStringExtra("message_id"))

        // A message alone in its thread (m000067) leaves nothing else to list: the section hides.
        runBlocking { a.loadThreadMessages(scroll, host, token, "m000067") }
        assertEquals(View.GONE, scroll.visibility)
    }

    @Test
    fun actionFailure_keepsScreenOpenWithError() {
        val a = open("m000064")
        Stubs.post("/__reset") // the stand-in forgets every session: the stored token is revoked
        // Each action reports the lost session by toast; archive shows a different wording from
        // the rest, and the message stays on screen.
        assertEquals("Sign in required", toastAfter { a.menu(R.id.action_star) })
        assertEquals("Session expired. Please sign in again.", toastAfter { a.menu(R.id.action_archive) })
        assertEquals("Sign in required", toastAfter { a.menu(R.id.action_report_spam) })
        assertEquals("Sign in required", toastAfter { a.findViewById<View>(R.id.deleteButton).performClick() })
        assertFalse(a.isFinishing)
        assertEquals("Re: Weekend hike plans", a.text(R.id.messageSubject))

        // A fresh sign-in gives a live token so the trash screen can load before the second reset.
        token = Stubs.signIn(ctx)
        val trash = open("m000078", folder = "trash") // opened before the session goes
        Stubs.post("/__reset")
        // Delete from trash asks first, so the failure only shows once the positive button is
        // pressed.
        trash.findViewById<View>(R.id.deleteButton).performClick()
        assertEquals("Sign in required", toastAfter {
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        })
        assertFalse(trash.isFinishing)
    }
}
