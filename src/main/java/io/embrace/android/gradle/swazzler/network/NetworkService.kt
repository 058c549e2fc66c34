package io.embrace.android.gradle.swazzler.network

/**
 * Posts the plugin's data to the symbol store.
 */
interface NetworkService {
    /**
     * Posts a JSON body to the endpoint, with the app id header when there is one. Returns whether
     * the store took it; a store that cannot be reached gives false, never an exception.
     */
    fun postJson(endpoint: EmbraceEndpoint, json: String, appId: String?): Boolean
}
