/*
 * Wraps the mail service's HTTP JSON API in blocking calls for the app: captcha solving, sign-in,
 * registration, mailbox listing and actions, drafts, account settings and sending. Every public
 * method builds a JSON or multipart request and hands it to one of a few private transport helpers
 * that share a single OkHttp client. Each helper returns the status code together with the body
 * text or bytes. The public method then checks the status, usually turning a failure into an
 * ApiException with the server's "error" text when there is one, and maps the JSON into the app's
 * model types. Callers must run these methods off the main thread, because every call uses the
 * synchronous execute().
 */
package com.ralledor.mail

import android.net.Uri
import android.util.Base64
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** REST client for the mail service. */
object ApiClient {
    // Each address is a setting: a system property points it elsewhere (e.g. at the stand-ins).
    val API_BASE: String = System.getProperty("mail.api.base", "https://mail-service.example/api")
    /**
     * Origin that relative avatar paths are joined to, and the only origin that isApiOrigin lets
     * receive the bearer token when avatars are fetched.
     */
    val API_ROOT: String = System.getProperty("mail.api.root", "https://mail-service.example")
    val CAPTCHA_BASE: String = System.getProperty("mail.captcha.base", "https://captcha-service.example")

    /**
     * Media type given to every JSON request body built by postJson and requestJson.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * One client is shared by every call in this object, so connections and its settings are
     * reused. With followRedirects enabled, a redirected request is followed inside execute(), and
     * the returned code comes from the final response.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(true)
        .build()

    /**
     * Sends a POST with a JSON body and returns the status and the whole body as text; a missing
     * body becomes "". Only non-null tokens add a Bearer header, which lets the captcha and auth
     * calls go out unauthenticated. Network errors from execute() are not caught here and reach
     * the caller.
     */
    private fun postJson(url: String, body: String, token: String? = null): Pair<Int, String> {
        val builder = Request.Builder()
            .url(url)
            .post(body.toRequestBody(JSON))
            .header("Content-Type", "application/json")
        if (token != null) builder.header("Authorization", "Bearer $token")
        val response = client.newCall(builder.build()).execute()
        val text = response.body?.string().orEmpty()
        val code = response.code
        // The body has already been read into text, so the response is closed right away to
        // release the connection before returning.
        response.close()
        return code to text
    }

    /**
     * Issues a GET, since no method is set on the builder, always with the Bearer header. It
     * returns the status and the body text in the same way as postJson.
     */
    private fun getJson(url: String, token: String): Pair<Int, String> {
        val response = client.newCall(
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .build()
        ).execute()
        val text = response.body?.string().orEmpty()
        val code = response.code
        response.close()
        return code to text
    }

    /**
     * Lets a caller use any HTTP method, with or without a JSON body. The three branches exist
     * because OkHttp rejects a body on GET and HEAD but requires one for methods such as POST, PUT
     * and PATCH. A body-less call to any other method therefore gets an empty JSON-typed body.
     */
    private fun requestJson(method: String, url: String, token: String? = null, body: String? = null): Pair<Int, String> {
        val builder = Request.Builder().url(url)
        if (body != null) {
            builder.method(method, body.toRequestBody(JSON))
                .header("Content-Type", "application/json")
        } else if (method == "GET" || method == "HEAD") {
            builder.method(method, null)
        } else {
            builder.method(method, "".toRequestBody(JSON))
                .header("Content-Type", "application/json")
        }
        if (token != null) builder.header("Authorization", "Bearer $token")
        val response = client.newCall(builder.build()).execute()
        val text = response.body?.string().orEmpty()
        val code = response.code
        response.close()
        return code to text
    }

