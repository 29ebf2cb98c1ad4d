/*
 * Posts protobuf bodies with one OkHttpClient per sender. The request is built once and reused for
 * each try, and each call has its own whole-call timeout. Only an IOException leads to another
 * try, so an HTTP error status comes back as a Response, which the caller must close.
 */
package com.unity3d.mediation.tracking

import com.unity3d.mediation.logger.Logger
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class HttpRequestSender : RequestSender {
    private val client = OkHttpClient()

    /**
     * Posts the bytes as protobuf, trying again while a try gets no response; null when none did.
     */
    fun post(body: ByteArray, url: String, tries: Int, timeoutMs: Long): Response? {
        val request = Request.Builder().url(url).post(body.toRequestBody(PROTOBUF)).build()
        // Tries of zero or less make no call and return null.
        repeat(tries) { attempt ->
            try {
                return client.newCall(request).apply { timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS) }.execute()
            } catch (e: IOException) {
                Logger.info("Try ${attempt + 1} of $tries to post to $url got no response: $e")
            }
        }
        return null
    }

    private companion object {
        val PROTOBUF = "application/x-protobuf".toMediaType()
    }
}
