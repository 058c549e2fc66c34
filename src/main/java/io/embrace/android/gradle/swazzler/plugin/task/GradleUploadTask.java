/*
 * Base for tasks that upload build data to the symbol store. onRun loads the variant's app id and
 * API token from the Embrace variants config, and the build id from the build info, and fails the
 * task when any of them is blank. executeUpload then posts a request carrying the app id header
 * and passes the outcome to an UploadResponse callback. onRun must run before executeUpload,
 * because the header value comes from the appId field that onRun sets. getStoreBaseUrl makes sure
 * the configured host starts with an http or https scheme.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

public abstract class GradleUploadTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
    extends GradleTask<Variant, AndroidExtension> {

  static final String KEY_APP_ID = "app";
  static final String KEY_API_TOKEN = "token";
  static final String KEY_BUILD_ID = "id";
  static final String KEY_MAPPING_FILE = "file";
  static final String HEADER_APP_ID = "X-EM-AID";

  private static final Logger logger = Logger.newLogger(GradleUploadTask.class);

  String appId;
  String apiToken;
  String buildId;
  String urlSymbolUpload;

  /**
   * Fills appId, apiToken and buildId, then fails the task if one is blank. Checks go in the order
   * app id, token, build id, so only the first blank value is reported.
   */
  @Override
  public void onRun() {
    try {
      appId = context.getEmbraceVariantsConfig()
          .getConfigurationByVariant(variant)
          .getAppId();
      apiToken = context.getEmbraceVariantsConfig()
          .getConfigurationByVariant(variant)
          .getApiToken();
    } catch (Exception e) {
      throw new TaskException("App id or api token is null or blank.", e);
    }
    // This fetch sits outside the try, so a failure here propagates unwrapped. A blank build id
    // throws at once, without the error log that the other two blank cases write.
    buildId = context.getBuildInfo(variant).getBuildId();

    String errorMsg = null;
    if (StringUtils.isBlank(appId)) {
      errorMsg = PluginErrorMessages.getNotSetAppIdError();
    } else if (StringUtils.isBlank(apiToken)) {
      errorMsg = PluginErrorMessages.getNotSetApiTokenError();
    } else if (StringUtils.isBlank(buildId)) {
      throw new TaskException("Build ID is null or blank.");
    }

    if (errorMsg != null) {
      logger.error(errorMsg);
      throw new TaskException(errorMsg);
    }
  }

  void executeUpload(String url, RequestBody requestBody, UploadResponse callback)
      throws IOException, TaskException {
    logger.debug("Preparing request for task to " + url);
    Request request =
        new Request.Builder()
            .url(url)
            .addHeader(HEADER_APP_ID, appId)
            .post(requestBody)
            .build();
    logger.debug("Executing HTTP call");

    // Try-with-resources closes the response as soon as the callback returns, so onResponse must
    // read the body before it returns.
    try (Response response = context.getOkHttpClient().newCall(request).execute()) {
      if (!response.isSuccessful()) {
        final int statusCode = response.code();
        logger.debug("Response was not successful, status " + response.code());
        // A 403 is treated as bad credentials and fails the task. Every other unsuccessful status
        // goes to the callback instead of throwing.
        if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
          String authMsg = PluginErrorMessages.getInvalidApiTokenError(appId, apiToken);
          logger.error(authMsg);
          throw new TaskException(authMsg);
        }
        String errorMsg = String.format(
            "Skipping upload since upload service returned status code: %d", statusCode);

        // Only 4xx and 5xx response bodies are appended. For example, status 500 with body "oops"
        // gives "...status code: 500 error: oops", while a non-2xx status below 400 keeps the bare
        // message.
        if (statusCode >= 400) {
          ResponseBody body = response.body();
          if (body != null) {
            String responseMsg = body.string();
            if (responseMsg != null) {
              logger.debug("Response raw body: " + responseMsg);
              errorMsg = String.format("%s error: %s", errorMsg, responseMsg);
            }
          }
        }
        callback.onError(errorMsg, statusCode);
      } else {
        logger.debug("Response was successful, status " + response.code());
        callback.onResponse(response.body());
      }
    }
  }

  String getStoreBaseUrl(Context context) {
    String host = context.getConfig().getSymbolStoreHostUrl();
    if (!host.startsWith("http://") && !host.startsWith("https://")) {
      return "https://" + host;
    }
    return host;
  }

  /**
   * An IOException thrown by onResponse propagates out of executeUpload. onError receives the
   * composed message together with the HTTP status.
   */
  interface UploadResponse {
    void onResponse(ResponseBody body) throws IOException;
    void onError(String errorMessage, int statusCode);
  }
}
