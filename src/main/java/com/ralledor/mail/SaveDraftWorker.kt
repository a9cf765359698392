/*
 * Saves the composed message as a draft through ApiClient and returns the id the call yields, or
 * null.
 */
package com.ralledor.mail

/**
 * Passes the activity's current draftId, which persistDraftCoroutine sets after each successful
 * save.
 */
internal val ComposeActivity.saveDraftWorker: suspend (
    token: String,
    tos: List<String>,
    ccs: List<String>,
    bccs: List<String>,
    subject: String,
    body: String
) -> String?
    get() = { token, tos, ccs, bccs, subject, body ->
        ApiClient.saveDraft(
            token = token,
            draftId = draftId,
            to = tos,
            cc = ccs,
            bcc = bccs,
            subject = subject,
            body = body
        )
    }
