/*
 * Fetches suggestions for the query on the IO dispatcher, then shows them; request exceptions
 * propagate to the caller.
 */
package com.ralledor.mail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ComposeActivity.loadSuggestions(token: String, query: String) {
                val results = withContext(Dispatchers.IO) { ApiClient.suggest(token, query) }
                showSuggestions(results)
            }
