/*
 * Runs a two-step account signup screen. Step one checks the username, password rules and both
 * agreement boxes on the device, then swaps the visible container to step two. In step two, a
 * captcha token and a personal email unlock sending a verification code, and a six-digit code
 * unlocks registration. Each network call shows the loading overlay, runs on the IO dispatcher
 * inside a main-thread scope that onDestroy cancels, and changes the UI only in the overlay's
 * dismiss callback. The steps share the state codeSent and captchaToken; on success the session is
 * saved and the inbox replaces this screen.
 */
package com.ralledor.mail

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Two-step signup:
 *   step 1 — username, password, display name, terms
 *   step 2 — personal email, Nova CAPTCHA, email code, create
 */
class SignupActivity : AppCompatActivity() {

    private lateinit var loading: LoadingScreen
    /**
     * Coroutines launched here resume on the main thread after each withContext block, so their UI
     * updates need no extra thread switch; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private lateinit var step1Container: LinearLayout
    private lateinit var step2Container: LinearLayout

    // step1
    private lateinit var usernameInput: TextInputEditText
    private lateinit var displayInput: TextInputEditText
    private lateinit var passwordInput: TextInputEditText
    private lateinit var confirmInput: TextInputEditText
    private lateinit var tosCheck: MaterialCheckBox
    private lateinit var privacyCheck: MaterialCheckBox
    private lateinit var nextButton: MaterialButton

    // step2
    private lateinit var personalInput: TextInputEditText
    private lateinit var novaCaptcha: NovaCaptchaView
    private lateinit var sendCodeButton: MaterialButton
    private lateinit var otpLayout: TextInputLayout
    private lateinit var otpInput: TextInputEditText
    private lateinit var createButton: MaterialButton
    private lateinit var backToStep1: TextView
    private lateinit var errorText: TextView

    /**
     * Set true only after sendVerificationCode returns without throwing, and cleared by goToStep1;
     * createAccount refuses to run while it is false.
     */
    private var codeSent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)

        step1Container = findViewById(R.id.step1Container)
        step2Container = findViewById(R.id.step2Container)

        usernameInput = findViewById(R.id.usernameInput)
        displayInput = findViewById(R.id.displayInput)
        passwordInput = findViewById(R.id.passwordInput)
        confirmInput = findViewById(R.id.confirmInput)
        tosCheck = findViewById(R.id.tosCheck)
        privacyCheck = findViewById(R.id.privacyCheck)
        nextButton = findViewById(R.id.nextButton)

        personalInput = findViewById(R.id.personalInput)
        novaCaptcha = findViewById(R.id.novaCaptcha)
        sendCodeButton = findViewById(R.id.sendCodeButton)
        otpLayout = findViewById(R.id.otpLayout)
        otpInput = findViewById(R.id.otpInput)
        createButton = findViewById(R.id.createButton)
        backToStep1 = findViewById(R.id.backToStep1)
        errorText = findViewById(R.id.errorText)
        loading = LoadingScreen(
            findViewById(R.id.loadingOverlay), findViewById(R.id.loadingLogo),
            findViewById(R.id.loadingTitle), findViewById(R.id.loadingSpinner),
            findViewById(R.id.loadingMessage)
        )
        // The solver's progress is passed on to the view.
        novaCaptcha.setOnHumanCheck { progress -> ApiClient.solveCaptcha { progress(it) } }
        // The token kept here gates sendCode and is passed to both the send-code and register
        // calls.
        novaCaptcha.setOnResult { token -> captchaToken = token }

        // Step navigation
        nextButton.setOnClickListener { Ui.pulse(it); goToStep2() }
        backToStep1.setOnClickListener { Ui.pulse(it); goToStep1() }
        sendCodeButton.setOnClickListener { Ui.pulse(it); sendCode() }
        createButton.setOnClickListener { Ui.pulse(it); createAccount() }

        Ui.fadeInUp(findViewById(R.id.contentRoot), 120)
    }

    override fun onDestroy() {
        // A request still running stops with the screen, so it never touches the screen or opens
        // another after destroy.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Stays null until the captcha view reports a result; sendCode checks it before any request,
     * so the later non-null assertions rely on that check.
     */
    private var captchaToken: String? = null

    /** Appends @mailbox.example when the username has no domain. */
    private fun getFullEmail(): String {
        val raw = usernameInput.text?.toString()?.trim() ?: ""
        // Input that already contains "@" is returned unchanged; otherwise the fixed domain is
        // appended to the trimmed text.
        return if (raw.contains("@")) raw else "$raw@mailbox.example"
    }

    private fun goToStep2() {
        val username = usernameInput.text?.toString()?.trim() ?: ""
        val password = passwordInput.text?.toString() ?: ""
        val confirm = confirmInput.text?.toString() ?: ""
        // Rules run in order and the first failure returns with its own message, so only one error
        // shows at a time. For example, "abcdefgh" passes the length rule but fails the
        // letter-and-number rule, while "abcdefg1" passes both. The password is not trimmed, so
        // spaces count toward the eight characters.
        when {
            username.isEmpty() -> return showError("Choose a username")
            password.length < 8 -> return showError("Password must be at least 8 characters")
            !Regex("[a-zA-Z]").containsMatchIn(password) || !Regex("\\d").containsMatchIn(password) ->
                return showError("Password must include a letter and a number")
            password != confirm -> return showError("Passwords do not match")
            !tosCheck.isChecked -> return showError("You must agree to the Terms of Service")
            !privacyCheck.isChecked -> return showError("You must agree to the Privacy Policy")
        }
        // Hide step 1, show step 2.
        step1Container.visibility = View.GONE
        step2Container.visibility = View.VISIBLE
        // Making the container visible first lets showStep's reset alpha and offset take effect
        // before the animation starts.
        showStep(step2Container)
        errorText.visibility = View.GONE
        personalInput.requestFocus()
    }

    private fun goToStep1() {
        step2Container.visibility = View.GONE
        step1Container.visibility = View.VISIBLE
        showStep(step1Container)
        errorText.visibility = View.GONE
        // Going back discards the sent-code state and hides the code field, so a new code has to
        // be sent before createAccount will proceed.
        codeSent = false
        otpLayout.visibility = View.GONE
        sendCodeButton.text = "Send verification code"
    }

    /** Fade + rise animation when a step becomes visible. */
    private fun showStep(step: LinearLayout) {
        step.alpha = 0f
        step.translationY = 18f
        // The step starts transparent and 18 pixels low, then after 60 ms fades and slides into
        // place over 320 ms, slowing toward the end.
        step.animate().alpha(1f).translationY(0f).setStartDelay(60L)
            .setDuration(320L).setInterpolator(DecelerateInterpolator()).start()
    }

    private fun sendCode() {
        val personal = personalInput.text?.toString()?.trim() ?: ""
        // The only format check is that "@" appears somewhere in the trimmed text.
        if (!personal.contains("@")) return showError("Enter a valid personal email")
        if (captchaToken == null) return showError("Tap the verification box first")
        // Disabled while the request runs so repeated taps cannot send again; both dismiss
        // callbacks turn it back on.
        sendCodeButton.isEnabled = false
        loading.show()
        loading.setMessage("Sending verification code…")
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    ApiClient.sendVerificationCode(personal, captchaToken!!)
                }
                // Set before the overlay closes, so the gate in createAccount reflects the
                // server's success even while the dismiss callback is pending.
                codeSent = true
                loading.dismiss {
                    sendCodeButton.isEnabled = true
                    otpLayout.visibility = View.VISIBLE
                    Toast.makeText(this@SignupActivity, "Code sent to $personal", Toast.LENGTH_LONG).show()
                    otpInput.requestFocus()
                }
            } catch (e: Exception) {
                // Cancellation from onDestroy is rethrown so the coroutine ends without showing an
                // error on a destroyed screen.
                if (e is CancellationException) throw e
                loading.dismiss { sendCodeButton.isEnabled = true; showError(e.message ?: "Could not send code") }
            }
        }
    }

    private fun createAccount() {
        val code = otpInput.text?.toString()?.trim() ?: ""
        when {
            // Only the length of the trimmed code is checked; its characters are not.
            !codeSent -> return showError("Send the verification code first")
            code.length != 6 -> return showError("Enter the 6-digit code")
        }
        // These values are read on the main thread before launching. The password is read
        // untrimmed, just as step one validated it.
        val personal = personalInput.text?.toString()?.trim() ?: ""
        val display = displayInput.text?.toString()?.trim() ?: ""
        val password = passwordInput.text?.toString() ?: ""
        createButton.isEnabled = false
        loading.show()
        loading.setMessage("Creating your account…")
        scope.launch {
            try {
                val session = withContext(Dispatchers.IO) {
                    // An empty display name falls back to the trimmed username, and the agreement
                    // flags are sent as the boxes currently stand.
                    ApiClient.register(
                        getFullEmail(),
                        password,
                        display.ifEmpty { usernameInput.text?.toString()?.trim() ?: "" },
                        code,
                        personal,
                        tosCheck.isChecked,
                        privacyCheck.isChecked,
                        captchaToken!!
                    )
                }
                // The session is stored before the overlay closes, so the inbox activity starts
                // with tokens already saved.
                SessionStore.save(this@SignupActivity, session.token, session.refreshToken, session.userId, session.email)
                loading.dismiss {
                    Toast.makeText(this@SignupActivity, "Account created! Welcome to NOVA.", Toast.LENGTH_LONG).show()
                    startActivity(Intent(this@SignupActivity, InboxActivity::class.java))
                    // Finishing removes signup from the back stack, so pressing back from the
                    // inbox does not return here.
                    finish()
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                loading.dismiss { createButton.isEnabled = true; showError(e.message ?: "Registration failed") }
            }
        }
    }

    /**
     * Errors appear both inline and as a toast. The inline text stays until the next step change
     * hides it.
     */
    private fun showError(msg: String) {
        errorText.visibility = View.VISIBLE
        errorText.text = msg
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }
}
