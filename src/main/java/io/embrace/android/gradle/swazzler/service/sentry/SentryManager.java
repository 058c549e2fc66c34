package io.embrace.android.gradle.swazzler.service.sentry;

import com.android.build.gradle.AppExtension;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData;
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticDataCollector;
import io.embrace.android.gradle.swazzler.util.AgpVersion;
import io.embrace.android.gradle.swazzler.util.SystemWrapper;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.Message;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.Project;

import wellenia.BuildConfig;

/**
 * Process-wide wrapper around the static Sentry client. Tags set here apply to every event sent
 * afterwards.
 */
public class SentryManager {

  private static final Logger logger = Logger.newLogger(SentryManager.class);
  private static SentryManager instance;
  public static final String SENTRY_TAG_APP_ID = "app-id";
  public static final String SENTRY_TAG_API_TOKEN = "api-token";
  public static final String SENTRY_TAG_GRADLE_VERSION = "gradle-version";
  public static final String SENTRY_TAG_AGP_VERSION = "gradle-plugin-version";
  public static final String SENTRY_TAG_SWAZZLE_VERSION = "swazzle-version";
  public static final String SENTRY_TAG_VARIANT = "variant";

  private static final String DSN =
      "https://SENTRY_PUBLIC_KEY@sentry.example/41";
  private static final int FLUSH_TIMEOUT_MS = 5000;

  /**
   * The constructor is private so that Sentry.init runs once, through getInstance.
   */
  private SentryManager() {
    initSentry();
  }

  /**
   * Used to get the Singleton instance of Sentry manager
   */
  public static synchronized SentryManager getInstance() {
    if (instance == null) {
      instance = new SentryManager();
    }
    return instance;
  }

  /**
   * Performs initial setup of Sentry.
   *
   * The initial setup does not include info from projects that can be added later after a tag is
   * available.
   */
  private void initSentry() {
    Sentry.init(
        options -> {
          options.setDsn(DSN);
          options.addInAppInclude("io.embrace");
          options.setEnvironment(BuildConfig.ENV);
          options.setFlushTimeoutMillis(FLUSH_TIMEOUT_MS);
          options.setRelease(BuildConfig.VERSION);
          options.setTracesSampleRate(1.0);
        });
  }

  /**
   * Adds the Gradle and Android Gradle plugin version tags to Sentry.
   *
   * @param project the base project of the build
   */
  public static void initializeForProject(Project project) {
    // Throwable is caught so that a failure to read the version can never fail the build.
    try {
      SentryManager sentry = SentryManager.getInstance();
      sentry.addTag(SENTRY_TAG_GRADLE_VERSION,
                    project.getGradle().getGradleVersion());
      sentry.addTag(SENTRY_TAG_AGP_VERSION,
                    AgpVersion.CURRENT.INSTANCE.getVersion().toString());
    } catch (Throwable exc) {
      logger.warn("Failed to fully initialize Sentry with all tags", exc);
    }
  }

  /**
   * Adds static data to Sentry discoverable later once an error occurs.
   *
   * @param project the base project of the build
   * @param context the current context of the build
   * @param android the android extension
   * @param systemWrapper used for getting properties.
   */
  public void addStaticDataTags(Project project, Context context, AppExtension android,
                                SystemWrapper systemWrapper) {
    // Every failure is logged and ignored, so tags may be partly set.
    try {
      // retrieve the static execution build data
      BuildStaticData staticData = new BuildStaticDataCollector(project, context,
                                                                android, systemWrapper)
          .buildStaticData();

      // update sentry with the static build data
      addTag("build_cache_enabled", staticData.isBuildCacheEnabled());
      addTag("agp_cache_enabled", staticData.isAgpCacheEnabled());
      addTag("config_cache_enabled", staticData.isConfigCacheEnabled());
      addTag("gradle_command", staticData.getUserGradleCommand());
      addTag("parallel_exec_enabled", staticData.isGradleParallelExecutionEnabled());
      addTag("jvm_args", staticData.getJvmArgs());
      addTag("operating_system", staticData.getOperatingSystem());
      addTag("build_env", staticData.getBuildEnvironment());
      addTag("jre_version", staticData.getJreVersion());
      addTag("jdk_version", staticData.getJdkVersion());
    } catch (Throwable exc) {
      logger.warn("Failed to set static data on Sentry, continuing...", exc);
    }
  }

  public static void setAppSentryTags(String apiToken, String appId, String variant) {
    // Only the first 8 characters of the token are kept, followed by a fixed mask. A token shorter
    // than 8 characters throws StringIndexOutOfBoundsException.
    String obfuscatedApiToken =
        apiToken.substring(0, 8).concat("************************");

    // Tag keys include the variant, for example "api-token-release", so each variant keeps its own
    // values.
    SentryManager.getInstance()
        .addTag(String.format("%s-%s", SENTRY_TAG_API_TOKEN, variant), obfuscatedApiToken);
    SentryManager.getInstance().addTag(String.format("%s-%s", SENTRY_TAG_APP_ID, variant), appId);
  }

  /**
   * Null or blank keys are dropped. A null value is stored as the text "null".
   */
  public synchronized void addTag(Object key, Object value) {
    if (key == null) {
      return;
    }

    String tagKey = key.toString();

    if (StringUtils.isNotBlank(tagKey)) {
      Sentry.setTag(tagKey, String.valueOf(value));
    }
  }

  public synchronized void addBreadcrumb(String message) {
    Sentry.addBreadcrumb(message);
  }

  /**
   * The client's own exceptions are caught here, because this runs on error paths and a second
   * exception would hide the first.
   */
  public synchronized void sendException(Throwable throwable) {
    try {
      if (throwable != null) {
        Sentry.captureException(throwable);
      }
    } catch (Exception e) {
      // The Sentry client itself may throw a runtime exception.
      logger.error("An exception was thrown by the Sentry client while attempting "
          + "to send an exception.", e);
    }
  }

  /**
   * Tags set on the event apply to this event only, unlike addTag.
   */
  public void sendEvent(SentryLevel level, String message, String appId, String swazzlerVersion,
                        String variant) {
    SentryEvent event = new SentryEvent();
    Message eventMessage = new Message();
    eventMessage.setMessage(message);
    event.setMessage(eventMessage);
    event.setLevel(level);
    event.setTag(SENTRY_TAG_APP_ID, appId);
    event.setTag(SENTRY_TAG_SWAZZLE_VERSION, swazzlerVersion);
    event.setTag(SENTRY_TAG_VARIANT, variant);

    Sentry.captureEvent(event);
  }
}
