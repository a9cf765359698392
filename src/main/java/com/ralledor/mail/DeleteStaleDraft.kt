/*
 * Deletes a draft through ApiClient, returning any thrown exception as a failed Result.
 */
package com.ralledor.mail

internal val ComposeActivity.deleteStaleDraft
    get() = fun(staleToken: String, staleDraft: String): Result<Unit> = runCatching {
        ApiClient.deleteDraft(staleToken, staleDraft)
    }
