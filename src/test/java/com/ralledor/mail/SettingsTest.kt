/*
 * Drives SettingsActivity under Robolectric and checks each change both on screen and where it
 * ends up: account data on the server through ApiClient, the sound-effect setting through Sfx, and
 * new-mail checks through the shadowed AlarmManager and NotificationManager. Setup signs in and
 * grants the notification permission, so opening the screen is expected to leave exactly one
 * repeating alarm. Tests fire that alarm and read back the notifications it posts. Choices are
 * stored across activities, so a second open() shows what the first one saved.
 */
package com.ralledor.mail

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowListPopupWindow
import java.io.File

/** J16 (account, password, photo, sound effects, version) and J17 (new-mail notifications) in SettingsActivity. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var token: String
    /**
     * These are getters, so each use fetches the service's shadow again and sees its current
     * alarms and notifications.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private val notes get() = shadowOf(nm)

    @Before
    fun setUp() {
        token = Stubs.signIn(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun open(): Activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.type(id: Int, s: String) = findViewById<TextView>(id).setText(s)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.checked(id: Int) = findViewById<CompoundButton>(id).isChecked
    /**
     * Title and text are read from the notification's extras as they were posted.
     */
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    /** Chooses an interval as a user does: opens the dropdown and taps that row. */
    private fun Activity.pickInterval(label: String) {
        findViewById<AutoCompleteTextView>(R.id.intervalInput).showDropDown()
        shadowOf(Looper.getMainLooper()).idle() // lays the rows out
        // The row tapped is the label's index in notif_interval_labels, so labels given by tests
        // must match that array exactly.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(resources.getStringArray(R.array.notif_interval_labels).indexOf(label))
    }

    @Test
    fun accountIsShownAndItsChangesReachTheServer() {
        val a = open()
        // Account fields fill in after the screen opens, so the wait holds until the display name
        // has arrived.
        Stubs.await("account loaded") { a.text(R.id.displayNameInput) == "Demo User" }
        assertEquals(Stubs.DEMO, a.text(R.id.accountEmail))
        assertEquals(Stubs.DEMO_PERSONAL, a.text(R.id.personalEmailInput))

        a.type(R.id.displayNameInput, "Demo Renamed")
        a.type(R.id.personalEmailInput, "renamed@personal.example")
        a.click(R.id.saveProfileButton)
        Stubs.await("profile saved") { a.text(R.id.saveStatus) == "Profile saved" }
        // Both profile fields are read back from the server and compared as one pair.
        val acc = ApiClient.getAccount(token)
        assertEquals("Demo Renamed" to "renamed@personal.example", acc.displayName to acc.personalEmail)

        a.type(R.id.currentPasswordInput, Stubs.DEMO_PASSWORD)
        a.type(R.id.newPasswordInput, "new-pass-456")
        a.type(R.id.confirmPasswordInput, "new-pass-456")
        a.click(R.id.changePasswordButton)
        Stubs.await("password changed") { a.text(R.id.passwordStatus) == "Password changed" }
        // A fresh login with the new password that reaches the code step, giving a non-null otpId,
        // shows that the change took effect.
        assertNotNull(ApiClient.login(Stubs.DEMO, "new-pass-456", ApiClient.solveCaptcha { }).otpId)

        // A 40 by 30 PNG is written to a temporary file that is deleted when the JVM exits.
        val png = File.createTempFile("photo", ".png").apply { deleteOnExit() }
        png.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        a.click(R.id.changePhotoButton)
        // The picker is only recorded as a started-for-result Intent; its answer is fed back with
        // the file's Uri, as a picker would send it.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        Stubs.await("photo uploaded") { a.text(R.id.photoStatus) == "Photo updated" }
        val photo = ApiClient.fetchAvatarBytes(token, ApiClient.getAccount(token).avatarUrl)!!
        // A PNG went in, so a JPEG start marker shows the upload converted it; and 0xFF turns a
        // signed byte into 0..255, so the byte -1 becomes 255.
        assertEquals(listOf(0xFF, 0xD8), photo.take(2).map { it.toInt() and 0xFF }) // sent as JPEG

        // Sound effects start on and the switch shows that; one click turns them off in Sfx.
        assertTrue(Sfx.isEnabled(a) && a.checked(R.id.sfxSwitch))
        a.click(R.id.sfxSwitch)
        assertFalse(Sfx.isEnabled(a))
        // matches needs the whole text to be "Version " plus one run of non-space characters.
        assertTrue(a.text(R.id.aboutVersion).matches(Regex("Version \\S+")))
    }

    @Test
    fun notificationsAreKeptScheduledAndPostedForNewMail() {
        val a = open()
        // single() fails unless exactly one alarm is scheduled; the default 30 minutes is
        // 1,800,000 ms.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(30 * 60_000L, alarm.intervalMs)
        a.click(R.id.notifSoundSwitch)
        a.click(R.id.notifVibrateSwitch)
        // A second screen reads the saved switches: enabled and preview are still on, while sound
        // and vibrate were turned off.
        val again = open()
        assertEquals(listOf(true, true, false, false),
            listOf(R.id.notifEnabledSwitch, R.id.notifPreviewSwitch, R.id.notifSoundSwitch, R.id.notifVibrateSwitch).map { again.checked(it) })

        // Firing the alarm runs the new-mail check, which posts later, hence the wait.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        Stubs.await("new-mail notification") { notes.size() == 1 }
        val n = notes.allNotifications.single()
        assertTrue(n.title().endsWith("new messages"))
        assertEquals("new_mail_silent_still", n.channelId) // sound and vibration off

        nm.cancelAll()
        // The test button posts right away, with the app name as the title.
        again.click(R.id.testNotifButton)
        assertEquals(app.getString(R.string.app_name), notes.allNotifications.single().title())

        nm.cancelAll()
        // Turning notifications off cancels the alarm and changes the status text.
        again.click(R.id.notifEnabledSwitch)
        assertEquals("Notifications off", again.text(R.id.notifStatus))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // Sending the alarm's saved Intent directly runs the check with no alarm scheduled, so
        // this shows the check itself posts nothing while notifications are off.
        app.sendBroadcast(shadowOf(alarm.operation).savedIntent)
        // Idling the main looper delivers the broadcast before the count is taken.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, notes.size())
    }

    @Test
    fun checkTellsOfUnreadMailNewerThanTheLastSeenAndHidesThePreviewWhenAsked() {
        val a = open()
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        Stubs.await("first notification") { notes.size() == 1 }
        // The text has one line per unread message.
        val lines = notes.allNotifications.single().text().lines()
        assertEquals("Ada Lovelace: Budget review: pineapple project", lines.first()) // newest unread first
        assertFalse("Build Bot: Weekly sync notes #1" in lines) // read mail is left out
        nm.cancelAll()

        // With preview off, a message sent to the account becomes the only unread mail newer than
        // what was last seen, so the next check reports just that one.
        a.click(R.id.notifPreviewSwitch)
        ApiClient.send(token, to = Stubs.DEMO, subject = "Fresh news", body = "Just arrived")
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        Stubs.await("second notification") { notes.size() == 1 }
        val n = notes.allNotifications.single()
        assertEquals("Demo User" to "New message", n.title() to n.text()) // only the new one, no preview
    }

    @Test
    fun notificationPermissionIsAskedForAndARefusalIsShown() {
        // Denied from the start, so the test button must ask for it first.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = open()
        // Answers the request the way the system's permission screen does.
        val answer = { result: Int ->
            val ask = shadowOf(a).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), ask.requestedPermissions.toList())
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(*ask.requestedPermissions)
            shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", ask.requestCode, Activity.RESULT_OK,
                Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", ask.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
        }
        // The tap only requests the permission; nothing is posted before the answer.
        a.click(R.id.testNotifButton)
        answer(PackageManager.PERMISSION_DENIED)
        // A refusal shows in the status text, and nothing is posted.
        assertEquals("Notifications are blocked for this app" to 0, a.text(R.id.notifStatus) to notes.size())
        a.click(R.id.testNotifButton)
        answer(PackageManager.PERMISSION_GRANTED)
        assertEquals(1, notes.size()) // the test post waited for the answer
    }

    @Test
    fun passwordFormRefusesBadInputWithoutTheServerAndShowsTheServerRefusal() {
        val a = open()
        // Each case gets one field wrong and expects the error on screen, with the button left
        // enabled.
        for ((form, problem) in listOf(
            Triple("", "new-pass-456", "new-pass-456") to "Enter your current password",
            Triple(Stubs.DEMO_PASSWORD, "", "") to "Enter a new password",
            Triple(Stubs.DEMO_PASSWORD, "new-pass-456", "new-pass-457") to "Passwords do not match",
        )) {
            a.type(R.id.currentPasswordInput, form.first)
            a.type(R.id.newPasswordInput, form.second)
            a.type(R.id.confirmPasswordInput, form.third)
            a.click(R.id.changePasswordButton)
            assertEquals(problem, a.text(R.id.passwordStatus))
            assertTrue(a.findViewById<Button>(R.id.changePasswordButton).isEnabled)
        }
        // Idling runs anything the clicks queued before the server is asked whether the old
        // password still works.
        shadowOf(Looper.getMainLooper()).idle()
        ApiClient.changePassword(token, Stubs.DEMO_PASSWORD, Stubs.DEMO_PASSWORD) // still the old one

        a.type(R.id.currentPasswordInput, "wrong-pass-1")
        a.type(R.id.newPasswordInput, "new-pass-456")
        a.type(R.id.confirmPasswordInput, "new-pass-456")
        a.click(R.id.changePasswordButton)
        // A wrong current password passes the checks on the screen and is refused by the server.
        Stubs.await("server refusal") { a.text(R.id.passwordStatus) == "Current password is incorrect" }
    }

    @Test
    fun intervalChoiceChangesTheAlarmAndTheStatus() {
        val a = open()
        // Before any pick, the status shows the default 30-minute interval.
        assertEquals("Checking every 30 minutes", a.text(R.id.notifStatus))
        for ((label, minutes, status) in listOf(
            Triple("Every hour", 60, "Checking every hour"),
            Triple("Every 3 hours", 180, "Checking every 3 hours"),
            Triple("Every 15 minutes", 15, "Checking every 15 minutes"),
        )) {
            a.pickInterval(label)
            // Each pick reschedules the one alarm: Every 3 hours gives 180 * 60,000 = 10,800,000
            // ms.
            assertEquals(minutes * 60_000L, alarms.scheduledAlarms.single().intervalMs)
            assertEquals(status, a.text(R.id.notifStatus))
        }
        // A fresh screen shows the last pick, so the choice was saved.
        assertEquals("Every 15 minutes", open().text(R.id.intervalInput))
    }
}
