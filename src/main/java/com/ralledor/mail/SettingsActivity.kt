/*
 * Runs the settings screen: it loads the account from ApiClient with the SessionStore token, fills
 * the profile form and avatar, and sends profile, password and photo changes back, each as a
 * coroutine on a main-thread scope that moves network and decode work to IO or Default and returns
 * to the main thread to touch views. Notification and sound switches write straight to NotifPrefs
 * and Sfx, and every notification change re-schedules the check and refreshes the dependent
 * controls. A missing token sends the user to login before any request; a 401 while loading also
 * clears the stored session first. The scope is cancelled in onDestroy, so no pending call updates
 * the views of a destroyed screen.
 */
package com.ralledor.mail

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.ralledor.mail.databinding.ActivitySettingsBinding
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings: the account (profile, password, photo), new-mail notifications, sound effects and
 * the app version.
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var b: ActivitySettingsBinding
    private lateinit var loading: LoadingScreen
    /**
     * Main dispatcher: code after each withContext resumes on the UI thread, which is why the
     * launch blocks set views directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * The last account the server returned; null until loadAccount succeeds, so renderInitials
     * falls back to the stored email.
     */
    private var account: Account? = null

    /**
     * Registered as a field because result launchers must be registered before the activity is
     * started; a null uri means the picker was cancelled.
     */
    private val pickPhoto = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> if (uri != null) uploadPhoto(uri) }

    // Asked when notifications are turned on (API 33+); a pending test post waits for the answer.
    private var postTestWhenGranted = false
    private val askNotifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted && postTestWhenGranted) NotifPrefs.postTest(this)
        // Reset after every answer so a later request made by the main switch does not post a
        // test.
        postTestWhenGranted = false
        if (!granted) b.notifStatus.text = "Notifications are blocked for this app"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(b.root)

        loading = LoadingScreen(
            b.loadingOverlay.root,
            b.loadingOverlay.loadingLogo,
            b.loadingOverlay.loadingTitle,
            b.loadingOverlay.loadingSpinner,
            b.loadingOverlay.loadingMessage,
        )

        // Only supplies a back arrow when the layout did not set one.
        if (b.toolbar.navigationIcon == null) b.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        b.toolbar.setNavigationOnClickListener {
            Ui.pulse(it)
            finish()
            Ui.transition(this, forward = false)
        }

        b.saveProfileButton.setOnClickListener { saveProfile() }
        b.changePasswordButton.setOnClickListener { changePassword() }
        b.changePhotoButton.setOnClickListener { pickPhoto.launch("image/*") }

        // The state is set before the listener is attached, so the initial value is not written
        // back.
        b.sfxSwitch.isChecked = Sfx.isEnabled(this)
        b.sfxSwitch.setOnCheckedChangeListener { _, on -> Sfx.setEnabled(this, on) }

        bindNotifications()
        b.aboutVersion.text = "Version ${versionName()}"

        // Shows the stored email at once; showAccount replaces it when the server answers.
        b.accountEmail.text = SessionStore.email(this).orEmpty()
        loadAccount()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Falls back to "1.0" when the package info cannot be read or has no version name.
     */
    private fun versionName(): String = try {
        @Suppress("DEPRECATION")
        packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"
    } catch (_: Exception) {
        "1.0"
    }

    private fun loadAccount() {
        val token = SessionStore.token(this) ?: return goLogin()
        loading.show()
        loading.setMessage("Loading account…")
        scope.launch {
            try {
                val acc = withContext(Dispatchers.IO) { ApiClient.getAccount(token) }
                showAccount(acc)
                loading.dismiss()
                // Called after the overlay is dismissed, so the form appears without waiting for
                // the photo download.
                loadPhoto(token, acc)
            } catch (e: Exception) {
                loading.dismiss()
                // Only an expired session (401) clears it and goes to login; other failures keep
                // the screen with an error and the initials avatar.
                if (e is ApiException && e.status == 401) {
                    SessionStore.clear(this@SettingsActivity)
                    return@launch goLogin()
                }
                showStatus(b.saveStatus, e.message ?: "Could not load account", error = true)
                renderInitials()
            }
        }
    }

    private fun showAccount(acc: Account) {
        account = acc
        b.accountEmail.text = acc.email.ifEmpty { SessionStore.email(this).orEmpty() }
        b.displayNameInput.setText(acc.displayName)
        b.personalEmailInput.setText(acc.personalEmail)
    }

    /** The account photo when it has one and it decodes, else the initials avatar. */
    private suspend fun loadPhoto(token: String, acc: Account) {
        // No URL skips the network; a failed fetch, a null body or bytes BitmapFactory cannot
        // decode all end as null.
        val bmp = if (acc.avatarUrl.isEmpty()) null else withContext(Dispatchers.IO) {
            runCatching {
                ApiClient.fetchAvatarBytes(token, acc.avatarUrl)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            }.getOrNull()
        }
        if (bmp != null) Avatar.renderImage(b.avatarPreview, bmp) else renderInitials()
    }

    private fun renderInitials() {
        val email = account?.email?.ifEmpty { null } ?: SessionStore.email(this).orEmpty()
        val name = account?.displayName?.ifBlank { null } ?: email.substringBefore("@")
        // wrap_content and match_parent are negative, so they fall to 72 dp, e.g. 144 px at
        // density 2.
        val size = (b.avatarPreview.layoutParams?.width?.takeIf { it > 0 }
            ?: (72 * resources.displayMetrics.density).toInt())
        Avatar.renderImage(b.avatarPreview, Avatar.renderBitmap(name, email, size))
    }

    private fun saveProfile() {
        val token = SessionStore.token(this) ?: return goLogin()
        val name = b.displayNameInput.text?.toString()?.trim().orEmpty()
        val personal = b.personalEmailInput.text?.toString()?.trim().orEmpty()
        // Disabled until the finally block, so a second tap cannot start a second save.
        b.saveProfileButton.isEnabled = false
        showStatus(b.saveStatus, "Saving…")
        scope.launch {
            try {
                val acc = withContext(Dispatchers.IO) { ApiClient.updateAccount(token, name, personal) }
                showAccount(acc)
                showStatus(b.saveStatus, "Profile saved")
                // The initials may depend on the new name; an existing photo is left as shown.
                if (acc.avatarUrl.isEmpty()) renderInitials()
            } catch (e: Exception) {
                showStatus(b.saveStatus, e.message ?: "Could not update account", error = true)
            } finally {
                b.saveProfileButton.isEnabled = true
            }
        }
    }

    private fun changePassword() {
        val token = SessionStore.token(this) ?: return goLogin()
        // Passwords are not trimmed: spaces are part of them.
        val current = b.currentPasswordInput.text?.toString().orEmpty()
        val next = b.newPasswordInput.text?.toString().orEmpty()
        val confirm = b.confirmPasswordInput.text?.toString().orEmpty()
        // A form problem is shown and returned before any request is made.
        passwordProblem(current, next, confirm)?.let { return showStatus(b.passwordStatus, it, error = true) }
        b.changePasswordButton.isEnabled = false
        showStatus(b.passwordStatus, "Changing password…")
        scope.launch {
            try {
                withContext(Dispatchers.IO) { ApiClient.changePassword(token, current, next) }
                // The fields are cleared only on success; after a failure they keep their text for
                // a retry.
                b.currentPasswordInput.setText("")
                b.newPasswordInput.setText("")
                b.confirmPasswordInput.setText("")
                showStatus(b.passwordStatus, "Password changed")
            } catch (e: Exception) {
                showStatus(b.passwordStatus, e.message ?: "Could not change password", error = true)
            } finally {
                b.changePasswordButton.isEnabled = true
            }
        }
    }

    /** Reads the picked image, re-encodes it as JPEG (at most [MAX_PHOTO_PX] a side) and uploads it. */
    private fun uploadPhoto(uri: Uri) {
        val token = SessionStore.token(this) ?: return goLogin()
        b.changePhotoButton.isEnabled = false
        showStatus(b.photoStatus, "Uploading photo…")
        scope.launch {
            try {
                val bmp = withContext(Dispatchers.IO) { decodeScaled(uri) }
                    ?: throw ApiException("Could not read that image")
                // Compression is CPU work, so it runs on Default; 88 is the JPEG quality.
                val jpeg = withContext(Dispatchers.Default) {
                    ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) }.toByteArray()
                }
                val acc = withContext(Dispatchers.IO) { ApiClient.uploadAvatar(token, jpeg) }
                account = acc
                // Shows the bitmap already decoded instead of downloading the new avatar.
                Avatar.renderImage(b.avatarPreview, bmp)
                showStatus(b.photoStatus, "Photo updated")
            } catch (e: Exception) {
                showStatus(b.photoStatus, e.message ?: "Upload failed", error = true)
            } finally {
                b.changePhotoButton.isEnabled = true
            }
        }
    }

    private fun decodeScaled(uri: Uri): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass fills only outWidth and outHeight; the stream is consumed, so the real decode
        // opens it again.
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // A uri that cannot be opened or is not an image leaves the bounds at zero or below.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Halves the size until the longer side fits, e.g. 4000 px with a 1024 cap decodes at 1000.
        var sample = 1
        // Sample stays a power of two; an image already within the cap decodes at full size, and
        // 1500 px decodes at 750.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_PHOTO_PX) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    }

    private fun bindNotifications() {
        b.notifEnabledSwitch.isChecked = NotifPrefs.isEnabled(this)
        b.notifPreviewSwitch.isChecked = NotifPrefs.showPreview(this)
        b.notifSoundSwitch.isChecked = NotifPrefs.sound(this)
        b.notifVibrateSwitch.isChecked = NotifPrefs.vibrate(this)

        // Labels and values are parallel arrays: a label's index is the index of its minute value.
        val labels = resources.getStringArray(R.array.notif_interval_labels)
        val values = resources.getStringArray(R.array.notif_interval_values)
        b.intervalInput.setAdapter(ArrayAdapter(this, R.layout.item_dropdown, labels))
        // A stored interval missing from the list falls back to the default's index; if that is
        // missing too, no text is set.
        val current = values.indexOf(NotifPrefs.intervalMinutes(this).toString())
            .takeIf { it >= 0 } ?: values.indexOf(NotifPrefs.DEFAULT_INTERVAL_MINUTES.toString())
        // false: setting the text must not filter the list down to the matching label.
        if (current in labels.indices) b.intervalInput.setText(labels[current], false)
        b.intervalInput.setOnItemClickListener { _, _, position, _ ->
            values.getOrNull(position)?.toIntOrNull()?.let { NotifPrefs.setIntervalMinutes(this, it) }
            notifChanged()
        }

        b.notifEnabledSwitch.setOnCheckedChangeListener { _, on ->
            NotifPrefs.setEnabled(this, on)
            // Turning notifications on asks for the permission but posts no test.
            if (on) requestNotifPermission(postTest = false)
            notifChanged()
        }
        b.notifPreviewSwitch.setOnCheckedChangeListener { _, on -> NotifPrefs.setShowPreview(this, on) }
        b.notifSoundSwitch.setOnCheckedChangeListener { _, on -> NotifPrefs.setSound(this, on); notifChanged() }
        b.notifVibrateSwitch.setOnCheckedChangeListener { _, on -> NotifPrefs.setVibrate(this, on); notifChanged() }
        b.testNotifButton.setOnClickListener {
            // When a request was made the test post waits for the grant callback; otherwise, below
            // API 33 or already granted, it posts now.
            if (!requestNotifPermission(postTest = true)) NotifPrefs.postTest(this)
        }
        // Sets the dependent controls' enabled state and the schedule to match what was loaded.
        notifChanged()
    }

    /** Re-schedules the check and shows what is now set; the other controls follow the main switch. */
    private fun notifChanged() {
        NotifPrefs.schedule(this)
        val on = NotifPrefs.isEnabled(this)
        b.notifPreviewSwitch.isEnabled = on
        b.notifSoundSwitch.isEnabled = on
        b.notifVibrateSwitch.isEnabled = on
        b.intervalLayout.isEnabled = on
        b.notifStatus.text = NotifPrefs.statusText(this)
    }

    /** Asks for POST_NOTIFICATIONS on API 33+ when it is missing; true when a request was made. */
    private fun requestNotifPermission(postTest: Boolean): Boolean {
        // Below API 33 there is no runtime notification permission to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) return false
        // Read by the askNotifPermission callback once the user answers.
        postTestWhenGranted = postTest
        askNotifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        return true
    }

    /**
     * Status views start hidden or empty, so each call makes its view visible; errors use red,
     * other messages neutral.
     */
    private fun showStatus(view: TextView, text: String, error: Boolean = false) {
        view.visibility = View.VISIBLE
        view.text = text
        view.setTextColor(ContextCompat.getColor(this, if (error) R.color.red_500 else R.color.neutral_600))
    }

    private fun goLogin() {
        // Clearing the task means back from login does not return to this screen.
        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    companion object {
        /**
         * The longest side a picked photo is decoded at before it is compressed and uploaded.
         */
        private const val MAX_PHOTO_PX = 1024

        /** The password form's own check: null when it may be sent, else what to say. */
        internal fun passwordProblem(current: String, new: String, confirm: String): String? = when {
            // The first failing check wins, e.g. an empty current password with mismatched new
            // ones reports only the current password.
            current.isEmpty() -> "Enter your current password"
            new.isEmpty() -> "Enter a new password"
            new != confirm -> "Passwords do not match"
            else -> null
        }
    }
}
