/*
 * Looks up quality data for an IP address by sending one HTTP request per known source and reading
 * each reply into an answer. `lookup` moves the work onto the IO dispatcher and hands `askInTurn`
 * a callback that runs `query` for each source. `query` builds the request through the source,
 * waits for it with the `await` extension, and lets the source parse the body. Failed calls, error
 * statuses and empty bodies all turn into null, so the caller simply moves on to the next source.
 */
package com.belnovo.diodos.util

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Looks up quality data for an IP by asking the known [IpQualitySource]s in turn.
 */
object IpQualityLookup {

    /** One source's result: [quality] is the reported data, [inferred] marks data that was derived rather than reported directly. */
    class Answer(val quality: IpQuality, val inferred: Boolean)

    /**
     * One client is shared by every query, so all lookups use the same connection pool and
     * dispatcher.
     */
    private val client = OkHttpClient()

    /** Returns the quality for [ip], or null when no source could answer. */
    suspend fun lookup(ip: String): IpQuality? {
        val quality = withContext(Dispatchers.IO) {
            askInTurn(ip) { source -> query(source, ip) }
        }
        return quality
    }

    /**
     * Asks each source in order. A direct answer wins at once; the first inferred answer is kept as a
     * fallback in case no source answers directly.
     */
    internal suspend fun askInTurn(ip: String, ask: suspend (IpQualitySource) -> Answer?): IpQuality? {
        var fallback: IpQuality? = null
        for (source in IpQualitySource.ALL) {
            // A null answer means this source had nothing to give, so it is skipped and the next
            // source is asked.
            val answer = withContext(Dispatchers.IO) { ask(source) } ?: continue
            // Once a direct answer arrives, the sources after it are never asked.
            if (!answer.inferred) return answer.quality
            if (fallback == null) fallback = answer.quality
        }
        // This is null only when no source answered at all, whether directly or by inference.
        return fallback
    }

    /** Queries one source for [ip]; a failed call or a non-successful response yields null. */
    private suspend fun query(source: IpQualitySource, ip: String): Answer? {
        val response = try {
            // An `onFailure` from `await` is rethrown here as an IOException, and the catch turns
            // it into a null answer.
            client.newCall(source.buildRequest(ip)).await()
        } catch (e: IOException) {
            return null
        }
        // `use` closes the response on every path, including the early null returns inside it.
        return response.use {
            if (!it.isSuccessful) return null
            val body = it.body?.string() ?: return null
            source.parse(body, ip)
        }
    }

    /** Suspends until the call completes; cancelling the coroutine cancels the call. */
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        // The call runs asynchronously on OkHttp's own threads, and the coroutine resumes exactly
        // once from one of the two callbacks.
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                continuation.resume(response) { response.close() }
            }
        })
    }
}
