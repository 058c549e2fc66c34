package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.NetworkService

/**
 * Sends the build telemetry as JSON. A store that cannot be reached is logged by the network
 * service and the build goes on.
 */
class BuildDataSender(
    private val networkService: NetworkService,
    private val gson: Gson
) {
    /**
     * The app id may be null, and then no header is sent.
     */
    fun sendStaticData(staticData: BuildStaticData): Boolean =
        networkService.postJson(EmbraceEndpoint.BUILD_STATIC_DATA, gson.toJson(staticData), staticData.appId)

    /**
     * No app id is sent with the dynamic data. It is tied to the static data by metadataRequestId.
     */
    fun sendDynamicData(buildCheckpoints: BuildCheckpoints): Boolean =
        networkService.postJson(EmbraceEndpoint.BUILD_DYNAMIC_DATA, gson.toJson(buildCheckpoints), null)
}
