package io.embrace.android.gradle.swazzler.network

/**
 * The symbol store's paths, relative to its base URL.
 */
enum class EmbraceEndpoint(val url: String) {
    /**
     * Every path begins with a slash and is taken under the store's base URL.
     */
    PROGUARD("/v1/upload/mapping"),
    SOURCE_MAP("/v1/upload/sourcemap"),
    NDK_HANDSHAKE("/v1/upload/ndk/handshake"),
    NDK("/v1/upload/ndk"),
    BUILD_STATIC_DATA("/v1/build/static"),
    BUILD_DYNAMIC_DATA("/v1/build/dynamic")
}
