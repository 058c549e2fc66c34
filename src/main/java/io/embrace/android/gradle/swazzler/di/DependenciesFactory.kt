/*
 * Lazily builds and caches the network and build-reporting dependencies as process-wide
 * singletons. The chain runs buildDataSender → networkServiceLogMuted →
 * okHttpClientQuickResponsive → okHttpDefaultClient, and Gson is created on demand. Set context
 * before first touching networkService, networkServiceLogMuted or buildDataSender, or the lateinit
 * read throws UninitializedPropertyAccessException.
 */
package io.embrace.android.gradle.swazzler.di

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.network.OkHttpNetworkService
import io.embrace.android.gradle.swazzler.network.getBaseUrl
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildDataSender
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import java.time.Duration
import okhttp3.OkHttpClient

// Call timeout in milliseconds for the quick responsive client
private const val SHORT_NETWORK_CALL_TIMEOUT = 3000L

internal object DependenciesFactory {

  /**
   * The context is read once, on first access, so reassigning it later does not change the cached
   * service.
   */
  val networkService: NetworkService by lazy { initializeNetworkService(context) }
  val networkServiceLogMuted: NetworkService by lazy {
    initializeNetworkService(context, true)
  }
  val buildDataSender: BuildDataSender by lazy { initializeBuildDataSender() }

  @JvmField
  val systemWrapper = SystemWrapper()
  lateinit var context: Context

  private val okHttpDefaultClient: OkHttpClient by lazy { initializeOkHttpClient() }
  private val okHttpClientQuickResponsive: OkHttpClient by lazy {
    initializeOkHttpClientQuickResponsive()
  }
  private val gson: Gson by lazy { initializeGson() }

  /**
   * Both network services share the one quick-responsive client, with its 3000 ms call timeout,
   * and take their base URL from the given context.
   */
  internal fun initializeNetworkService(context: Context, muteLogs: Boolean = false): OkHttpNetworkService =
      OkHttpNetworkService(okHttpClientQuickResponsive, context.getBaseUrl(), muteLogs)

  internal fun initializeOkHttpClient(): OkHttpClient {
    return OkHttpClient()
  }

  internal fun initializeOkHttpClientQuickResponsive(): OkHttpClient {
    // newBuilder() shares the default client's connection pool and dispatcher. Only the whole-call
    // timeout is overridden here.
    return okHttpDefaultClient.newBuilder()
        .callTimeout(Duration.ofMillis(SHORT_NETWORK_CALL_TIMEOUT))
        .build()
  }

  internal fun initializeGson(): Gson {
    return Gson()
  }

  internal fun initializeBuildDataSender(): BuildDataSender {
    return BuildDataSender(networkServiceLogMuted, gson)
  }
}