    /** PoW captcha. Returns the verified token used for login and registration. */
    fun solveCaptcha(onProgress: (Int) -> Unit): String {
        // Counts the rounds of fetching and solving a challenge. The catch below rethrows only
        // once this reaches 3.
        var attempt = 0
        while (true) {
            attempt++
            val (getCode, getBody) = postJson("$CAPTCHA_BASE/captcha/get", "{}")
            if (getCode != 200) throw ApiException("Failed to start captcha", getCode)
            val challenge = JSONObject(getBody)
            if (!challenge.optBoolean("ok", false)) throw ApiException("Captcha challenge failed")
            val pow = challenge.getJSONObject("pow")
            val salt = pow.getString("salt")
            val challengeStr = pow.getString("challengeStr")
            // When stageDiff or stages is missing, the solver gets a single stage at the base
            // difficulty.
            val difficulty = pow.optInt("difficulty", 18)
            val stageDiff = if (pow.has("stageDiff")) pow.getInt("stageDiff") else difficulty
            val stages = if (pow.has("stages")) pow.getInt("stages") else 1
            // The default search range is 2 raised to the difficulty, with the exponent clamped to
            // 1..40 so the shift stays within a Long. With the default difficulty of 18 the range
            // is 1 shl 18 = 262144, and a difficulty of 50 is clamped to 2^40.
            val range = pow.optLong("range", 1L shl difficulty.coerceIn(1, 40))
            // expires_at is compared below against the current epoch time in seconds; a value of 0
            // or a missing key turns the expiry check off.
            val expiresAt = challenge.optLong("expires_at", 0L)

            // Solving and verifying are retried up to three attempts in total
            try {
                // Returns the list of nonces that is sent back to the server; its size decides the
                // request shape below.
                val nonces = CaptchaSolver.solve(
                    salt, challengeStr, stages, stageDiff, range, onProgress
                )
                // Checked after solving because solving can take long enough for the challenge to
                // lapse. The exception lands in the catch, so the next round fetches a fresh
                // challenge.
                if (expiresAt > 0 && System.currentTimeMillis() / 1000 > expiresAt) {
                    throw ApiException("Captcha expired")
                }

                val verifyBody = JSONObject()
                    .put("challenge", challenge.getString("challenge"))
                // A single nonce is sent as the scalar "nonce" field; several are sent as the
                // "nonces" array. For example, stages = 3 gives "nonces":[...] with three entries.
                if (nonces.size == 1) verifyBody.put("nonce", nonces[0])
                else verifyBody.put("nonces", JSONArray(nonces))

                val (verifyCode, verifyText) = postJson(
                    "$CAPTCHA_BASE/captcha/verify", verifyBody.toString()
                )
                if (verifyCode != 200) throw ApiException("Captcha verify failed", verifyCode)
                val verify = JSONObject(verifyText)
                if (!verify.optBoolean("ok", false)) throw ApiException("Captcha verification rejected")
                return verify.getString("token")
            } catch (e: Exception) {
                // Every exception from solving or verifying is swallowed on rounds 1 and 2, and
                // the loop starts again with a new challenge. On round 3 the last exception goes
                // to the caller.
                if (attempt >= 3) throw e
            }
        }
    }

    /**
     * Result of the first login step. When otpRequired is true, the caller is expected to finish
     * sign-in with verifyOtp using otpId. Empty strings from the server are stored as null.
     */
    data class LoginResult(
        val otpRequired: Boolean,
        val otpId: String?,
        val email: String?,
        val deliveryEmail: String?
    )

    /**
     * Session data returned by register. The token is never empty, because register throws instead
     * of building a result without one.
     */
    data class RegisterResult(
        val token: String,
        val refreshToken: String?,
        val userId: String?,
        val email: String
    )

    /**
     * Needs a token from solveCaptcha. 401 and 429 get fixed messages; any other non-200 uses the
     * server's "error" text, or "Login failed" when the body is not JSON or has no such field.
     */
    fun login(email: String, password: String, captchaToken: String): LoginResult {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("captcha_token", captchaToken)
            .toString()
        val (code, text) = postJson("$API_BASE/auth/login", body)
        if (code == 401) throw ApiException("Invalid email or password", code)
        if (code == 429) throw ApiException("Too many login attempts. Try again in 5 minutes.", code)
        if (code != 200) {
            val msg = try { JSONObject(text).optString("error") } catch (_: Exception) { "" }
            throw ApiException(msg.ifEmpty { "Login failed" }, code)
        }
        val json = JSONObject(text)
        /**
         * The server may signal a second factor through either flag, and either one being true
         * requires OTP.
         */
        val otpRequired = json.optBoolean("otp_required", false) ||
            json.optBoolean("mfa_required", false)
        return LoginResult(
            otpRequired = otpRequired,
            otpId = json.optString("otp_id", null)?.takeIf { it.isNotEmpty() },
            email = json.optString("email", null)?.takeIf { it.isNotEmpty() },
            deliveryEmail = json.optString("delivery_email", null)?.takeIf { it.isNotEmpty() }
        )
    }

