/*
 * Drives SignupActivity under Robolectric through its two steps: first account details with two
 * consent boxes, then a personal email that receives a code, the captcha, and account creation.
 * Each test starts from a reset Stubs server with no stored session. The helpers fill step 1 with
 * valid data, solve the captcha, and send the code, which Stubs.codeFor reads back. Checks in both
 * steps come in a fixed order, each shown in errorText while the screen stays on the same step.
 */
package com.ralledor.mail

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** J3: two-step sign-up against the stand-ins, and the checks of both steps. */
@RunWith(RobolectricTestRunner::class)
class SignupTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Stubs.reset()
        SessionStore.clear(ctx)
    }

    private fun SignupActivity.text(id: Int, value: String) = findViewById<TextView>(id).setText(value)
    private fun SignupActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun SignupActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private val SignupActivity.error get() = findViewById<TextView>(R.id.errorText).text.toString()
    private fun SignupActivity.opened() = shadowOf(this).peekNextStartedActivity()?.component?.className

    private fun SignupActivity.fillStep1(username: String) {
        text(R.id.usernameInput, username)
        text(R.id.displayInput, "New Person")
        // abcdefg1 is eight characters with letters and a digit, so it passes every step-1 check.
        text(R.id.passwordInput, "abcdefg1")
        text(R.id.confirmInput, "abcdefg1")
        findViewById<CheckBox>(R.id.tosCheck).isChecked = true
        findViewById<CheckBox>(R.id.privacyCheck).isChecked = true
        click(R.id.nextButton)
        assertTrue(shown(R.id.step2Container))
    }

    private fun SignupActivity.solveCaptcha() {
        click(R.id.novaCaptcha)
        val label = findViewById<NovaCaptchaView>(R.id.novaCaptcha).getChildAt(0) as TextView
        Stubs.await("captcha solved") { label.text == "Verified" }
    }

    /**
     * The code field appears only after the request succeeds; the code is then read from Stubs for
     * that address.
     */
    private fun SignupActivity.sendCode(personal: String): String {
        text(R.id.personalInput, personal)
        click(R.id.sendCodeButton)
        Stubs.await("code field") { shown(R.id.otpLayout) }
        return Stubs.codeFor(personal)
    }

    @Test
    fun signUpInTwoStepsSavesSessionAndOpensInbox() {
        val a = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        a.fillStep1("newperson")
        a.solveCaptcha()
        a.text(R.id.otpInput, a.sendCode("new.person@personal.example"))
        a.click(R.id.createButton)
        Stubs.await("inbox opened") { a.opened() != null }
        assertEquals(InboxActivity::class.java.name, a.opened())
        assertEquals("Account created! Welcome to NOVA.", ShadowToast.getTextOfLatestToast())
        assertEquals("newperson@mailbox.example", SessionStore.email(ctx))
        // The display name typed in step 1 reached the server's account.
        assertEquals("New Person", ApiClient.getAccount(SessionStore.token(ctx)!!).displayName)

        // Leaving while the code request runs: the closed screen then shows and opens nothing.
        val left = Robolectric.buildActivity(SignupActivity::class.java).setup()
        left.get().fillStep1("leaver")
        left.get().solveCaptcha()
        left.get().text(R.id.personalInput, "leaver@personal.example")
        // Clearing toasts first means any toast shown after the destroy would be seen.
        ShadowToast.reset()
        left.get().click(R.id.sendCodeButton)
        // The destroy is posted so that it runs on the main looper after the click has started the
        // request, as when leaving mid-request.
        left.get().findViewById<View>(R.id.contentRoot).post { left.pause().stop().destroy() }
        ShadowLooper.idleMainLooper()
        Stubs.codeFor("leaver@personal.example")
        // The code is still fetched from Stubs, and the looper then runs one more second so any
        // late result has time to reach the destroyed screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        // The code field was never shown on the destroyed screen.
        assertEquals(View.GONE, left.get().findViewById<View>(R.id.otpLayout).visibility)
    }

    @Test
    fun step1ChecksInOrder() {
        val a = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        fun next(expected: String) {
            a.click(R.id.nextButton)
            assertEquals(expected, a.error)
            assertTrue(a.shown(R.id.step1Container))
        }
        next("Choose a username")
        a.text(R.id.usernameInput, "newperson")
        // abc 1 is five characters, so it fails the length check first.
        a.text(R.id.passwordInput, "abc 1")
        next("Password must be at least 8 characters")
        // Letters only and digits only both fail the letter-and-number rule.
        for (weak in listOf("abcdefgh", "12345678")) {
            a.text(R.id.passwordInput, weak)
            next("Password must include a letter and a number")
        }
        a.text(R.id.passwordInput, "abcdefg1")
        a.text(R.id.confirmInput, "abcdefg2")
        next("Passwords do not match")
        a.text(R.id.confirmInput, "abcdefg1")
        next("You must agree to the Terms of Service")
        a.findViewById<CheckBox>(R.id.tosCheck).isChecked = true
        // With the terms ticked, only the privacy box is left to block the step.
        next("You must agree to the Privacy Policy")
    }

    @Test
    fun step2ChecksAndServerRefusals() {
        val a = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        a.fillStep1("demo") // demo@mailbox.example is already taken
        a.text(R.id.personalInput, "no-at-sign")
        a.click(R.id.sendCodeButton)
        // The personal email is checked before the captcha, and both are checked before any code
        // exists.
        assertEquals("Enter a valid personal email", a.error)
        a.text(R.id.personalInput, "p@personal.example")
        a.click(R.id.sendCodeButton)
        assertEquals("Tap the verification box first", a.error)
        a.click(R.id.createButton)
        assertEquals("Send the verification code first", a.error)

        a.solveCaptcha()
        val code = a.sendCode("p@personal.example")
        // Five digits are refused on the screen before any request.
        a.text(R.id.otpInput, "12345")
        a.click(R.id.createButton)
        assertEquals("Enter the 6-digit code", a.error)
        a.text(R.id.otpInput, code)
        a.click(R.id.createButton)
        Stubs.await("duplicate refused") { a.error == "That address is already taken" }
        // After the server refuses the taken address, the button works again and no session is
        // stored.
        assertTrue(a.findViewById<View>(R.id.createButton).isEnabled)
        assertEquals(null, SessionStore.token(ctx))

        // Going back to step 1 drops the sent code: a new one must be sent.
        a.click(R.id.backToStep1)
        assertTrue(a.shown(R.id.step1Container))
        // Going to step 2 again leaves the code field hidden, so creating needs a fresh send.
        a.click(R.id.nextButton)
        assertEquals(View.GONE, a.findViewById<View>(R.id.otpLayout).visibility)
        a.click(R.id.createButton)
        assertEquals("Send the verification code first", a.error)
    }
}
