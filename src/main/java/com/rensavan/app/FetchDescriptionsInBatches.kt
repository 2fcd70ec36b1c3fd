/*
 * Fills in missing movie details in groups of five, running each group's detail requests in
 * parallel on the IO dispatcher before refreshing that group's rows on the main thread.
 */
package com.rensavan.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

internal suspend fun fetchDescriptionsInBatches(
    scope: CoroutineScope,
    needDesc: List<Movie>,
    batchClient: OkHttpClient,
    fragment: SearchFragment,
) {
    needDesc.chunked(5).forEach { batch ->
        val deferreds = batch.map { movie ->
            scope.async(Dispatchers.IO) {
                fetchMissingDescriptionsDetail(movie, batchClient)
            }
        }
        // Waits for the whole batch, so the row refresh below sees every movie in it already
        // updated.
        deferreds.awaitAll()
        withContext(Dispatchers.Main) {
            updateMissingDescriptionRows(fragment, batch)
        }
    }
}