    /**
     * Posts the email and captcha token so the server can send the code that register later
     * expects in verificationCode.
     */
    fun sendVerificationCode(email: String, captchaToken: String) {
        val body = JSONObject()
            .put("email", email)
            .put("captcha_token", captchaToken)
            .toString()
        val (code, text) = postJson("$API_BASE/auth/send-code", body)
        if (code != 200) {
            val msg = try { JSONObject(text).optString("error") } catch (_: Exception) { "" }
            throw ApiException(msg.ifEmpty { "Could not send verification code" }, code)
        }
    }

    fun register(
        email: String,
        password: String,
        displayName: String,
        verificationCode: String,
        personalEmail: String,
        agreeTos: Boolean,
        agreePrivacy: Boolean,
        captchaToken: String
    ): RegisterResult {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("display_name", displayName)
            .put("verification_code", verificationCode)
            .put("personal_email", personalEmail)
            .put("agree_tos", agreeTos)
            .put("agree_privacy", agreePrivacy)
            .put("captcha_token", captchaToken)
            .toString()
        val (code, text) = postJson("$API_BASE/auth/register", body)
        // Both 200 and 201 count as success.
        if (code != 201 && code != 200) {
            val msg = try { JSONObject(text).optString("error") } catch (_: Exception) { "" }
            throw ApiException(msg.ifEmpty { "Registration failed" }, code)
        }
        val json = JSONObject(text)
        // The session token is read from "token" and then from "access_token". If both are absent
        // or empty, the call fails even though the status was a success.
        val jwt = json.optString("token").ifEmpty { json.optString("access_token") }
        if (jwt.isEmpty()) throw ApiException("Registration succeeded but no session token returned")
        return RegisterResult(
            token = jwt,
            refreshToken = json.optString("refresh_token", null)?.takeIf { it.isNotEmpty() },
            userId = json.optString("user_id", null)?.takeIf { it.isNotEmpty() },
            email = json.optString("email", email).ifEmpty { email }
        )
    }

    /**
     * Finishes an OTP login using the otpId from LoginResult. The raw response object is returned
     * because its fields are not mapped here.
     */
    fun verifyOtp(otpId: String, code: String): JSONObject {
        val body = JSONObject()
            .put("otp_id", otpId)
            .put("code", code)
            .toString()
        val (status, responseText) = postJson("$API_BASE/auth/otp-verify", body)
        if (status != 200) {
            val msg = try { JSONObject(responseText).optString("error") } catch (_: Exception) { "" }
            throw ApiException(msg.ifEmpty { "Verification failed" }, status)
        }
        return JSONObject(responseText)
    }

