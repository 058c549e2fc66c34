/*
 * Packs a React Native JavaScript bundle and its source map into one gzip-compressed JSON file and
 * uploads it to the SOURCE_MAP endpoint for one application variant. onRun skips debuggable build
 * types. It then resolves the bundle through getBundleFile and the source map through
 * getSourceMapFile, falling back to getSourceMapFileReactNative when the project has a react
 * property. generateBundleZipFile reads both files as UTF-8 and writes the compressed JSON under
 * the build directory's outputs/embrace folder. uploadBundleFiles then posts that file with the
 * inherited app id, token and build id. Failures are reported to SentryManager and logged but do
 * not fail the task.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.gradle.api.Task;
import org.gradle.api.file.FileCollection;
import org.json.simple.JSONObject;

import static io.embrace.android.gradle.swazzler.constant.HttpConstants.MEDIA_TYPE_TEXT_PLAIN;
import static java.lang.String.format;
import static org.apache.commons.lang3.StringUtils.capitalize;
import static org.apache.commons.lang3.StringUtils.isBlank;

public class EmbraceRNSourcemapGeneratorTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension> extends GradleUploadTask<Variant, AndroidExtension> {

    // ---------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------

    public static final String NAME = "embraceRNSourcemapGeneratorFor";
    /**
     * Name of the generated output file and of the uploaded part; its bytes are gzip data despite
     * the .json suffix.
     */
    private static final String FILE_NAME_SOURCE_MAP_JSON= "sourcemap.json";
    /**
     * Source map file name looked for first, directly under generated/sourcemaps.
     */
    private static final String SOURCE_MAP_NAME= "android-embrace.bundle.map";
    /**
     * Fallback source map name, used when react.bundleAssetName is unset or empty.
     */
    private static final String DEFAULT_REACT_NATIVE_SOURCE_MAP_NAME= "index.android.bundle.map";
    /**
     * JSON keys under which the bundle text and the source map text are stored.
     */
    private static final String KEY_NAME_BUNDLE = "bundle";
    private static final String KEY_NAME_SOURCE_MAP = "sourcemap";
    /**
     * Property read from the bundle task to find its output folder when the react properties give
     * no bundle directory.
     */
    private static final String GENERATED_ASSETS_FOLDERS = "generatedAssetsFolders";
    private static final String REACT_PROPERTY = "react";
    private static final String REACT_EXTRA_PACKAGER_ARGS = "extraPackagerArgs";
    /**
     * Only used to detect a deprecated extraPackagerArgs entry; it does not change where the
     * source map is looked for.
     */
    private static final String SOURCEMAP_COMMAND_NAME = "--sourcemap-output";
    private static final String BUNDLE_ASSET_NAME =  "bundleAssetName";
    private static final String DEFAULT_BUNDLE_NAME = "index.android.bundle";

    private static final Logger logger = Logger.newLogger(EmbraceRNSourcemapGeneratorTask.class);

    // ---------------------------------------------------------------
    // Lifecycle methods
    // ---------------------------------------------------------------

    @Override
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant) {
        urlSymbolUpload = getStoreBaseUrl(context) + EmbraceEndpoint.SOURCE_MAP.getUrl();
        logger.debug(format("urlSymbolUpload=%s", urlSymbolUpload));
    }

    @Override
    public void onRun() {
        super.onRun();
        // Debuggable build types return before any file lookup or upload, so nothing is generated
        // or reported for them.
        if(variant.getBuildType().isDebuggable()) {
            logger.warn(format("The variant %s is debuggable, skipping bundle upload",variant.getName()));
            return;
        }
        try {
            logger.info(format("Starting React native artifacts upload task {app-id=%s, build-id=%s}.", appId, buildId));
            File bundleFile = getBundleFile();
            // Stays null when the project has no react property, which also disables the source
            // map fallback below.
            Map<String, ?> reactProps = null;

            if (getProject().hasProperty(REACT_PROPERTY)) {
                reactProps = (Map<String, ?>) getProject().property(REACT_PROPERTY);
                if (reactProps.containsKey(REACT_EXTRA_PACKAGER_ARGS)) {
                    List<String> extraPackagerArgValues = (List<String>) reactProps.get(REACT_EXTRA_PACKAGER_ARGS);
                    for (String item : extraPackagerArgValues) {
                        // Only logs a deprecation warning for the first matching argument; the
                        // loop stops there.
                        if (item.contains(SOURCEMAP_COMMAND_NAME)) {
                            logger.warn(format("DEPRECATED: The command %s will be deprecated. Please remove that from your app/build.gradle %s", SOURCEMAP_COMMAND_NAME, REACT_EXTRA_PACKAGER_ARGS));
                            break;
                        }
                    }
                }
            }

            // Primary location, e.g. buildDir/generated/sourcemaps/android-embrace.bundle.map;
            // FileUtils.getFileAtPath may yield null, which triggers the fallback.
            File sourceMapFile = getSourceMapFile();
            if (sourceMapFile == null && reactProps != null) {
                sourceMapFile = getSourceMapFileReactNative();
                logger.debug("Attempting to use sourcemap in backup location: " + sourceMapFile);
            }

            if (bundleFile == null) {
                throw new IllegalArgumentException("Bundle file cannot be null.");
            }

            if (sourceMapFile == null) {
                throw new IllegalArgumentException("SourceMap file cannot be null.");
            }

            // readFile opens both files, so a bundle path that does not exist fails there and
            // surfaces as a TaskException caught below.
            File bundleZipFile = generateBundleZipFile(bundleFile, sourceMapFile);
            uploadBundleFiles(bundleZipFile);

            logger.info("React native files were successfully uploaded.");

        } catch (Exception e) {
            // Do not propagate the exception; upload failures are only reported
            SentryManager.getInstance().sendException(e);
            logger.warn("React native files were not uploaded.", e);
        }
    }

    // ---------------------------------------------------------------
    // Helper methods
    // ---------------------------------------------------------------

    private File getSourceMapFile() {

        String buildDirectoryPath = getProject().getBuildDir().getPath();
        String sourceMapsDirPath = format("%s/generated/sourcemaps", buildDirectoryPath);
        logger.debug(format("Source map file path=%s",sourceMapsDirPath));
        return FileUtils.getFileAtPath(format("%s/%s", sourceMapsDirPath, SOURCE_MAP_NAME));
    }


    private File getSourceMapFileReactNative() {
        // Backup for react-native projects that haven't configured a sourcemap in extraPackagerArgs

        String buildDirectoryPath = getProject().getBuildDir().getPath();
        // The variant's dirName forms the last folder of the fallback path, giving
        // buildDir/generated/sourcemaps/react/<dirName>/index.android.bundle.map by default.
        String identifier = variant.getDirName();
        String sourceMapsDirPath = format("%s/generated/sourcemaps/%s/%s", buildDirectoryPath, REACT_PROPERTY, identifier);
        String sourceMapName =  DEFAULT_REACT_NATIVE_SOURCE_MAP_NAME;

        // Check if the bundle name has been changed in react properties 'bundleAssetName'
        Map<String, ?> reactProps = (Map<String, ?>) getProject().property(REACT_PROPERTY);
        // The react map is read again from the project here. A bundleAssetName of main.jsbundle
        // turns the expected file name into main.jsbundle.map.
        if (reactProps != null) {
            if (reactProps.containsKey(BUNDLE_ASSET_NAME)) {
                String bundleAssetName = (String) reactProps.get(BUNDLE_ASSET_NAME);

                // If bundleAssetName is present try, to match source map
                if(bundleAssetName != null && ! "".equals(bundleAssetName)){
                    // Take the name and join it with '.map' to get the expected sourcemap file.
                    sourceMapName = bundleAssetName+".map";
                }
            }
        }
        return FileUtils.getFileAtPath(format("%s/%s", sourceMapsDirPath, sourceMapName));
    }

    /**
     * Resolves the bundle directory in this order: the react map entry jsBundleDir<Variant>, then
     * the generatedAssetsFolders of the project property bundle<Variant>JsAndAssets, otherwise an
     * empty directory. The file name is react.bundleAssetName or index.android.bundle.
     */
    private File getBundleFile() {
        String bundleAssetName = DEFAULT_BUNDLE_NAME;
        String jsBundleDir = "";
        // For a variant named freeRelease these become bundleFreeReleaseJsAndAssets and
        // jsBundleDirFreeRelease.
        String bundleJsAssetsName = format("bundle%sJsAndAssets",capitalize(variant.getName()));
        String jsBundleDirName = format("jsBundleDir%s", capitalize(variant.getName()));
        logger.debug(format("bundleJsAssetsName=%s / jsBundleDirName=%s", bundleJsAssetsName, jsBundleDirName));

        if (getProject().hasProperty(REACT_PROPERTY)) {
            logger.debug("Project has react properties");
            Map<String, ?> reactProps = (Map<String, ?>) getProject().property(REACT_PROPERTY);

            if (reactProps != null) {
                if (reactProps.containsKey(jsBundleDirName)) {
                    // The value is used through toString, so whatever object is stored there is
                    // turned into a path string.
                    jsBundleDir = reactProps.get(jsBundleDirName).toString();
                    logger.debug(format("jsBundleDir=%s", jsBundleDir));
                }
            }

            if (reactProps != null) {
                if (reactProps.containsKey(BUNDLE_ASSET_NAME)) {
                    bundleAssetName = reactProps.get(BUNDLE_ASSET_NAME).toString();
                    logger.debug(format("bundleAssetName=%s", bundleAssetName));
                }
            }
        } else {
            logger.debug("Project does not have react properties");
        }

        // If the app has not configured the bundle directory path in react properties
        if (jsBundleDir.equals("")) {
            // Reached only when no jsBundleDir entry was found; the bundle task is looked up as a
            // project property of that name.
            if(getProject().hasProperty(bundleJsAssetsName)) {
                // Retrieve the bundle path from the bundle task property generatedAssetsFolders
                Task jsBundleTask = (Task) getProject().property(bundleJsAssetsName);
                if (jsBundleTask.hasProperty(GENERATED_ASSETS_FOLDERS)) {
                    FileCollection generatedAssets = (FileCollection) jsBundleTask.property(GENERATED_ASSETS_FOLDERS);
                    // getAsPath joins all files of the collection with the platform path
                    // separator; with one folder this is just that folder's path.
                    jsBundleDir = generatedAssets.getAsPath();
                    logger.info(format("A custom bundle path wasn't found, it will be retrieved from the assets folder=%s.", jsBundleDir));
                } else logger.debug(format("Property %s not found in task=%s", GENERATED_ASSETS_FOLDERS, jsBundleTask.getName()));
            } else logger.debug(format("Property %s not found in project", bundleJsAssetsName));
        }

        // If jsBundleDir is still empty, Paths.get yields just the bundle name. That relative path
        // is resolved against the process working directory when the file is opened.
        Path bundlePath = Paths.get(jsBundleDir, bundleAssetName);
        logger.info(format("Bundle file path: %s", bundlePath.toString()));

        return bundlePath.toFile();
    }

    private String readFile(File file) throws IOException {
        String result;
        try(FileInputStream fis = new FileInputStream(file)){
            FileChannel fc = fis.getChannel();
            // Maps the whole file read-only and decodes it as UTF-8. FileChannel.map rejects sizes
            // above Integer.MAX_VALUE, and an empty file yields an empty string.
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            result = StandardCharsets.UTF_8.decode(bb).toString();
        }
        return result;
    }

    private void uploadBundleFiles(File jsonBundle) throws IOException {
        logger.info("About to upload RN bundle files");

        // Uses the same form fields as the mapping upload. The file part is named sourcemap.json
        // and sent with the MEDIA_TYPE_TEXT_PLAIN type while holding gzip bytes.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("app", appId)
                .addFormDataPart("token", apiToken)
                .addFormDataPart("id", buildId)
                .addFormDataPart("file", FILE_NAME_SOURCE_MAP_JSON, RequestBody.create(MEDIA_TYPE_TEXT_PLAIN, jsonBundle))
                .build();

        // Both callbacks only log. An IOException from this method propagates to onRun, where it
        // is reported and not rethrown.
        executeUpload(urlSymbolUpload, requestBody, new UploadResponse() {
            @Override
            public void onResponse(ResponseBody body) {
                logger.info(format("React Native sourcemap file was successfully uploaded {variant=%s build_id=%s}",variant.getName(), buildId));
            }

            @Override
            public void onError(String error, int statusCode) {
                logger.info(format("Failed to upload deobfuscation symbols mapping file {variant=%s build_id=%s}. status=%d error=%s",variant.getName(), buildId, statusCode, error));
            }
        });
    }

    /**
     * Builds {"bundle": bundle text, "sourcemap": map text} and gzips the JSON's UTF-8 bytes in
     * memory. It writes them to buildDir/outputs/embrace/<folder>/sourcemap.json and returns that
     * file.
     */
    private File generateBundleZipFile(File bundle, File map) throws TaskException {
        logger.debug("About to zip RN bundle file");

        JSONObject object = new JSONObject();
        String bundleFilesPath = getBundleFilesPath();
        String bundlePath = format("%s/%s", bundleFilesPath, FILE_NAME_SOURCE_MAP_JSON);
        logger.debug(format("RN bundle path=%s", bundlePath));
        File jsonBundleFile = new File(bundlePath);
        // Creates the flavor and build type folders if needed; the result is not checked, so a
        // failure shows up when the stream is opened.
        jsonBundleFile.getParentFile().mkdirs();

        // Opening the stream truncates any earlier output before both inputs are read. Exceptions
        // from opening, reading, compressing or writing are all wrapped in TaskException.
        try (FileOutputStream fos = new FileOutputStream(jsonBundleFile)) {
            object.put(KEY_NAME_BUNDLE, readFile(bundle));
            object.put(KEY_NAME_SOURCE_MAP, readFile(map));
            String json = object.toString();
            // The JSON length is only an initial capacity hint; the buffer grows as needed.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(json.length());
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gzipOutputStream.write(json.getBytes(StandardCharsets.UTF_8));
            // Closing the gzip stream writes its trailer, so it must happen before toByteArray, or
            // the compressed data would be incomplete.
            gzipOutputStream.close();
            byte[] compressed = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            logger.debug("RN bundle file successfully compressed");
            fos.write(compressed);
            logger.debug("RN bundle file successfully written");
            return jsonBundleFile;
        } catch (Exception e) {
            throw new TaskException("Failed generating bundle zip file.", e);
        }
    }

    private String getBundleFilesPath(){
        // For example, flavor free and build type release give
        // buildDir/outputs/embrace/free/release; without a flavor the result is
        // buildDir/outputs/embrace/release.
        String bundleFileFolder = isBlank(variant.getFlavorName()) ?
                variant.getBuildType().getName() : format("%s/%s", variant.getFlavorName(), variant.getBuildType().getName());
        return format("%s/outputs/embrace/%s", getProject().getBuildDir(), bundleFileFolder);
    }
}
