/*
 * Builds the symbol store base URL from configuration and posts JSON payloads to endpoints under
 * it with OkHttp. OkHttpNetworkService joins that base with each endpoint's path. postJson reports
 * the outcome as a Boolean rather than throwing on I/O failure.
 */
package io.embrace.android.gradle.swazzler.network

import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.Logger
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal const val HEADER_APP_ID = "X-EM-AID"

internal fun Context.getBaseUrl(): String {
    val host = config.symbolStoreHostUrl
    return if (host.startsWith("http://") || host.startsWith("https://")) {
        host
    } else {
        "https://$host"
    }
}

private val MEDIA_TYPE_JSON = "application/json".toMediaType()

internal class OkHttpNetworkService(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val muteLogs: Boolean = false
) : NetworkService {

    private val logger = Logger.newLogger(OkHttpNetworkService::class.java)

    override fun postJson(endpoint: EmbraceEndpoint, json: String, appId: String?): Boolean {
        // Plain string concatenation, so no slash is inserted between the base and the endpoint
        // path.
        val url = baseUrl + endpoint.url
        val request = Request.Builder()
            .url(url)
            .post(json.toRequestBody(MEDIA_TYPE_JSON))
            .apply { if (appId != null) addHeader(HEADER_APP_ID, appId) }
            .build()
        return try {
            // use closes the response. A non-success status returns false, logged unless muteLogs
            // is set.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful && !muteLogs) {
                    logger.warn("Post to $url answered with status ${response.code}")
                }
                response.isSuccessful
            }
        } catch (e: IOException) {
            if (!muteLogs) {
                logger.warn("Post to $url failed: ${e.message}")
            }
            false
        }
    }
}
