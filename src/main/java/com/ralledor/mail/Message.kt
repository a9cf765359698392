package com.ralledor.mail

/** A mail message summary with the headers used for threading. */
data class Message(
    val id: String,
    val sender: String,
    val subject: String,
    val preview: String,
    var flags: Int,
    val isHtml: Boolean,
    val timestamp: Long,
    val senderName: String = "",
    val hasAttachments: Boolean = false,
    val isEncrypted: Boolean = false,
    val isE2e: Boolean = false,
    val messageIdHeader: String = "",
    val inReplyToHeader: String = "",
    val referencesHeader: String = "",
    val threadCount: Int = 1
) {
    val displayName: String
        get() = if (senderName.isNotBlank()) senderName
        else sender.substringBefore("@").ifEmpty { sender }.replaceFirstChar { it.uppercase() }

    /** First referenced message id (the thread root), or the normalized subject when no id is referenced. */
    val threadKey: String
        get() {
            val ref = buildString {
                if (referencesHeader.isNotBlank()) append(referencesHeader)
                if (inReplyToHeader.isNotBlank()) append(inReplyToHeader)
            }.trim()
            if (ref.isNotEmpty()) {
                // References lists the thread root first, then In-Reply-To follows, so every reply
                // of a thread agrees on one key: "<a@y> <b@x>" gives "ref:a@y".
                val ids = ref.split("[\\s<>,]+".toRegex())
                    .map { it.trim() }
                    .filter { it.contains("@") }
                if (ids.isNotEmpty()) return "ref:${ids.first()}"
            }
            return "subj:${normalizeSubject(subject)}"
        }

    companion object {
        // Reply/forward prefixes such as "Re:", "Fwd:", "AW: [list]:", possibly repeated
        private val PREFIX = Regex("^\\s*((re|fw|fwd|aw|sv|vs|antw|res)\\s*(\\[[^\\]]*\\])?\\s*:\\s*)+",
            RegexOption.IGNORE_CASE)

        fun normalizeSubject(raw: String): String {
            // Strips repeated reply prefixes and case: "Re: FWD: Hello" gives "hello".
            return PREFIX.replace(raw, "").trim().lowercase()
        }
    }
}