    /**
     * Only "id" is required for each folder; a missing id makes getString throw. Other missing
     * fields fall back to empty strings or zero unread.
     */
    fun getFolders(token: String): List<MailFolder> {
        val (code, text) = getJson("$API_BASE/mailbox/folders", token)
        // A 401 is reported as an expired session so callers can send the user back to sign-in.
        if (code == 401) throw ApiException("Session expired. Please sign in again.", code)
        if (code != 200) throw ApiException("Could not load folders", code)
        val arr = JSONArray(text)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            MailFolder(
                id = o.getString("id"),
                name = o.optString("name", ""),
                type = o.optString("type", ""),
                unreadCount = o.optInt("unread_count", 0)
            )
        }
    }

    data class MessagePage(
        val messages: List<Message>,
        val before: Long?,
        val beforeId: String?,
        val hasMore: Boolean
    )

    /**
     * Loads one page of a folder, newest first by cursor. To get the next page, pass back the
     * before and beforeId from the previous MessagePage.
     */
    fun getMessages(
        token: String,
        folder: String?,
        folderId: String?,
        query: String? = null,
        limit: Int = 50,
        before: Long? = null,
        beforeId: String? = null
    ): MessagePage {
        /**
         * Builds the query string. For example, folder = null, folderId = "f1", query = "hi
         * there", limit = 500 and before = null give "folder_id=f1&q=hi%20there&limit=100".
         */
        val params = buildString {
            // A folder name wins over folderId; when neither is given, the inbox is requested.
            when {
                folder != null -> append("folder=").append(Uri.encode(folder))
                folderId != null -> append("folder_id=").append(Uri.encode(folderId))
                else -> append("folder=inbox")
            }
            if (!query.isNullOrBlank()) {
                append("&q=").append(Uri.encode(query))
            }
            // The limit is clamped to 1..100, so 0 is sent as 1 and 500 as 100.
            append("&limit=").append(limit.coerceIn(1, 100))
            if (before != null) {
                append("&before=").append(before)
                // before_id is only sent together with before, because it breaks ties between
                // messages that share the same timestamp.
                if (!beforeId.isNullOrEmpty()) {
                    append("&before_id=").append(Uri.encode(beforeId))
                }
            }
        }
        val (code, text) = getJson("$API_BASE/mailbox/messages?$params", token)
        if (code == 401) throw ApiException("Session expired. Please sign in again.", code)
        if (code != 200) throw ApiException("Could not load mail", code)
        val json = JSONObject(text)
        /**
         * A response without a "messages" array gives an empty page instead of an error.
         */
        val arr = json.optJSONArray("messages") ?: JSONArray()
        val messages = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Message(
                id = o.getString("id"),
                sender = o.optString("sender", ""),
                subject = o.optString("subject", ""),
                preview = o.optString("preview", ""),
                flags = o.optInt("flags", 0),
                isHtml = o.optInt("is_html", 0) == 1,
                timestamp = o.optLong("timestamp", 0L),
                senderName = o.optString("sender_name", ""),
                hasAttachments = o.optInt("has_attachments", 0) == 1,
                isEncrypted = o.optInt("is_encrypted", 0) == 1,
                isE2e = o.optInt("is_e2e", 0) == 1,
                messageIdHeader = o.optString("message_id_header", ""),
                inReplyToHeader = o.optString("in_reply_to_header", ""),
                referencesHeader = o.optString("references_header", "")
            )
        }
        /**
         * An absent cursor object or a before value of 0 or less yields null cursor fields. The
         * caller should rely on hasMore to decide whether to ask for more.
         */
        val cursor = json.optJSONObject("next_cursor")
        return MessagePage(
            messages = messages,
            before = cursor?.optLong("before")?.takeIf { it > 0 },
            beforeId = cursor?.optString("before_id")?.takeIf { it.isNotEmpty() },
            hasMore = json.optBoolean("has_more", false)
        )
    }

    /** Save (or update) a server-side draft. Returns the draft id, or null on failure. */
    fun saveDraft(
        token: String,
        draftId: String?,
        to: List<String>,
        cc: List<String>,
        bcc: List<String>,
        subject: String,
        body: String
    ): String? {
        val json = JSONObject()
            .put("to", JSONArray(to))
            .put("cc", JSONArray(cc))
            .put("bcc", JSONArray(bcc))
            .put("subject", subject)
            .put("body", body)
            .put("is_html", false)
        // Sending draft_id updates that draft; leaving it out asks the server to create a new one.
        if (!draftId.isNullOrEmpty()) json.put("draft_id", draftId)
        val (code, text) = postJson("$API_BASE/mailbox/drafts", json.toString(), token)
        // Any status other than 200 or 201, and any reply without an id, returns null instead of
        // throwing. Network exceptions from postJson still propagate.
        if (code !in listOf(200, 201)) return null
        return try { JSONObject(text).optString("id").takeIf { it.isNotEmpty() } } catch (_: Exception) { null }
    }

    /** Delete a server-side draft. */
    fun deleteDraft(token: String, draftId: String) {
        val json = JSONObject().put("draft_id", draftId).toString()
        // Uses requestJson because the draft id travels in the body of a DELETE request.
        val (code, text) = requestJson("DELETE", "$API_BASE/mailbox/drafts", token, json)
        if (code !in listOf(200, 204)) {
            val msg = try { JSONObject(text).optString("error") } catch (_: Exception) { "" }
            throw ApiException(msg.ifEmpty { "Could not delete draft" }, code)
        }
    }

    /** Fetch conversation thread for a message (may be empty). */
    fun getThread(token: String, id: String): List<Message> {
        val (code, text) = getJson("$API_BASE/mailbox/messages/$id/thread", token)
        // A non-200 status or a missing array yields an empty thread. Entries that are not objects
        // are skipped, and a missing id becomes "".
        if (code != 200) return emptyList()
        val arr = JSONObject(text).optJSONArray("messages") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            Message(
                id = o.optString("id", ""),
                sender = o.optString("sender", ""),
                subject = o.optString("subject", ""),
                preview = o.optString("preview", ""),
                flags = o.optInt("flags", 0),
                isHtml = o.optInt("is_html", 0) == 1,
                timestamp = o.optLong("timestamp", 0L),
                senderName = o.optString("sender_name", ""),
                hasAttachments = o.optInt("has_attachments", 0) == 1,
                isEncrypted = o.optInt("is_encrypted", 0) == 1,
                isE2e = o.optInt("is_e2e", 0) == 1
            )
        }
    }

    /** Download an attachment's raw bytes, or null if unavailable. */
    fun downloadAttachment(token: String, messageId: String, attachmentId: String): ByteArray? {
        // An empty attachment id returns null without making any request.
        if (attachmentId.isEmpty()) return null
        val (code, bytes) = getBytes(
            "$API_BASE/mailbox/messages/$messageId/attachments/$attachmentId", token
        )
        // The bytes are returned only on 200; every other status gives null.
        return if (code == 200) bytes else null
    }

    /** Apply one action to several messages; targetFolderId is sent when given. */
    fun bulk(token: String, ids: List<String>, action: String, targetFolderId: String? = null) {
        // An empty id list returns at once without a network call.
        if (ids.isEmpty()) return
        // The action string is passed through unchecked. Whether target_folder_id is required
        // depends on the action on the server side.
        val json = JSONObject()
            .put("ids", JSONArray(ids))
            .put("action", action)
        if (targetFolderId != null) json.put("target_folder_id", targetFolderId)
        val (code, text) = postJson("$API_BASE/mailbox/bulk", json.toString(), token)
        if (code !in listOf(200, 201)) {
            val msg = try { JSONObject(text).optString("error") } catch (_: Exception) { "" }
            throw ApiException(msg.ifEmpty { "Could not update messages" }, code)
        }
    }

    fun reportSpam(token: String, id: String) {
        val (code, text) = postJson("$API_BASE/mailbox/messages/$id/spam", "{}", token)
        if (code !in listOf(200, 201)) {
            val msg = try { JSONObject(text).optString("error") } catch (_: Exception) { "" }
            throw ApiException(msg.ifEmpty { "Could not report spam" }, code)
        }
    }

    fun reportNotSpam(token: String, id: String) {
        val (code, text) = postJson("$API_BASE/mailbox/messages/$id/not-spam", "{}", token)
        if (code !in listOf(200, 201)) {
            val msg = try { JSONObject(text).optString("error") } catch (_: Exception) { "" }
            throw ApiException(msg.ifEmpty { "Could not restore message" }, code)
        }
    }

    fun getMessage(token: String, id: String): MessageDetail {
        val (code, text) = getJson("$API_BASE/mailbox/messages/$id", token)
        // Every non-200 status, 401 included, gives the same generic message.
        if (code != 200) throw ApiException("Could not open message", code)
        val o = JSONObject(text)
        val senderRaw = o.optString("sender", "")
        // The display name comes from sender_name, falling back to display_name, then to "".
        val senderName = o.optString("sender_name", "").ifEmpty {
            o.optString("display_name", "")
        }
        // An attachment's name comes from "filename", then "name", then the literal "attachment".
        // A missing MIME type becomes application/octet-stream, and non-object entries are
        // dropped.
        val attachments = o.optJSONArray("attachments")?.let { names ->
            (0 until names.length()).mapNotNull { i ->
                val a = names.optJSONObject(i) ?: return@mapNotNull null
                AttachmentInfo(
                    id = a.optString("id", ""),
                    name = a.optString("filename", "").ifEmpty {
                        a.optString("name", "attachment")
                    },
                    size = a.optLong("size", 0L),
                    mime = a.optString("mime_type", "application/octet-stream")
                )
            }
        } ?: emptyList()

        // Local helper that reads from the enclosing response object o. A missing array gives an
        // empty list, and non-string entries are returned as their string form by optString.
        fun recipientArray(key: String): List<String> {
            val arr = o.optJSONArray(key) ?: return emptyList()
            return (0 until arr.length()).map { arr.optString(it) }
        }

        return MessageDetail(
            id = o.getString("id"),
            sender = senderRaw,
            senderName = senderName,
            senderAvatarUrl = o.optString("sender_avatar_url", ""),
            subject = o.optString("subject", ""),
            body = o.optString("body", "").ifEmpty { o.optString("preview", "") },
            isHtml = o.optInt("is_html", 0) == 1,
            timestamp = o.optLong("timestamp", 0L),
            recipients = recipientArray("recipients_to"),
            ccRecipients = recipientArray("recipients_cc"),
            isEncrypted = o.optInt("is_encrypted", 0) == 1 || o.optBoolean("encrypted", false),
            spamScore = if (o.has("spam_score")) o.optInt("spam_score") else null,
            messageId = o.optString("message_id", ""),
            attachments = attachments
        )
    }

    fun markRead(token: String, id: String) {
        // runCatching swallows every exception, and the status is not checked, so marking a
        // message read never reports a failure to the caller.
        runCatching {
            postJson("$API_BASE/mailbox/messages/$id/read", "{}", token)
        }
    }

    fun deleteMessage(token: String, id: String) {
        // Goes through requestJson with no body, so the DELETE carries an empty JSON body. 200 and
        // 204 both count as success.
        val (code, text) = requestJson("DELETE", "$API_BASE/mailbox/messages/$id", token)
        if (code != 200 && code != 204) {
            val msg = try { JSONObject(text).optString("error") } catch (_: Exception) { "" }
            throw ApiException(msg.ifEmpty { "Could not delete" }, code)
        }
    }

    fun permanentDelete(token: String, id: String) {
        // Unlike deleteMessage, which uses DELETE, permanent removal is a POST to its own
        // endpoint.
        val (code, text) = postJson("$API_BASE/mailbox/messages/$id/permanent", "{}", token)
        if (code != 200 && code != 204) {
            val msg = try { JSONObject(text).optString("error") } catch (_: Exception) { "" }
            throw ApiException(msg.ifEmpty { "Could not delete permanently" }, code)
        }
    }

    fun emptyTrash(token: String) {
        val (code, text) = postJson("$API_BASE/mailbox/trash/empty", "{}", token)
        if (code != 200 && code != 204) {
            val msg = try { JSONObject(text).optString("error") } catch (_: Exception) { "" }
            throw ApiException(msg.ifEmpty { "Could not empty trash" }, code)
        }
    }

    fun markUnread(token: String, id: String) {
        // Like markRead, failures of every kind are discarded.
        runCatching {
            postJson("$API_BASE/mailbox/messages/$id/unread", "{}", token)
        }
    }

    /**
     * The request carries no desired state, so the server flips the star. Calling it twice
     * restores the original state.
     */
    fun toggleStar(token: String, id: String) {
        val (code, text) = postJson("$API_BASE/mailbox/messages/$id/star", "{}", token)
        if (code != 200) {
            val msg = try { JSONObject(text).optString("error") } catch (_: Exception) { "" }
            throw ApiException(msg.ifEmpty { "Could not update star" }, code)
        }
    }

    fun moveMessage(token: String, id: String, targetFolderId: String) {
        val body = JSONObject().put("target_folder_id", targetFolderId).toString()
        val (code, text) = postJson("$API_BASE/mailbox/messages/$id/move", body, token)
        if (code != 200) {
            val msg = try { JSONObject(text).optString("error") } catch (_: Exception) { "" }
            throw ApiException(msg.ifEmpty { "Could not move message" }, code)
        }
    }

    /**
     * Shared by getAccount, updateAccount and uploadAvatar; missing fields become "".
     */
    private fun parseAccount(j: JSONObject): Account = Account(
        email = j.optString("email", ""),
        displayName = j.optString("display_name", ""),
        personalEmail = j.optString("personal_email", ""),
        avatarUrl = j.optString("avatar_url", "")
    )

    private fun getBytes(url: String, token: String): Pair<Int, ByteArray?> {
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .build()
        // use closes the response even though the function returns from inside the block. The
        // bytes are read fully before closing, and a missing body gives null.
        client.newCall(request).execute().use { resp ->
            return resp.code to resp.body?.bytes()
        }
    }

    /**
     * Same as getBytes but without the Authorization header, for hosts outside the API origin.
     */
    private fun getBytesWithoutAuth(url: String): Pair<Int, ByteArray?> {
        val request = Request.Builder()
            .url(url)
            .build()
        client.newCall(request).execute().use { resp ->
            return resp.code to resp.body?.bytes()
        }
    }

    private fun isApiOrigin(url: String): Boolean {
        val target = url.toHttpUrlOrNull() ?: return false
        val root = API_ROOT.toHttpUrl()
        // HttpUrl fills in the scheme's default port, so a URL with an explicit :443 still matches
        // an https root that has none.
        return target.scheme == root.scheme && target.host == root.host && target.port == root.port
    }

    fun getAccount(token: String): Account {
        val (code, text) = getJson("$API_BASE/account", token)
        if (code != 200) throw ApiException("Could not load account", code)
        return parseAccount(JSONObject(text))
    }

    fun updateAccount(token: String, displayName: String?, personalEmail: String?): Account {
        // Only non-null arguments are sent, so passing null leaves that setting unchanged; passing
        // both as null posts "{}".
        val body = JSONObject().apply {
            if (displayName != null) put("display_name", displayName)
            if (personalEmail != null) put("personal_email", personalEmail)
        }
        val (code, text) = postJson("$API_BASE/account", body.toString(), token)
        if (code != 200) {
            val msg = try { JSONObject(text).optString("error") } catch (_: Exception) { "" }
            throw ApiException(msg.ifEmpty { "Could not update account" }, code)
        }
        return parseAccount(JSONObject(text))
    }

    fun changePassword(token: String, currentPassword: String, newPassword: String) {
        val body = JSONObject()
            .put("current_password", currentPassword)
            .put("new_password", newPassword)
            .toString()
        val (code, text) = postJson("$API_BASE/account/password", body, token)
        if (code != 200) {
            val msg = try { JSONObject(text).optString("error") } catch (_: Exception) { "" }
            throw ApiException(msg.ifEmpty { "Could not change password" }, code)
        }
    }

    /**
     * Upload a JPEG avatar as a multipart file field and return the updated account.
     */
    fun uploadAvatar(token: String, jpegBytes: ByteArray): Account {
        // The server receives the image in a form field named "file" with the fixed file name
        // avatar.jpg. The bytes are not checked to be JPEG here.
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", "avatar.jpg", jpegBytes.toRequestBody("image/jpeg".toMediaType()))
            .build()
        val request = Request.Builder()
            .url("$API_BASE/account/avatar")
            .post(multipart)
            .header("Authorization", "Bearer $token")
            .build()
        // The body is read inside use so that the response is closed on both the throwing path and
        // the returning path.
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.code != 200) {
                val msg = try { JSONObject(text).optString("error") } catch (_: Exception) { "" }
                throw ApiException(msg.ifEmpty { "Upload failed" }, resp.code)
            }
            return parseAccount(JSONObject(text))
        }
    }

    /**
     * Resolve an avatar URL (absolute, relative, or a data: URL) into raw bytes.
     * URLs on the API host are fetched with the auth header, other hosts without it;
     * data: URLs are decoded inline.
     */
    fun fetchAvatarBytes(token: String, url: String): ByteArray? {
        if (url.isEmpty()) return null
        if (url.startsWith("data:")) {
            // Everything after the first comma is decoded as Base64, whatever the media-type
            // prefix says. A URL with no comma, or a payload that fails to decode, gives null.
            val comma = url.indexOf(',')
            if (comma < 0) return null
            return runCatching { Base64.decode(url.substring(comma + 1), Base64.DEFAULT) }.getOrNull()
        }
        // A relative path is joined straight onto API_ROOT. For example, "/avatars/u1.jpg" becomes
        // API_ROOT + "/avatars/u1.jpg", so it needs its leading slash.
        val fullUrl = if (url.startsWith("http")) url else API_ROOT + url
        // The choice of helper decides whether the bearer token is attached to this request.
        val (code, bytes) = if (isApiOrigin(fullUrl)) {
            getBytes(fullUrl, token)
        } else {
            getBytesWithoutAuth(fullUrl)
        }
        return if (code == 200) bytes else null
    }

    /**
     * Suggestions are best-effort: every non-200 status or missing array returns an empty list,
     * and fields that are absent come back as "".
     */
    fun suggest(token: String, q: String): List<RecipientSuggestion> {
        val encoded = Uri.encode(q)
        val (code, text) = getJson("$API_BASE/mailbox/suggest?q=$encoded", token)
        if (code != 200) return emptyList()
        val arr = JSONObject(text).optJSONArray("suggestions") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            RecipientSuggestion(
                email = o.optString("email"),
                name = o.optString("name"),
                avatarUrl = o.optString("avatar_url")
            )
        }
    }

    private fun toRecipientArray(s: String): JSONArray {
        val a = JSONArray()
        s.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { a.put(it) }
        return a
    }

    /** Send a mail with optional attachments; failures carry the server's reason. */
    fun send(
        token: String,
        to: String,
        cc: String = "",
        bcc: String = "",
        subject: String,
        body: String,
        attachments: List<OutgoingAttachment> = emptyList(),
        inReplyTo: String = ""
    ) {
        // Each attachment is sent inline as already-encoded Base64 text in the same JSON request
        // as the message.
        val attArray = JSONArray()
        for (att in attachments) {
            attArray.put(
                JSONObject()
                    .put("filename", att.filename)
                    .put("mime", att.mime)
                    .put("data", att.base64)
            )
        }

        val json = JSONObject()
            .put("to", toRecipientArray(to))
            .put("cc", toRecipientArray(cc))
            .put("bcc", toRecipientArray(bcc))
            .put("subject", subject)
            .put("body", body)
            .put("is_html", false)
            .put("attachments", attArray)
        if (inReplyTo.isNotEmpty()) json.put("in_reply_to", inReplyTo)
        val (code, text) = postJson("$API_BASE/mailbox/send", json.toString(), token)
        // The body is parsed before the status check so that both the error path and the success
        // path can read status and the failed list. A body that is not JSON leaves resp null.
        val resp = try { JSONObject(text) } catch (_: Exception) { null }
        val status = resp?.optString("status").orEmpty()
        val failed = resp?.optJSONArray("failed")
        // For a non-2xx status, the message is chosen in order: the server's error field, then the
        // per-recipient reasons, then a generic text with the status code.
        if (code !in listOf(200, 201, 202)) {
            val errorMsg = resp?.optString("error").orEmpty()
            val reason = failureReason(failed)
            throw ApiException(
                when {
                    errorMsg.isNotEmpty() -> errorMsg
                    reason.isNotEmpty() -> "Not delivered: $reason"
                    else -> "Could not send (error $code)"
                },
                code
            )
        }
        // Even a 2xx status can report that delivery failed for everyone; this is raised as an
        // ordinary ApiException.
        if (status == "failed") {
            val reason = failureReason(failed)
            throw ApiException(
                if (reason.isNotEmpty()) "Not delivered: $reason" else "Not delivered",
                code
            )
        }
        // Partial delivery throws its own exception type so that callers can tell it apart from a
        // total failure. Any other status value, including a missing one, returns normally.
        if (status == "partial") {
            val reason = failureReason(failed)
            throw PartialDeliveryException(
                if (reason.isNotEmpty()) "Some recipients failed: $reason" else "Some recipients failed"
            )
        }
    }

    /**
     * Summarises at most the first three failures. For example, five entries [a: r1, b: r2, c
     * without a reason, …] give "a — r1; b — r2; c; +2 more", and an entry without a recipient is
     * shown as "recipient".
     */
    private fun failureReason(failed: JSONArray?): String {
        if (failed == null || failed.length() == 0) return ""
        val sb = StringBuilder()
        val n = minOf(failed.length(), 3)
        for (i in 0 until n) {
            // Non-object entries among the first three are skipped but still count toward the "+N
            // more" total, which always counts from the full length minus 3.
            val f = failed.optJSONObject(i) ?: continue
            val rcpt = f.optString("recipient").ifEmpty { "recipient" }
            val reason = f.optString("reason")
            if (sb.isNotEmpty()) sb.append("; ")
            sb.append(rcpt)
            if (reason.isNotEmpty()) sb.append(" — ").append(reason)
        }
        if (failed.length() > 3) sb.append("; +").append(failed.length() - 3).append(" more")
        return sb.toString()
    }
}
