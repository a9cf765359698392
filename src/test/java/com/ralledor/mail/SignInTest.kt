/*
 * Drives the splash screen (MainActivity) and LoginActivity under Robolectric, checking where the
 * splash routes and how the sign-in form moves from email, password and captcha on to the one-time
 * code. Every test starts from a reset Stubs server and a cleared SessionStore, so no one is
 * signed in. opened peeks at the next started activity without removing it, while splashOpens
 * removes it, so a later check in the same test sees only new starts.
 */
package com.ralledor.mail

import android.app.Activity
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J1 (splash routing) and J2 (sign in with captcha and one-time code) against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Stubs.reset()
        SessionStore.clear(ctx)
    }

    private fun opened(a: Activity) = shadowOf(a).peekNextStartedActivity()?.component?.className

    private fun splashOpens(): String? {
        val splash = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.loadingScreen).visibility)
        // Routing is not immediate: the loading screen shows first, and nothing has been started
        // yet.
        assertEquals(null, opened(splash))
        Stubs.await("splash to route") { opened(splash) != null }
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity.component?.className // taken off the shared queue
    }

    @Test
    fun splashOpensInboxWithSessionElseSignIn() {
        assertEquals(LoginActivity::class.java.name, splashOpens())
        // With a stored session, the same splash now routes to the inbox.
        Stubs.signIn(ctx)
        assertEquals(InboxActivity::class.java.name, splashOpens())
    }

    private fun LoginActivity.text(id: Int, value: String) = findViewById<TextView>(id).setText(value)
    private fun LoginActivity.click(id: Int) = findViewById<View>(id).performClick()
    private val LoginActivity.error get() = findViewById<TextView>(R.id.errorText).text.toString()

    /** Taps the captcha box, checks it shows progress, and waits until the solve is done. */
    private fun LoginActivity.solveCaptcha() {
        // The captcha view's first child is its status label.
        val label = findViewById<NovaCaptchaView>(R.id.novaCaptcha).getChildAt(0) as TextView
        click(R.id.novaCaptcha)
        assertTrue(label.text.startsWith("Verifying"))
        Stubs.await("captcha solved") { label.text == "Verified" }
    }

    private fun LoginActivity.awaitOtpStep() =
        Stubs.await("code step") { findViewById<View>(R.id.otpContainer).visibility == View.VISIBLE }

    @Test
    fun signInWithCaptchaAndCodeSavesSessionAndOpensInbox() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.text(R.id.emailInput, Stubs.DEMO)
        a.text(R.id.passwordInput, Stubs.DEMO_PASSWORD)
        a.solveCaptcha()
        a.click(R.id.loginButton)
        a.awaitOtpStep()
        // The code goes to the account's personal address, and Stubs.codeFor reads it back from
        // there.
        assertEquals("Code sent to ${Stubs.DEMO_PERSONAL}", ShadowToast.getTextOfLatestToast())
        a.text(R.id.otpInput, Stubs.codeFor(Stubs.DEMO_PERSONAL))
        a.click(R.id.loginButton)
        Stubs.await("inbox opened") { opened(a) != null }
        assertEquals(InboxActivity::class.java.name, opened(a))
        assertEquals(Stubs.DEMO, SessionStore.email(ctx))
        // The stored token is a live session at the server.
        assertTrue(ApiClient.getFolders(SessionStore.token(ctx)!!).isNotEmpty())
    }

    @Test
    fun signInChecksAndServerRefusalsShowInErrorText() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.click(R.id.loginButton)
        assertEquals("Enter your email", a.error)
        // These are refused for having no @, having a space, and having two @ signs.
        for (bad in listOf("demo", "a b@c", "a@b@c")) {
            a.text(R.id.emailInput, bad)
            a.click(R.id.loginButton)
            assertEquals(bad, "Enter a valid email", a.error)
        }
        a.text(R.id.emailInput, Stubs.DEMO)
        a.click(R.id.loginButton)
        assertEquals("Enter your password", a.error)
        a.text(R.id.passwordInput, "wrong-pass-1")
        a.click(R.id.loginButton)
        // Without a solved captcha, even a filled form stops on the screen.
        assertEquals("Tap the verification box to prove you're human", a.error)

        // Server refusal: wrong password; the form stays usable and the captcha token is kept.
        a.solveCaptcha()
        a.click(R.id.loginButton)
        Stubs.await("refusal shown") { a.error == "Invalid email or password" }
        assertTrue(a.findViewById<View>(R.id.loginButton).isEnabled)
        // After a refusal, the code step stays hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.otpContainer).visibility)

        a.text(R.id.passwordInput, Stubs.DEMO_PASSWORD)
        a.click(R.id.loginButton)
        a.awaitOtpStep()
        val code = Stubs.codeFor(Stubs.DEMO_PERSONAL)
        // A five-digit code is refused on the screen before any request.
        a.text(R.id.otpInput, "12345")
        a.click(R.id.loginButton)
        assertEquals("Enter the 6-digit code", a.error)

        // A wrong code is refused by the server; the right one then still signs in.
        a.text(R.id.otpInput, if (code == "000000") "111111" else "000000")
        // The wrong code is picked to differ from the real one: 111111 when the real code is
        // 000000, else 000000.
        a.click(R.id.loginButton)
        Stubs.await("wrong code shown") { a.error == "Wrong code" }
        // A wrong code stores no session.
        assertEquals(null, SessionStore.token(ctx))
        a.text(R.id.otpInput, code)
        a.click(R.id.loginButton)
        Stubs.await("inbox opened") { opened(a) != null }
        assertFalse(SessionStore.token(ctx).isNullOrEmpty())
    }
}
