/*
 * Drives a two-stage sign-in screen. First, the email, password and a captcha token go to
 * ApiClient.login. If the server asks for a one-time code, the same button then sends that code to
 * ApiClient.verifyOtp. State between the stages lives in captchaToken, pendingOtpId and
 * pendingEmail, and a non-null pendingOtpId is what sends submit() down the code path. Network
 * calls run on the IO dispatcher inside a main-thread scope that onDestroy cancels. The loading
 * overlay is shown before each call and dismissed before errors or the code field appear.
 */
package com.ralledor.mail

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sign-in flow:
 *  1. user email + password + completes captcha
 *  2. login → signed in, or an OTP is required
 *  3. if OTP required → 6-digit code input
 *  4. verify the code → token
 *  5. go to Inbox
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var emailInput: TextInputEditText
    private lateinit var passwordInput: TextInputEditText
    private lateinit var otpInput: TextInputEditText
    private lateinit var otpContainer: LinearLayout
    private lateinit var novaCaptcha: NovaCaptchaView
    private lateinit var loginButton: MaterialButton
    private lateinit var goToSignup: TextView
    private lateinit var errorText: TextView

    private lateinit var loading: LoadingScreen

    /**
     * Filled by the captcha view's onResult callback; submit refuses to sign in while it is null.
     */
    private var captchaToken: String? = null
    /**
     * Non-null from the moment login reports a required code until verification succeeds; while
     * set, submit ignores the email and password fields.
     */
    private var pendingOtpId: String? = null
    /**
     * The email that triggered the pending code, kept so the saved session uses it even if the
     * email field is edited afterwards.
     */
    private var pendingEmail: String? = null

    /**
     * Main dispatcher, so the code after each withContext block touches views on the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        emailInput = findViewById(R.id.emailInput)
        passwordInput = findViewById(R.id.passwordInput)
        otpInput = findViewById(R.id.otpInput)
        otpContainer = findViewById(R.id.otpContainer)
        novaCaptcha = findViewById(R.id.novaCaptcha)
        loginButton = findViewById(R.id.loginButton)
        goToSignup = findViewById(R.id.goToSignup)
        errorText = findViewById(R.id.errorText)

        loading = LoadingScreen(
            root = findViewById(R.id.loadingOverlay),
            logo = findViewById(R.id.loadingLogo),
            title = findViewById(R.id.loadingTitle),
            spinner = findViewById(R.id.loadingSpinner),
            message = findViewById(R.id.loadingMessage),
        )

        // The captcha is solved through ApiClient; its progress callback
        // is passed on to NovaCaptchaView so it can show the solve progress.
        novaCaptcha.onHumanCheck = { onProgress ->
            ApiClient.solveCaptcha { pct -> onProgress(pct) }
        }
        // Stores whatever token the captcha view reports, for use by the next login call.
        novaCaptcha.onResult = { token ->
            captchaToken = token
        }

        loginButton.setOnClickListener { btn ->
            Ui.pulse(btn)
            submit()
        }

        goToSignup.setOnClickListener { btn ->
            Ui.pulse(btn)
            startActivity(Intent(this, SignupActivity::class.java))
            Ui.transition(this, forward = true)
        }

        // Fade the whole content in on first load
        val root = findViewById<View>(R.id.contentRoot)
        Ui.fadeInUp(root, delay = 120)
    }

    override fun onDestroy() {
        // A request still running stops with the screen, so it never touches the screen or opens
        // another after destroy.
        scope.cancel()
        super.onDestroy()
    }

    private fun submit() {
        // The email is trimmed but the password is not, so leading or trailing spaces stay part of
        // the password.
        val email = emailInput.text?.toString()?.trim().orEmpty()
        val password = passwordInput.text?.toString().orEmpty()

        // If we're waiting on OTP, the only valid submission is the 6-digit code
        if (pendingOtpId != null) {
            val code = otpInput.text?.toString()?.trim().orEmpty()
            // Only the length is checked after trimming, so "123456" passes and "12345" is
            // rejected before any request.
            if (code.length != 6) {
                showError("Enter the 6-digit code")
                return
            }
            verifyOtp(code)
            return
        }

        if (email.isEmpty()) {
            showError("Enter your email")
            return
        }
        // Requires exactly one @ with non-blank text on both sides: "a@b" passes, while "a@b@c"
        // and "a b@c" fail.
        if (!Regex("^[^@\\s]+@[^@\\s]+\$").matches(email)) {
            showError("Enter a valid email")
            return
        }
        if (password.isEmpty()) {
            showError("Enter your password")
            return
        }
        if (captchaToken == null) {
            showError("Tap the verification box to prove you're human")
            return
        }

        // Disabling the button keeps a second tap from launching a parallel request while this one
        // runs.
        loginButton.isEnabled = false
        loading.show()
        loading.setMessage("Signing in…")
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    // The non-null check above ran on the main thread before launch, so the token
                    // is present here.
                    ApiClient.login(email, password, captchaToken!!)
                }
                // Both conditions must hold; a response with otpRequired but no otpId falls
                // through to the inbox path below.
                if (result.otpRequired && result.otpId != null) {
                    pendingOtpId = result.otpId
                    pendingEmail = email
                    // These UI changes run in the dismiss callback, so the code field appears only
                    // after the overlay is gone.
                    loading.dismiss {
                        otpContainer.visibility = View.VISIBLE
                        loginButton.text = "Verify code"
                        loginButton.isEnabled = true
                        result.deliveryEmail?.let {
                            Toast.makeText(this@LoginActivity, "Code sent to $it", Toast.LENGTH_LONG).show()
                        }
                        otpInput.requestFocus()
                    }
                    return@launch
                }
                // No OTP required → go straight to the inbox
                startActivity(Intent(this@LoginActivity, InboxActivity::class.java))
                // Finishing removes the login screen, so back from the inbox does not return here.
                finish()
            } catch (e: Exception) {
                // Cancellation from onDestroy is rethrown so it ends the coroutine instead of
                // being shown as a login error.
                if (e is CancellationException) throw e
                loading.dismiss {
                    loginButton.isEnabled = true
                    showError(e.message ?: "Login failed")
                }
            }
        }
    }

    private fun verifyOtp(code: String) {
        loginButton.isEnabled = false
        loading.show()
        loading.setMessage("Verifying code…")
        scope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    ApiClient.verifyOtp(pendingOtpId!!, code)
                }
                // Reads "token" first and falls back to "access_token"; if both are empty, the
                // ApiException below is caught and its message is shown.
                val token = res.optString("token").ifEmpty { res.optString("access_token") }
                if (token.isEmpty()) throw ApiException("Login succeeded but no token returned")

                // Absent or empty refresh_token and user_id values are stored as null rather than
                // as empty strings.
                SessionStore.save(
                    context = this@LoginActivity,
                    accessToken = token,
                    refreshToken = res.optString("refresh_token", null)?.ifEmpty { null },
                    userId = res.optString("user_id", null)?.ifEmpty { null },
                    email = pendingEmail
                )
                // Cleared only after the session is saved; on any failure it stays set, so the
                // user can retry the code.
                pendingOtpId = null
                startActivity(Intent(this@LoginActivity, InboxActivity::class.java))
                finish()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                loading.dismiss {
                    loginButton.isEnabled = true
                    showError(e.message ?: "Verification failed")
                }
            }
        }
    }

    /**
     * Shows the message both inline and as a toast; the inline text stays visible until replaced.
     */
    private fun showError(msg: String) {
        errorText.visibility = View.VISIBLE
        errorText.text = msg
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }
}
