package io.embrace.android.gradle.swazzler.network

import io.embrace.android.gradle.swazzler.Context

internal const val HEADER_APP_ID = "X-EM-AID"

internal fun Context.getBaseUrl(): String {
    val host = config.symbolStoreHostUrl
    return if (host.startsWith("http://") || host.startsWith("https://")) {
        host
    } else {
        "https://$host"
    }
}
