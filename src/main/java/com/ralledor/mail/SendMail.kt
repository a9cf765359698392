/*
 * Sends the composed message through ApiClient, joining each recipient list into one
 * comma-separated string, e.g. ["a","b"] becomes "a,b".
 */
package com.ralledor.mail

internal val ComposeActivity.sendMail
    get() = fun(token: String, tos: List<String>, ccs: List<String>, bccs: List<String>, subject: String, body: String) {
        // Passes a toList copy of attachments along with the activity's inReplyTo value.
        ApiClient.send(
            token = token,
            to = tos.joinToString(","),
            cc = ccs.joinToString(","),
            bcc = bccs.joinToString(","),
            subject = subject,
            body = body,
            attachments = attachments.toList(),
            inReplyTo = inReplyTo
        )
    }
