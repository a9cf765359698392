/*
 * Immutable attachment record with id, name, Long size and mime string, compared by value.
 */
package com.ralledor.mail

data class AttachmentInfo(val id: String, val name: String, val size: Long, val mime: String)
