package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import static io.embrace.android.gradle.swazzler.constant.HttpConstants.MEDIA_TYPE_TEXT_PLAIN;
import static java.lang.String.format;
import static org.apache.commons.lang3.StringUtils.isBlank;

public class DeobfuscationArtifactUploadTask <Variant extends ApplicationVariant, AndroidExtension extends AppExtension> extends GradleUploadTask<Variant, AndroidExtension> {

    // ---------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------

    public static final String NAME = "deobfuscationArtifactUploadTask";
    /**
     * The mapping file name searched for in both locations, also reused as the file name of the
     * uploaded part.
     */
    private static final String FILE_NAME_MAPPING_TXT = "mapping.txt";
    private static final Logger logger = Logger.newLogger(DeobfuscationArtifactUploadTask.class);

    // ---------------------------------------------------------------
    // Lifecycle methods
    // ---------------------------------------------------------------

    @Override
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant) {
        // Built once at configuration time, because GradleTask.init calls onInit;
        // uploadMappingFile later reuses the stored urlSymbolUpload.
        urlSymbolUpload = getStoreBaseUrl(context) + EmbraceEndpoint.PROGUARD.getUrl();
        logger.debug(format("urlSymbolUpload=%s", urlSymbolUpload));
    }

    @Override
    public void onRun() {
        super.onRun();
        try {
            logger.info(format("Starting Deobfuscation artifact upload task {app-id=%s, build-id=%s}.", appId, buildId));

            // Try to get both Pre36 and Post36 mappings.
            File mappingFilePre36 = FileUtils.getFileAtPath(getDeobfuscationFilesPathPre36());
            // FileUtils.getFileAtPath may yield null, which the branches below treat as an absent
            // file.
            File mappingFilePost36 = FileUtils.getFileAtPath(getDeobfuscationFilesPathPost36());
            if(mappingFilePost36 != null && mappingFilePre36!=null){
                // If both mapping files are present, take the most recent.
                if(!mappingFilePre36.getPath().equalsIgnoreCase(mappingFilePost36.getPath())){
                    logger.info(format("Found multiple mapping artifacts for variant %s", variant.getName()));
                }
                // The strictly newer file wins; on equal timestamps, including the same-file case,
                // the Pre36 file is uploaded.
                if(mappingFilePost36.lastModified() > mappingFilePre36.lastModified()){
                    logger.debug("Selected mappingFilePost36 as most recently modified");
                    uploadMappingFile(mappingFilePost36);
                } else {
                    logger.debug("Selected mappingFilePre36 as most recently modified");
                    uploadMappingFile(mappingFilePre36);
                }
            } else if(mappingFilePost36!=null){
                // If only the Post36 mapping file is present, take it.
                uploadMappingFile(mappingFilePost36);
            } else if(mappingFilePre36 != null){
                // If only the Pre36 mapping file is present, take it.
                uploadMappingFile(mappingFilePre36);
            } else {
                // If neither is present, throw an error.
                FileNotFoundException e = new FileNotFoundException(format("Could not find deobfuscation symbol mapping artifact for variant %s.", variant.getName()));
                SentryManager.getInstance().sendException(e);
                // The catch below also catches this exception, so it ends up wrapped in
                // TaskException like any other failure.
                throw e;
            }
        } catch (Exception e) {
            SentryManager.getInstance().sendException(e);
            // Wrapping in the unchecked TaskException fails the task, and GradleTask.run then
            // passes it on to the build reporter and rethrows it.
            throw new TaskException("Failed uploading mapping artifact.", e);
        }
    }

    // ---------------------------------------------------------------
    // Helper methods
    // ---------------------------------------------------------------

    private void uploadMappingFile(File mappingFile) throws IOException {
        logger.info(format("Uploading deobfuscation symbol mapping file {%s}", mappingFile.getAbsolutePath()));
        // The form carries the app, token and id text fields plus the file part, which is always
        // named mapping.txt whichever location it came from.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("app", appId)
                .addFormDataPart("token", apiToken)
                .addFormDataPart("id", buildId)
                .addFormDataPart("file", FILE_NAME_MAPPING_TXT, RequestBody.create(MEDIA_TYPE_TEXT_PLAIN, mappingFile))
                .build();
        // Both callbacks only log. An IOException from this method propagates to onRun's catch and
        // fails the task.
        executeUpload(urlSymbolUpload, requestBody, new UploadResponse() {
            @Override
            public void onResponse(ResponseBody body) {
                logger.info(format("Deobfuscation symbols mapping file was successfully uploaded {variant=%s build_id=%s}",variant.getName(), buildId));
            }

            @Override
            public void onError(String error, int statusCode) {
                logger.warn(format("Failed to upload deobfuscation symbols mapping file {variant=%s build_id=%s}. status=%d error=%s",variant.getName(), buildId, statusCode, error));
            }
        });
    }

    private String getDeobfuscationFilesPathPre36() {
        // A variant without a flavor uses just the build type; otherwise the folder is
        // flavor/buildType. For example, flavor free and type release give
        // buildDir/outputs/mapping/free/release/mapping.txt.
        String mappingFileFolder = isBlank(variant.getFlavorName()) ?
                variant.getBuildType().getName() : format("%s/%s", variant.getFlavorName(), variant.getBuildType().getName());
        return format("%s/outputs/mapping/%s/%s", getProject().getBuildDir(), mappingFileFolder, FILE_NAME_MAPPING_TXT);
    }

    private String getDeobfuscationFilesPathPost36() {
        // Uses the combined variant name as a single folder, e.g.
        // buildDir/outputs/mapping/freeRelease/mapping.txt for variant freeRelease.
        return format("%s/outputs/mapping/%s/%s", getProject().getBuildDir(), variant.getName(), FILE_NAME_MAPPING_TXT);
    }

}
