package com.ralledor.mail

/**
 * A file picked in compose, read whole: bytes for the size checks, base64 for ApiClient.send.
 * size is a Long, so compose's byte totals add up without Int overflow.
 */
data class OutgoingAttachment(
    val filename: String,
    val mime: String,
    val bytes: ByteArray,
    val base64: String,
) {
    val size: Long get() = bytes.size.toLong()
}
