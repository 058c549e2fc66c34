/*
 * Generates an Android string resource file, values/build_info.xml, under
 * <buildDir>/generated/embrace/res/<variantDir>. It holds the variant's app id, NDK flag,
 * Base64-encoded SDK config, build id, build type and flavor. onInit fixes the output directory
 * and exposes it as a file collection built by this task. initializeBuildId must be called before
 * the task runs, because its value is both a task input and a written entry. The @Input and
 * @OutputDirectory getters let Gradle decide whether the task is up to date, and onRun builds the
 * file through writeBuildInfoFile, getValuesContent and handleResValues.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.OutputDirectory;

public class ResourceInjectionTask<
    Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
    extends GradleTask<Variant, AndroidExtension> {

  public static final String NAME = "injectEmbraceResources";

  private static final Logger logger = Logger.newLogger(ResourceInjectionTask.class);

  private static final String BUILD_INFO_APP_ID = "emb_app_id";
  private static final String BUILD_INFO_NDK_ENABLED = "emb_ndk_enabled";
  private static final String BUILD_INFO_SDK_CONFIG = "emb_sdk_config";
  private static final String BUILD_INFO_BUILD_ID = "emb_build_id";
  private static final String BUILD_INFO_BUILD_TYPE = "emb_build_type";
  private static final String BUILD_INFO_BUILD_FLAVOR = "emb_build_flavor";
  private static final String GENERATED_RESOURCE_PATH = "/generated/embrace/res";
  private static final String FILE_BUILD_INFO_XML = "build_info.xml";

  /**
   * Set in onInit. Because the collection is marked builtBy this task, Gradle runs this task
   * before any task that takes the collection as an input.
   */
  public ConfigurableFileCollection generatedResFileCollection;
  private String variantDir;
  private String buildId;
  private File generatedBuildInfoDir; // <buildDir>/generated/embrace/res/<variantDir>

  @Override
  public void onInit(
      final Context context, final AndroidExtension android, final Variant variant)
      throws Exception {
    // Initializing Build info generation directory
    //      ie <buildDir>/generated/embrace/res/<variantDir>
    variantDir = variant.getDirName();
    String generatedResPath = getProject().getBuildDir().getPath() + GENERATED_RESOURCE_PATH;
    generatedBuildInfoDir = new File(generatedResPath, variantDir);
    logger.info(
        "Build info dir generated in the following path: " + generatedBuildInfoDir.getAbsolutePath());
    // Expose the build info directory as a file collection built by this task.
    generatedResFileCollection = context.getProject().files(generatedBuildInfoDir).builtBy(this);
  }

  @Override
  public void onRun() {
    try {
      writeBuildInfoFile();
    } catch (IOException ex) {
      SentryManager.getInstance().sendException(ex);
      throw new TaskException("The build info file generation failed.", ex);
    }
  }

  @OutputDirectory
  public File getBuildInfoOutputDir() {
    return generatedBuildInfoDir;
  }

  @Input
  public String getVariantDir() {
    return variantDir;
  }

  @Input
  EmbraceVariantsConfig.VariantConfiguration getConfigByVariant() {
    return context.getEmbraceVariantsConfig().getConfigurationByVariant(variant);
  }

  @Input
  String getBuildType() {
    return variant.getBuildType().getName();
  }

  @Input
  String getFlavorName() {
    return variant.getFlavorName();
  }

  @Input
  public String getBuildId() {
    return buildId;
  }

  /**
   * Stores the value that getBuildId exposes as a task input and that handleResValues writes as
   * emb_build_id.
   */
  public void initializeBuildId(final String providedBuildId) {
    buildId = providedBuildId;
  }

  private void writeBuildInfoFile() throws IOException {
    File valuesDir = new File(generatedBuildInfoDir, "values");
    // mkdirs returns false when the directory already exists, so the exists check must come first
    // or a rerun would fail.
    if (!valuesDir.exists() && !valuesDir.mkdirs()) {
      throw new IOException(
          String.format("Build info %s directory does not exist and could not be created.",
              valuesDir));
    }
    logger.debug(String.format("Build info %s directory successfully created.", valuesDir));
    String buildInfoXmlContent = getValuesContent();
    logger.debug(String.format("Build info xml content:\n %s", buildInfoXmlContent));
    // The whole file is rewritten on every run, replacing any earlier content.
    Files.asCharSink(new File(valuesDir, FILE_BUILD_INFO_XML), Charsets.UTF_8)
        .write(buildInfoXmlContent);
    logger.debug(String.format("Build info xml file successfully created and updated.", valuesDir));
  }

  private String getValuesContent() {
    StringBuilder sb = new StringBuilder(256);

    // Because the map is a TreeMap, entries come out sorted by key (emb_app_id, emb_build_flavor,
    // emb_build_id, emb_build_type, emb_ndk_enabled, emb_sdk_config). This keeps the file
    // identical whenever the inputs are identical.
    Map<String, String> resValues = handleResValues();

    sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    sb.append("<resources xmlns:tools=\"http://schemas.android.com/tools\">\n");
    sb.append("<!--This file is automatically generated by Embrace-->\n");

    for (Map.Entry<String, String> entry : resValues.entrySet()) {
      sb.append("    <string name=\"").append(entry.getKey()).append("\"");
      sb.append(">").append(entry.getValue()).append("</string>\n");
    }
    sb.append("</resources>\n");

    return sb.toString();
  }

  private Map<String, String> handleResValues() {
    logger.debug("Starting to generate resources values map");

    Map<String, String> resValues = new TreeMap<>();

    resValues.put(BUILD_INFO_APP_ID, getConfigByVariant().getAppId());
    // The boolean is written as the text "true" or "false".
    resValues.put(BUILD_INFO_NDK_ENABLED, String.valueOf(getConfigByVariant().isNdkEnabled()));

    String sdkConfig = getConfigByVariant().getSdkConfig();
    // A null or empty SDK config leaves out the emb_sdk_config entry. Otherwise its UTF-8 bytes
    // are Base64-encoded, so "{}" becomes "e30=".
    if (sdkConfig != null && !sdkConfig.isEmpty()) {
      String encodedConfig = new String(
          Base64.getEncoder().encode(sdkConfig.getBytes(StandardCharsets.UTF_8)));
      resValues.put(BUILD_INFO_SDK_CONFIG, encodedConfig);
    }

    resValues.put(BUILD_INFO_BUILD_ID, buildId);
    resValues.put(BUILD_INFO_BUILD_TYPE, getBuildType());

    // A null or empty flavor name leaves out the emb_build_flavor entry, while the build type
    // entry is always written.
    if (variant.getFlavorName() != null && !variant.getFlavorName().isEmpty()) {
      resValues.put(BUILD_INFO_BUILD_FLAVOR, getFlavorName());
    }
    logger.debug("Resources values map successfully generated");

    return resValues;
  }
}
