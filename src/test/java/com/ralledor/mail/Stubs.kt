package com.ralledor.mail

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/**
 * Test helper: runs the stand-ins of stubs/ (python3 stubs/serve.py --seed) once per test JVM and points
 * ApiClient at them through its system properties, before ApiClient is first loaded.
 */
object Stubs {
    const val DEMO = "demo@mailbox.example"
    const val DEMO_PASSWORD = "demo-pass-123"
    const val DEMO_PERSONAL = "demo.owner@personal.example"

    private val codes = ConcurrentHashMap<String, String>()
    lateinit var apiBase: String
        private set

    @Synchronized
    fun start() {
        if (this::apiBase.isInitialized) return
        val process = ProcessBuilder("python3", "stubs/serve.py", "--seed")
            .directory(File(System.getProperty("user.dir")))
            .redirectErrorStream(true)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val lines = process.inputStream.bufferedReader()
        while (true) {
            val line = lines.readLine() ?: error("stubs/serve.py stopped before READY")
            if (line == "READY") break
            val (key, value) = line.split("=", limit = 2).takeIf { it.size == 2 } ?: continue
            when (key) {
                "API_BASE" -> System.setProperty("mail.api.base", value)
                "API_ROOT" -> System.setProperty("mail.api.root", value)
                "CAPTCHA_BASE" -> System.setProperty("mail.captcha.base", value)
            }
        }
        apiBase = System.getProperty("mail.api.base")
        Thread {
            lines.forEachLine { line ->
                val parts = line.split(" ")
                if (parts.size == 3 && parts[0] == "CODE") codes[parts[1]] = parts[2]
            }
        }.apply { isDaemon = true }.start()
    }

    /** Starts the stand-ins if needed and restores their seed state. */
    fun reset() {
        start()
        codes.clear()
        post("/__reset")
    }

    fun post(path: String, token: String? = null): Int {
        val c = URL(apiBase + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        c.outputStream.use { it.write("{}".toByteArray()) }
        return c.responseCode.also { c.disconnect() }
    }

    /** The last one-time code the mail stand-in "mailed" to this address. */
    fun codeFor(email: String): String {
        val until = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (System.nanoTime() < until) {
            codes[email]?.let { return it }
            Thread.sleep(20)
        }
        error("no code was sent to $email")
    }

    /** Signs demo in through ApiClient (captcha, password, one-time code) and stores the session. */
    fun signIn(context: Context): String {
        reset()
        val login = ApiClient.login(DEMO, DEMO_PASSWORD, ApiClient.solveCaptcha { })
        val res = ApiClient.verifyOtp(login.otpId!!, codeFor(DEMO_PERSONAL))
        val token = res.getString("token")
        SessionStore.save(context, token, res.optString("refresh_token"), res.optString("user_id"), DEMO)
        return token
    }

    /** Runs the main looper until [done] holds, letting background work (stand-in calls) finish. */
    fun await(what: String = "condition", seconds: Long = 15, done: () -> Boolean) {
        val until = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (!done()) {
            if (System.nanoTime() > until) throw AssertionError("timed out waiting for $what")
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }
}
