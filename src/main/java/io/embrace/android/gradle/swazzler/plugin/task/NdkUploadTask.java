package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.tasks.ExternalNativeBuildTask;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.unity.UnityConfig;
import io.embrace.android.gradle.swazzler.constant.HttpConstants;
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint;
import io.embrace.android.gradle.swazzler.plugin.task.actions.ObjFolderCompatibilityHelper;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;
import io.embrace.android.gradle.swazzler.util.FileUtils;
import io.embrace.android.gradle.swazzler.util.compression.FileCompressor;
import io.embrace.android.gradle.swazzler.util.compression.ZstdFileCompressor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.fornwall.jelf.ElfFile;
import net.fornwall.jelf.ElfSection;
import net.fornwall.jelf.ElfUtil;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.gradle.api.Project;
import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.TaskProvider;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generic over the variant and extension types so the inherited variant and androidExtension
 * fields keep their concrete Android types. Every path and map is derived from the single variant
 * passed to onInit, so one instance handles one variant.
 */
public class NdkUploadTask<
                Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
        extends GradleUploadTask<Variant, AndroidExtension> {

    public static final String NAME = "ndkUploadTask";
    private static final Logger logger = Logger.newLogger(NdkUploadTask.class);
    /**
     * Form field names written into each multipart request built by uploadSymbols, next to the
     * literal app, token and build_id fields.
     */
    private static final String KEY_VARIANT = "variant";
    private static final String KEY_ARCH = "arch";
    private static final String KEY_FILE_NAME = "filename";
    private static final String KEY_NDK_BUILD_ID = "build_id";

    /**
     * Name of the XML file written under the generated values folder; KEY_NDK_SYMBOLS is the name
     * attribute of the one string resource inside it.
     */
    private static final String FILE_NDK_SYMBOLS = "ndk_symbols.xml";
    private static final String KEY_NDK_SYMBOLS = "emb_ndk_symbols";
    private static final String KEY_SYMBOL_ID = "id";
    /**
     * Used in two ways: as the folder name under StagingArea and unityLibrary, and as a substring
     * that a default archive name must contain before it counts as a match.
     */
    private static final String UNITY_SYMBOLS_NAME = "symbols";
    private static final String UNITY_SYMBOLS_SUFFIX_NAME = ".zip";
    private static final String UNITY_SYMBOLS_DEFAULT_DIR_NAME = "StagingArea";
    private static final String UNITY_LIBRARY_DEFAULT_DIR_NAME = "unityLibrary";
    /**
     * Only zip entries that end with one of these two suffixes are extracted; every other file in
     * the archive is skipped.
     */
    private static final String UNITY_SYMBOL_EXTENSION_2019 = ".sym.so";
    private static final String UNITY_SYMBOL_IL2CPP_EXTENSION_2018 = ".sym";
    /**
     * Content type of the JSON handshake body sent by uploadHandshake.
     */
    private static final MediaType MEDIA_TYPE_JSON =
            MediaType.parse("application/json");
    /**
     * ELF note section whose descriptor readSHA1FromBuildFile returns as the build ID in UNITY
     * mode.
     */
    private static final String ELF_BUILD_ID_SECTION_NAME = ".note.gnu.build-id";
    /**
     * Read only by NdkSymbolsResource, so the renaming affects the generated resource and not the
     * handshake, which still sends the original file names.
     */
    private static final Map<String, String> unityFilenameMapping = initUnityFilenameMap();
    /**
     * Set by isUnitySymbolsFilePresent and read by getSoFilesByArchitectureForUnity in this same
     * priority order: archive, then unityLibrary folder, then StagingArea folder. Because they are
     * static, all task instances share them and see the result of the most recent call.
     */
    private static File unitySymbolsArchiveFile;
    private static File unityTempSymbolsDir;
    private static File unitySymbolsDir;
    private final Gson gson = new Gson();
    /**
     * Root folder for the compressed copies, with one subfolder per architecture; set in onInit
     * and used as the parent of each compress output.
     */
    private String deobfuscatedFilesDirPath;
    /**
     * Architecture name to a map from compressed file name to its build ID (UNITY) or SHA-1 hex of
     * the compressed file (NATIVE). Starts empty in onInit and is filled only by
     * generateHashedObjects.
     */
    private Map<String, Map<String, String>> deobfuscatedHashedObjects;
    /**
     * Stays UNDEFINED until setNdkType is called; onRun returns early while it is UNDEFINED.
     */
    private NdkType ndkType = NdkType.UNDEFINED;
    private final GetNativeSoFilesInDirectory getNativeSoFilesInDirectory =
            new GetNativeSoFilesInDirectory();
    private final ObjFolderCompatibilityHelper objFolderCompatibilityHelper =
            new ObjFolderCompatibilityHelper();
    /**
     * Same folder as generatedResFileCollection, exposed through getBuildInfoOutputDir so Gradle
     * tracks it as this task's output.
     */
    public File generatedBuildInfoDir;
    @SuppressWarnings("WeakerAccess")
    public ConfigurableFileCollection generatedResFileCollection;

    /**
     * Maps symbol-file names to the library names the app loads at runtime, for example
     * libil2cpp.sym.so and libil2cpp.sym both become libil2cpp.so. The result is unmodifiable.
     */
    private static Map<String, String> initUnityFilenameMap() {
        Map<String, String> map = new HashMap<>();
        map.put("libunity.sym.so", "libunity.so");
        map.put("libil2cpp.sym", "libil2cpp.so");
        map.put("libil2cpp.sym.so", "libil2cpp.so");
        return Collections.unmodifiableMap(map);
    }

    /**
     * Full path of the ndk_symbols.xml file for this variant, built in onInit; the previous copy
     * is deleted and rewritten on each run.
     */
    private String generatedResFile;
    private final FileCompressor fileCompressor = new ZstdFileCompressor();

    /**
     * Probes three locations in order and stops at the first hit, storing it in the matching
     * static field. Returns true if any location is found. Uses the parent project when there is
     * one, so the probes run against the exported project root rather than a subproject. It must
     * run before a UNITY-mode onRun, because getSoFilesByArchitectureForUnity reads only what this
     * method stored.
     */
    public static boolean isUnitySymbolsFilePresent(
            Context context, ApplicationVariant variant) {
        logger.debug("About to determine if unity symbols file is present");
        Project realProject =
                context.getProject().getParent() != null
                        ? context.getProject().getParent()
                        : context.getProject();
        String projectName = realProject.getName();

        logger.debug(String.format("Project name=%s", projectName));

        // Each probe reassigns its field before the next one runs, so a probe that misses clears
        // any value left from an earlier call; fields after the first hit keep their old value,
        // but the reader checks the same order and never reaches them.
        unitySymbolsArchiveFile =
                getUnitySymbolsArchive(context, variant, projectName, realProject);
        if (unitySymbolsArchiveFile != null) {
            logger.debug("Unity symbols archive file found");
            return true;
        } else {
            logger.debug("Unity symbols archive file not found");
        }

        unitySymbolsDir = getUnitySymbolsDir(projectName, realProject);
        if (unitySymbolsDir != null) {
            logger.debug("Unity symbols dir found");
            return true;
        } else {
            logger.debug("Unity symbols dir not found");
        }

        unityTempSymbolsDir = getUnityTempSymbolsDir(projectName, realProject);
        if (unityTempSymbolsDir != null) {
            logger.debug("unityTempSymbols Dir found");
            return true;
        } else {
            logger.debug("unityTempSymbols Dir not found");
        }

        logger.debug(
                String.format(
                        "No Unity symbols found for %s. The project is not a Unity project or symbols file was not exported.",
                        projectName));
        return false;
    }

    @Internal
    public String getGeneratedResFile() {
        return generatedResFile;
    }

    /**
     * Looks for a symbols zip beside the exported project. projectDir is the parent of the current
     * project's folder, and the search covers first its parent and then its grandparent. For a
     * project at /w/export/game/launcher: projectDir is /w/export/game, the default name prefix is
     * game, and the search runs in /w/export and then in /w.
     */
    private static File getUnitySymbolsArchive(
            Context context, ApplicationVariant variant, String projectName, Project realProject) {
        logger.debug(
                String.format(
                        "Attempting to find Unity symbols archive {project=%s, variant=%s}",
                        projectName, variant.getName()));
        File projectDir = context.getProject().getProjectDir().getParentFile();

        if (projectDir != null) {
            logger.debug(String.format("Project dir=%s", projectDir.getPath()));
        } else {
            logger.debug("Project dir is null");
        }

        File exportDir = projectDir.getParentFile();

        if (exportDir != null) {
            logger.debug(String.format("Export dir=%s", exportDir.getPath()));
        } else {
            logger.debug("Export dir is null");
        }

        // A configured archive name for this variant, if any, is tried alongside the default
        // prefix, not in place of it.
        String customArchiveName = getCustomSymbolsArchiveName(context, variant);

        if (customArchiveName != null) {
            logger.debug(String.format("Custom symbols archive name=%s", customArchiveName));
        } else {
            logger.debug("Custom symbols archive name is null");
        }

        // The second search only runs when the first finds nothing, so a match directly beside
        // projectDir takes precedence over one a level higher.
        File symbolsArchive = searchSymbolsArchive(projectDir, exportDir, customArchiveName);

        if (symbolsArchive == null) {
            symbolsArchive =
                    searchSymbolsArchive(projectDir, exportDir.getParentFile(), customArchiveName);
            if (symbolsArchive == null) {
                logger.debug(
                        String.format(
                                "No Unity symbols archive found {project=%s, path=%s}",
                                projectName, realProject.getRootProject().getPath()));
                return null;
            }
        }
        logger.info(
                String.format(
                        "Unity symbols archive found {project=%s, path=%s}",
                        projectName, symbolsArchive.getAbsoluteFile()));
        return symbolsArchive;
    }

    /**
     * Checks <parent of realProject dir>/StagingArea/symbols and returns it only if it exists,
     * else null. The path is only built, never listed, so an existing but empty folder still
     * counts as found.
     */
    private static File getUnityTempSymbolsDir(String projectName, Project realProject) {
        try {
            File realProjectDir = realProject.getProjectDir().getParentFile();
            File symbolsDir =
                    Paths.get(
                                    realProjectDir.getPath(),
                                    UNITY_SYMBOLS_DEFAULT_DIR_NAME,
                                    UNITY_SYMBOLS_NAME)
                            .toFile();
            logger.debug(
                    String.format(
                            "Attempting to find symbols in Unity temp build directory {project=%s, path=%s}",
                            projectName, symbolsDir.getName()));
            if (symbolsDir != null) {
                if (symbolsDir.exists()) {
                    logger.info(
                            String.format(
                                    "Unity symbols found in build directory {project=%s, path=%s}",
                                    projectName, symbolsDir.getAbsoluteFile()));
                    return symbolsDir;
                } else {
                    logger.debug("symbolsDir does not exist");
                }
            } else {
                logger.debug("symboslDir is null");
            }
        } catch (UnsupportedOperationException e) {
            SentryManager.getInstance().sendException(e);
        }
        return null;
    }

    /**
     * Checks <realProject dir>/unityLibrary/symbols and returns it if it exists, else null. Like
     * the StagingArea probe, it does not check what the folder contains.
     */
    private static File getUnitySymbolsDir(String projectName, Project realProject) {
        try {
            File realProjectDir = realProject.getProjectDir();
            logger.debug(String.format("Real project dir=%s", realProjectDir.getPath()));
            File symbolsDir =
                    Paths.get(
                                    realProjectDir.getPath(),
                                    UNITY_LIBRARY_DEFAULT_DIR_NAME,
                                    UNITY_SYMBOLS_NAME)
                            .toFile();
            if (symbolsDir != null) {
                logger.debug(
                        String.format(
                                "Attempting to find symbols in unityLibrary/symbols directory {project=%s, path=%s}",
                                projectName, symbolsDir.getName()));
                if (symbolsDir.exists()) {
                    logger.info(
                            String.format(
                                    "Unity symbols found in build directory {project=%s, path=%s}",
                                    projectName, symbolsDir.getAbsoluteFile()));
                    return symbolsDir;
                } else {
                    logger.debug("symbolsDir does not exist");
                }
            } else {
                logger.debug("SymbolsDir is null");
            }
        } catch (UnsupportedOperationException e) {
            SentryManager.getInstance().sendException(e);
            return null;
        }
        logger.debug("Unity symbols dir not found");
        return null;
    }

    /**
     * Returns the variant's configured archive name, or null when there is no UNITY config, no
     * name, or an empty name, so callers only need a null check.
     */
    private static String getCustomSymbolsArchiveName(
            Context context, ApplicationVariant variant) {
        String customArchiveName = null;
        UnityConfig unityConfig =
                context.getEmbraceVariantsConfig()
                        .getConfigurationByVariant(variant)
                        .getUnityConfig();
        if (unityConfig != null) {
            if (unityConfig.getSymbolsArchiveName() != null) {
                if (!unityConfig.getSymbolsArchiveName().isEmpty()) {
                    customArchiveName = unityConfig.getSymbolsArchiveName();
                    logger.info(
                            String.format(
                                    "Using configured Unity symbols archive name {archiveName=%s, variant=%s}",
                                    customArchiveName, variant.getName()));
                } else {
                    logger.debug("Unity symbols archive name is empty");
                }
            } else {
                logger.debug("Unity symbols archive name is null");
            }
        } else {
            logger.debug("Unity config is null");
        }
        return customArchiveName;
    }

    /**
     * Scans only the direct children of exportDir. A file matches if it starts with the custom
     * name and ends with .zip, or if it starts with the default prefix, contains symbols and ends
     * with .zip. Example with prefix game: game-symbols.zip and game.symbols.zip match, while
     * symbols.zip and game-symbols.tar do not.
     */
    private static File searchSymbolsArchive(
            File projectDir, File exportDir, String customArchiveName) {
        String defaultArchiveName = projectDir.getName();
        logger.debug(
                String.format(
                        "Searching for Unity symbols archive {customName=%s, defaultName=%s, path=%s}",
                        customArchiveName, defaultArchiveName, exportDir));
        File foundFile = null;

        try {
            // Each match overwrites foundFile, so the last matching entry in listing order wins,
            // and a default-name match can replace an earlier custom-name match. If exportDir
            // cannot be listed, listFiles returns null and the resulting exception is caught and
            // treated as no match.
            for (File file : exportDir.listFiles()) {
                if (customArchiveName != null
                        && file.getName().startsWith(customArchiveName)
                        && file.getName().endsWith(UNITY_SYMBOLS_SUFFIX_NAME)) {
                    foundFile = file;
                } else if (file.getName().contains(UNITY_SYMBOLS_NAME)
                        && file.getName().endsWith(UNITY_SYMBOLS_SUFFIX_NAME)
                        && file.getName().startsWith(defaultArchiveName)) {
                    foundFile = file;
                }
            }
        } catch (Exception ex) {
            SentryManager.getInstance().sendException(ex);
            logger.debug("Error searching for Unity symbols archive.", ex);
        }

        if (foundFile != null) {
            logger.debug(String.format("Found symbols archive, with path=%s", foundFile.getPath()));
        } else {
            logger.info(String.format("Didn't found symbols archive {path=%s}", exportDir));
        }

        return foundFile;
    }

    @Override
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant) {
        deobfuscatedFilesDirPath = getDeobfuscationFilesPath();
        deobfuscatedHashedObjects = new HashMap<>();
        urlSymbolUpload = getStoreBaseUrl(context);

        // For a variant whose dir name is free/release this gives
        // <buildDir>/generated/.../res/free/release, and generatedResFile becomes that path plus
        // /values/ndk_symbols.xml, the layout Android expects for a generated values resource.
        String generatedResPath =
                getProject().getBuildDir().getPath()
                        + "/generated/embrace/res/"
                        + variant.getDirName();
        logger.debug(String.format("generatedResPath=%s", generatedResPath));
        generatedResFile =
                String.format("%s/%s/%s", generatedResPath, "values", FILE_NDK_SYMBOLS);
        logger.debug(String.format("generatedResFile=%s", generatedResFile));

        generatedResFileCollection =
                context.getProject().files(generatedResPath).builtBy(this);

        generatedBuildInfoDir = new File(generatedResPath);
    }

    /**
     * Gate checks come first so a variant with NDK capture off, or a task whose type was never
     * set, finishes without touching files or the network.
     */
    @Override
    public void onRun() {
        super.onRun();

        boolean ndkEnabled =
                context.getEmbraceVariantsConfig()
                        .getConfigurationByVariant(variant)
                        .isNdkEnabled();
        if (!ndkEnabled) {
            logger.info("NDK crash capture is not enabled. Skipping symbol upload.");
            return;
        }

        if (ndkType == NdkType.UNDEFINED) {
            logger.warn("Trying NDK upload task run without ndk defined. NDK upload task stopped.");
            return;
        }

        logger.info(
                String.format(
                        "Starting NDK upload task {app-id=%s, build-id=%s}.",
                        appId, buildId));

        // Order matters: the handshake and the resource both read the map that
        // generateHashedObjects fills. uploadHandshake catches its own errors, so a failed
        // handshake still lets the resource file be written.
        try {
            logger.debug("About to generate hashed objects");
            generateHashedObjects();
            logger.debug("About to upload handshake");
            uploadHandshake();
            logger.debug("About to inject symbols as resources");
            injectSymbolsAsResources();
        } catch (Exception ex) {
            SentryManager.getInstance().sendException(ex);
            throw new TaskException("Failed uploading mapping artifact.", ex);
        }
    }

    /**
     * Must be called before the task runs; with UNDEFINED the name logged is No and onRun stops
     * early.
     */
    public void setNdkType(NdkType ndkType) {
        this.ndkType = ndkType;
        logger.debug(String.format("NDK type %s", ndkType.getNdkTypeName()));
    }

    private String getDeobfuscationFilesPath() {
        return String.format(
                "%s/outputs/embrace/native/mapping/%s",
                context.getProject().getBuildDir(), getMappingFileFolder());
    }

    /**
     * Scratch folder where the symbols zip is extracted; its previous contents are cleared before
     * each extraction.
     */
    private String getUncompressedUnityFilesPath() {
        return String.format(
                "%s/intermediates/embrace/unity/%s",
                context.getProject().getBuildDir(), getMappingFileFolder());
    }

    /**
     * A blank flavor gives just the build type, for example release; flavor free with build type
     * debug gives free/debug.
     */
    private String getMappingFileFolder() {
        return StringUtils.isBlank(variant.getFlavorName())
                ? variant.getBuildType().getName()
                : String.format("%s/%s", variant.getFlavorName(), variant.getBuildType().getName());
    }

    /**
     * Drops providers whose task resolves to null, so the later task.get() calls always return a
     * task.
     */
    private List<TaskProvider<ExternalNativeBuildTask>> getExternalProviders() {
        return variant
                .getExternalNativeBuildProviders()
                .stream()
                .filter(task -> task.getOrNull() != null)
                .collect(Collectors.toList());
    }

    /**
     * Uses the first non-null static location in priority order. A zip is extracted first, while
     * folders are listed directly. Returns null, and so makes generateHashedObjects stop, when
     * nothing was found or extraction failed.
     */
    private HashMap<String, List<File>> getSoFilesByArchitectureForUnity() {
        logger.debug("Will try to get so files by architecture for unity");
        File[] listOfArch = null;
        if (unitySymbolsArchiveFile != null) {
            logger.debug("Attempting to use symbols from symbols.zip");
            listOfArch = extractSoFilesFromZipFile(unitySymbolsArchiveFile);
        } else if (unitySymbolsDir != null) {
            logger.debug("Attempting to use symbols from [exportedProject]/unityLibrary/symbols");
            listOfArch = unitySymbolsDir.listFiles();
        } else if (unityTempSymbolsDir != null) {
            logger.debug("Attempting to use symbols from StagingArea/Symbols");
            listOfArch = unityTempSymbolsDir.listFiles();
        }
        if (listOfArch == null) {
            logger.warn("Failed to retrieve Unity symbols by architecture.");
            return null;
        }
        logger.debug(String.format("Found %s architectures", listOfArch.length));
        return generateArchSoMap(listOfArch);
    }

    /**
     * Collects per-architecture files from every external native build task of the variant. putAll
     * means that if two tasks report the same architecture name, the later task's list replaces
     * the earlier one rather than merging with it.
     */
    private HashMap<String, List<File>> getSoFilesByArchitectureForNative() {
        List<TaskProvider<ExternalNativeBuildTask>> taskProviders = getExternalProviders();
        HashMap<String, List<File>> archSoMap = new HashMap<>();
        // Since there might be more than one arch
        taskProviders.forEach(
                task -> {
                    ExternalNativeBuildTask externalNativeBuildTask = task.get();
                    File[] architectureFiles =
                            objFolderCompatibilityHelper.getArchitectureFiles(
                                    externalNativeBuildTask);
                    if (architectureFiles != null) {
                        archSoMap.putAll(generateArchSoMap(architectureFiles));
                    }
                });
        return archSoMap;
    }

    /**
     * Keys each existing architecture folder by its folder name, for example arm64-v8a, and maps
     * it to the files getNativeSoFilesInDirectory returns for it. A folder for which that returns
     * null is left out of the map.
     */
    private HashMap<String, List<File>> generateArchSoMap(File[] listOfArch) {
        logger.debug("About to generate map or architectures");
        HashMap<String, List<File>> archSoMap = new HashMap<>();
        Arrays.stream(listOfArch)
                .filter(arch -> arch != null && arch.exists())
                .forEach(
                        arch -> {
                            String archName = arch.getName();
                            logger.debug(
                                    String.format(
                                            "arch folder absolute path:%s for arch=%s",
                                            arch.getAbsolutePath(), archName));
                            File[] soFiles = getNativeSoFilesInDirectory.invoke(arch);
                            if (soFiles != null) {
                                List<File> soFileList = Arrays.asList(soFiles);
                                archSoMap.put(archName, soFileList);
                                soFileList.forEach(
                                        file ->
                                                logger.info(
                                                        String.format(
                                                                "Symbol file found for arch %s in path %s",
                                                                archName, file.getPath())));
                            } else {
                                logger.debug("soFiles is null");
                            }
                        });
        return archSoMap;
    }

    /**
     * Extracts the symbols zip into the intermediates folder and returns that folder's top-level
     * entries, which are the architecture folders. Returns null if reading the archive fails.
     * Cleanup failures are only logged, so extraction still goes ahead over whatever remains.
     */
    private File[] extractSoFilesFromZipFile(File objFolder) {
        logger.debug("About to extract SO files from zip file");
        if (objFolder != null) {
            logger.debug(String.format("objFolder file has path=%s", objFolder.getPath()));
        } else {
            logger.debug("objFolder file is null");
        }
        File decompressedFile = new File(getUncompressedUnityFilesPath());
        try {
            logger.debug(
                    "Will try to remove previous files from build intermediates folder");
            if (decompressedFile.exists()) {
                logger.debug(
                        String.format(
                                "decompressedFile with path=%s exists",
                                decompressedFile.getPath()));
                // Files two levels down (arch folder, then symbol file) are removed so an earlier
                // extraction doesn't mix into this one. The arch folders themselves stay; a plain
                // file directly in the folder is removed as it is.
                for (final File archDir : decompressedFile.listFiles()) {
                    if (archDir.isFile()) {
                        Files.delete(archDir.toPath());
                        continue;
                    }
                    for (final File symbolFile : archDir.listFiles()) {
                        logger.debug(String.format("Removing file with path=%s", symbolFile.toPath()));
                        Files.delete(symbolFile.toPath());
                    }
                }
            } else {
                logger.debug(
                        String.format(
                                "decompressedFile with path=%s does not exist. No need to remove anything",
                                decompressedFile.getPath()));
            }
            logger.debug(
                    String.format(
                            "About to create dirs for decompressedFile with path=%s",
                            decompressedFile.getPath()));
            // mkdirs returns false without throwing if the folder already exists, which is the
            // normal case after cleanup.
            decompressedFile.mkdirs();
            logger.debug("Dirs successfully created");
        } catch (IOException ex) {
            SentryManager.getInstance().sendException(ex);
            logger.debug(
                    "Failed to delete previous Unity so files from build intermediates directory: "
                            + decompressedFile.getAbsolutePath(),
                    ex);
        }

        // A 2048-byte buffer is reused for every entry and also sets the size of each output
        // buffer.
        byte[] buffer = new byte[2048];
        Path outDir = Paths.get(getUncompressedUnityFilesPath()).toAbsolutePath().normalize();
        logger.debug(String.format("outDir with path=%s", outDir.toString()));
        try (FileInputStream fis = new FileInputStream(objFolder);
                BufferedInputStream bis = new BufferedInputStream(fis);
                ZipInputStream stream = new ZipInputStream(bis)) {
            ZipEntry entry;
            while ((entry = stream.getNextEntry()) != null) {
                // Normalizing and then checking startsWith keeps every write inside outDir. For
                // example, arm64-v8a/libunity.sym.so resolves inside it, but ../x.sym normalizes
                // to a sibling path and is skipped.
                Path filePath = outDir.resolve(entry.getName()).normalize();
                logger.debug(String.format("filePath=%s", filePath.toString()));
                if (!filePath.startsWith(outDir)) {
                    logger.warn(
                            String.format(
                                    "Skipping archive entry outside of output directory {entry=%s}",
                                    entry.getName()));
                    continue;
                }
                if (!entry.isDirectory()) {
                    logger.debug("Previous filePath is not a directory");
                    String name = entry.getName();
                    // Only names ending in .sym.so or .sym are written. Any other file entry is
                    // skipped, and its bytes are passed over when getNextEntry moves on.
                    if (name.endsWith(UNITY_SYMBOL_EXTENSION_2019)
                            || name.endsWith(UNITY_SYMBOL_IL2CPP_EXTENSION_2018)) {
                        logger.info("Unzipping Unity symbol archive. Processing file " + filePath);
                        // An archive may hold no entries for its folders, so the parent is made here.
                        Files.createDirectories(filePath.getParent());
                        try (FileOutputStream fos = new FileOutputStream(filePath.toFile());
                                BufferedOutputStream bos =
                                        new BufferedOutputStream(fos, buffer.length)) {
                            int len;
                            // ZipInputStream.read stops at the end of the current entry and
                            // returns -1, so this loop copies exactly one entry.
                            while ((len = stream.read(buffer)) > 0) {
                                bos.write(buffer, 0, len);
                            }
                            logger.debug("Successfully written file");
                        }
                    } else {
                        logger.debug(
                                String.format(
                                        "filePath is not %s or %s",
                                        UNITY_SYMBOL_EXTENSION_2019,
                                        UNITY_SYMBOL_IL2CPP_EXTENSION_2018));
                    }
                } else {
                    logger.debug(
                            String.format(
                                    "filePath=%s is a directory", filePath.toString()));
                    File dir = filePath.toFile();
                    logger.debug("About to create directories for previous filePath");
                    dir.mkdirs();
                    logger.debug("Successfully created directories");
                }
            }
            // Lists the whole folder, so architecture folders from an earlier extraction that the
            // cleanup kept appear here too, even when this archive has none of their files.
            return decompressedFile.listFiles();
        } catch (IOException ex) {
            SentryManager.getInstance().sendException(ex);
            logger.error(
                    String.format(
                            "Failed to uncompress Unity symbols for file in path %s.",
                            objFolder.getPath()),
                    ex);
            return null;
        }
    }

    /**
     * Returns the 40-character lowercase hex SHA-1 of the file's full contents; in NATIVE mode it
     * is applied to the compressed copy, not to the original library.
     */
    private String generateSHA1FromFile(File file) throws IOException {
        logger.debug(String.format("About to generate SHA1 from file with path=%s",
                file.getPath()));
        try (InputStream fis = new FileInputStream(file)) {
            return DigestUtils.sha1Hex(fis);
        }
    }

    /**
     * Parses the file as ELF and returns the descriptor of its GNU build-id note as a string.
     * Returns null when parsing fails or the section is missing, and may also return null when the
     * descriptor itself is null.
     */
    @Nullable
    private String readSHA1FromBuildFile(File file) {
        logger.debug(String.format("About to read SHA1 from file=%s", file.getPath()));
        ElfFile ef;

        try {
            ef = ElfFile.from(file);
            logger.debug("Successfully obtained ElfFile");
        } catch (IOException e) {
            SentryManager.getInstance().sendException(e);
            logger.warn("Failed to get build ID from " + file.getAbsolutePath(), e);
            return null;
        }
        ElfSection section = ef.firstSectionByName(ELF_BUILD_ID_SECTION_NAME);
        if (section == null) {
            logger.warn(
                    "Failed to get build ID from "
                            + file.getAbsolutePath()
                            + ". Could not find build ID section");
            return null;
        }
        logger.debug("Successfully obtained ElfSection");
        String buildId = ElfUtil.getElfNoteSectionDescriptor(section);
        if (buildId == null) {
            logger.warn("Read build ID from " + file.getAbsolutePath() + ", but it was null.");
        }
        logger.debug(String.format("Build Id=%s successfully read", buildId));
        return buildId;
    }


    private void generateHashedObjects() throws IllegalArgumentException {
        final HashMap<String, List<File>> soFileMap;

        if (ndkType == NdkType.UNITY) {
            logger.debug("ndk type is UNITY");
            soFileMap = getSoFilesByArchitectureForUnity();
        } else if (ndkType == NdkType.NATIVE) {
            logger.debug("ndk type is NATIVE");
            soFileMap = getSoFilesByArchitectureForNative();
        } else {
            logger.debug("ndk type is undefined");
            throw new IllegalArgumentException(
                    "Cannot generate NDK map file. Unsupported NDK type.");
        }

        // Only the UNITY lookup returns null. The map then stays empty, and the handshake and the
        // resource still run with no architectures.
        if (soFileMap == null) {
            logger.error("Failed to generate map of NDK symbol files.");
            return;
        }

        soFileMap.forEach(
                (arch, sharedObjects) -> {
                    Map<String, String> hashedObjects = new HashMap<>();
                    logger.debug(String.format("About to generate hash for arch=%s", arch));
                    sharedObjects.forEach(
                            shared -> {
                                try {
                                    // Compression happens before the identifier is read, so in
                                    // UNITY mode a compressed copy exists even for a file whose
                                    // build ID turns out to be missing.
                                    String outputDir = String.format("%s/%s", deobfuscatedFilesDirPath, arch);
                                    File compressedFile = fileCompressor.compress(shared, outputDir);
                                    logger.debug(
                                            String.format(
                                                    "File with path=%s and arch=%s successfully compressed",
                                                    compressedFile.getPath(), arch));

                                    String buildId;

                                    // UNITY identifies a library by its ELF build ID, read from
                                    // the original file. NATIVE uses the SHA-1 of the compressed
                                    // copy, so any change to the compressor output changes the
                                    // identifier.
                                    if (ndkType == NdkType.UNITY) {
                                        logger.debug("ndk type is UNITY");
                                        buildId = readSHA1FromBuildFile(shared);
                                        if (buildId == null) {
                                            logger.error(
                                                    "Could not read build ID from "
                                                            + shared.getAbsolutePath()
                                                            + ". Crash symbolication will not work properly.");
                                            // Returns from this lambda only, so the file is left
                                            // out of hashedObjects and the loop continues with the
                                            // next file.
                                            return;
                                        }
                                        logger.debug(String.format(
                                                "BuildId=%s", buildId));

                                    } else if (ndkType == NdkType.NATIVE) {
                                        logger.debug("ndk type is NATIVE");
                                        buildId = generateSHA1FromFile(compressedFile);

                                        logger.debug(String.format("Successfully generated SHA1 form file. BuildId=%s",
                                                buildId));
                                    } else {
                                        throw new IllegalArgumentException(
                                                "Failed to generate native libraries map file. Unsupported NDK type.");
                                    }

                                    logger.debug(
                                            String.format(
                                                    "Attempting to add a new hashed symbol" +
                                                            " object {arch=%s, sha1=%s, filePath=%s}.",
                                                    arch, buildId, compressedFile.getAbsolutePath()));
                                    // The key is the compressed file's name, which is what
                                    // getSHA1ByFile later matches against names listed from disk;
                                    // if two files compress to the same name, the later one
                                    // replaces the earlier.
                                    hashedObjects.put(compressedFile.getName(), buildId);
                                } catch (IOException ex) {
                                    SentryManager.getInstance().sendException(ex);
                                    logger.error(
                                            String.format(
                                                    "Failed to generate hash for %s object.", shared.getName()),
                                            ex);
                                }
                            });
                    // Replaces any map already stored for this architecture name.
                    deobfuscatedHashedObjects.put(arch, hashedObjects);
                });
    }

    /**
     * Sends app, token, variant, build ID and the per-architecture hash map as JSON. The server
     * answers with the file names it wants per architecture, and only those are passed on to
     * uploadSymbols. Every exception is reported and logged here, never rethrown.
     */
    private void uploadHandshake() {
        final String url = this.urlSymbolUpload + EmbraceEndpoint.NDK_HANDSHAKE.getUrl();
        logger.debug("URL for NDK handshake: " + url);
        try {

            NdkSymbolsRequest symbolsRequest =
                    new NdkSymbolsRequest(
                            appId,
                            apiToken,
                            variant.getName(),
                            buildId,
                            deobfuscatedHashedObjects);
            String requestJson = gson.toJson(symbolsRequest);

            RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, requestJson);

            // The upload happens only inside onResponse, so an error response or an empty archs
            // map ends the flow without uploading anything.
            executeUpload(
                    url,
                    body,
                    new UploadResponse() {
                        @Override
                        public void onResponse(ResponseBody responseBody) throws IOException {
                            // A successful status with no body is logged as an error and treated
                            // as nothing to upload.
                            if (responseBody == null) {
                                logger.error(
                                        String.format(
                                                "NDK upload handshake returned a successful response, but body is null {url=%s}.",
                                                url));
                                return;
                            }

                            String responseData = responseBody.string();
                            logger.debug(String.format("NdkSymbols responseBody=%s", responseData));

                            NdkSymbolsResponse response =
                                    new Gson().fromJson(responseData, NdkSymbolsResponse.class);

                            // Parsed from the archs key of the response. A response without that
                            // key gives null, which is handled the same way as an empty map.
                            Map<String, List<String>> requestedSymbols = response.getSymbols();

                            if (requestedSymbols == null || requestedSymbols.isEmpty()) {
                                logger.info(
                                        "No NDK files requested. Skipping NDK symbols upload.");
                                return;
                            }

                            logger.info(
                                    "Requested NDK symbols: "
                                            + new Gson().toJson(requestedSymbols));

                            uploadSymbols(requestedSymbols);
                        }

                        @Override
                        public void onError(String errorMessage, int code) {
                            if (errorMessage != null) {
                                logger.error(
                                        String.format(
                                                "NDK upload handshake failed {url=%s message=%s code=%d}.",
                                                url, errorMessage, code));
                                return;
                            }

                            logger.error(
                                    String.format(
                                            "NDK upload handshake did not return a successful response code {url=%s, code=%d}.",
                                            url, code));
                        }
                    });
        } catch (Exception ex) {
            SentryManager.getInstance().sendException(ex);
            logger.error(String.format("NDK upload handshake failed. {url=%s}", url), ex);
        }
    }

    /**
     * Sends one multipart request per selected file. The form carries app, token, build ID,
     * variant, arch, the file's hash as id, and the file name, with the file attached as plain
     * text. Each file has its own try block, so one failure does not stop the rest.
     */
    private void uploadSymbols(Map<String, List<String>> requestedSymbols) {
        final String url = this.urlSymbolUpload + EmbraceEndpoint.NDK.getUrl();
        logger.debug("URL for NDK upload: " + url);

        Map<String, Map<String, File>> symbolsToUpload =
                filterRequestedSymbolsFiles(requestedSymbols);

        symbolsToUpload.forEach(
                (arch, files) ->
                        files.forEach(
                                (id, symbolFile) -> {
                                    try {
                                        logger.debug(
                                                String.format(
                                                        "About to upload symbol file with id=%s and file=%s",
                                                        id, symbolFile.getName()));
                                        // The symbol id field holds the hash key from
                                        // filterRequestedSymbolsFiles, the same value the
                                        // handshake reported for this file.
                                        RequestBody requestBody =
                                                new MultipartBody.Builder()
                                                        .setType(MultipartBody.FORM)
                                                        .addFormDataPart("app", appId)
                                                        .addFormDataPart("token", apiToken)
                                                        .addFormDataPart("build_id", buildId)
                                                        .addFormDataPart(KEY_VARIANT, variant.getName())
                                                        .addFormDataPart(KEY_ARCH, arch)
                                                        .addFormDataPart(KEY_SYMBOL_ID, id)
                                                        .addFormDataPart(KEY_FILE_NAME, symbolFile.getName())
                                                        .addFormDataPart(
                                                                "file",
                                                                symbolFile.getName(),
                                                                RequestBody.create(
                                                                        HttpConstants.MEDIA_TYPE_TEXT_PLAIN,
                                                                        symbolFile))
                                                        .build();

                                        executeUpload(
                                                url,
                                                requestBody,
                                                new UploadResponse() {
                                                    @Override
                                                    public void onResponse(ResponseBody responseBody) {
                                                        logger.info(
                                                                String.format(
                                                                        "Requested symbol file was successfully uploaded {variant=%s build_id=%s arch=%s id=%s filename=%s}",
                                                                        variant.getName(), buildId, arch, id,
                                                                        symbolFile.getName()));
                                                    }

                                                    @Override
                                                    public void onError(String errorMessage, int code) {
                                                        logger.error(
                                                                String.format(
                                                                        "Failed to upload requested symbols {variant=%s build_id=%s arch=%s id=%s filename=%s}. status=%d error=%s",
                                                                        variant.getName(),
                                                                        buildId,
                                                                        arch,
                                                                        id,
                                                                        symbolFile.getName(),
                                                                        code,
                                                                        errorMessage));
                                                    }
                                                });

                                    } catch (Exception ex) {
                                        SentryManager.getInstance().sendException(ex);
                                        logger.error(
                                                String.format(
                                                        "An exception occurred when attempting to upload "
                                                                + "symbols %s for arch %s.",
                                                        symbolFile.getName(), arch),
                                                ex);
                                    }
                                }));
    }

    private Map<String, Map<String, File>> filterRequestedSymbolsFiles(
            Map<String, List<String>> requestedSymbols) {
        logger.debug("About to filter requested symbols");
        HashMap<String, Map<String, File>> selectedSymbols = new HashMap<>();

        HashMap<String, List<File>> deobfuscatedSymbols = getDeobfuscatedSymbolsFiles();

        requestedSymbols.forEach(
                (arch, symbols) -> {
                    // Architectures the server asks for that have no folder on disk are skipped
                    // without error.
                    if (deobfuscatedSymbols.containsKey(arch)) {
                        logger.debug(String.format(
                                "Architecture=%s found within deobfuscatedSymbols", arch));
                        Map<String, File> requested = new HashMap<>();
                        List<File> symbolFiles = deobfuscatedSymbols.get(arch);
                        symbolFiles.forEach(
                                symbolFile -> {
                                    // Exact name match against the server list. Files left in the
                                    // folder from earlier runs can match here, but they have no
                                    // entry in this run's hash map, so they are dropped a step
                                    // later.
                                    if (symbols.contains(symbolFile.getName())) {
                                        logger.debug(String.format("Symbol=%s found within deobfuscated symbols",
                                                symbolFile.getName()));
                                        String sha1 = getSHA1ByFile(symbolFile, arch);

                                        if (sha1 != null) {
                                            logger.debug(String.format("Sha1=%s", sha1));
                                            // Keyed by hash, so two files with the same hash in
                                            // one architecture collapse to whichever comes last in
                                            // the folder listing.
                                            requested.put(sha1, symbolFile);
                                        } else {
                                            logger.debug("Sha1 not found");
                                        }

                                    } else {
                                        logger.debug(String.format(
                                                "Will discard " +
                                                        "symbol=%s because it's not contained in deobfuscated" +
                                                        " symbols map", symbolFile.getName()));
                                    }
                                });
                        // Architectures where nothing matched are left out, so uploadSymbols only
                        // iterates over architectures that have files to send.
                        if (!requested.isEmpty()) {
                            logger.debug(String.format("Adding map entry with arch=%s", arch));
                            selectedSymbols.put(arch, requested);
                        }
                    } else {
                        logger.debug(String.format("Will discard architecture=%s because it's not " +
                                "contained in deobfuscated symbols map", arch));
                    }
                });

        return selectedSymbols;
    }

    /**
     * Looks up the hash recorded for a file name under one architecture. Returns null for a null
     * argument or when the name is not present. The search walks every entry, so if the same name
     * somehow appears twice, the last one seen wins.
     */
    private String getSHA1ByFile(File symbolFile, String archName) {

        if (archName == null) {
            logger.debug("architecture name is null, will return null");
            return null;
        }
        if (symbolFile == null) {
            logger.debug("symbol file is null, will return null");
            return null;
        }

        // An AtomicReference is used as a mutable holder because lambdas can only capture
        // effectively final locals; no concurrency is involved.
        AtomicReference<String> sha1Value = new AtomicReference<>();
        deobfuscatedHashedObjects.forEach((arch, symbolMap) -> {
            if (archName.equals(arch)) {
                symbolMap.forEach((fileName, sha1) -> {
                    if (fileName.equals(symbolFile.getName())) {
                        logger.debug(String.format("sha1=%s found", sha1));
                        sha1Value.set(sha1);
                    }
                });
            }
        });

        return sha1Value.get();
    }

    /**
     * Lists the compressed copies on disk as arch folder name to its direct children. A missing
     * mapping folder gives an empty map, so filterRequestedSymbolsFiles then selects nothing.
     */
    private HashMap<String, List<File>> getDeobfuscatedSymbolsFiles() {

        HashMap<String, List<File>> archSoMap = new HashMap<>();

        File symbolsDir = new File(getDeobfuscationFilesPath());

        if (!symbolsDir.exists()) {
            logger.debug("Deobfuscation directory does not exist, will return an empty map");
            return archSoMap;
        }

        logger.debug("Deobfuscation directory exists");

        final File[] listOfArch = symbolsDir.listFiles();
        if (listOfArch != null) {
            Arrays.stream(listOfArch)
                    .filter(arch -> arch != null && arch.exists())
                    .forEach(
                            arch -> {
                                String archName = arch.getName();
                                // Takes every direct child without filtering, so any leftover or
                                // unrelated file in an architecture folder is included here as
                                // well.
                                File[] soFiles = arch.listFiles();
                                if (soFiles != null) {
                                    List<File> soFileList = Arrays.asList(soFiles);
                                    logger.debug(String.format("Architecture=%s has %s files"
                                            , archName, soFileList.size()));
                                    archSoMap.put(archName, soFileList);
                                } else {
                                    logger.debug(String.format(
                                            "No so files for architecture=%s", archName));
                                }
                            });
        } else {
            logger.debug("there are no architecture files");
        }

        return archSoMap;

    }

    /**
     * Annotated as an output so Gradle includes the generated resource folder in its up-to-date
     * checks and treats it as produced by this task.
     */
    @OutputDirectory
    public File getBuildInfoOutputDir() {
        return generatedBuildInfoDir;
    }

    /**
     * Registers the generated folder with the variant, replaces ndk_symbols.xml with fresh
     * content, and lets file errors propagate to onRun, where they fail the task.
     */
    private void injectSymbolsAsResources()
            throws FileNotFoundException, UnsupportedEncodingException, TransformerException,
                    ParserConfigurationException {
        variant.registerGeneratedResFolders(this.generatedResFileCollection);
        logger.debug("Successfully registered generated res folders");
        logger.debug("Attempting to inject symbols as resources.");

        // Delete previous ndk symbol files if existent
        logger.debug("About to remove previous config files if exists");
        // all runs the action for every application variant, including ones added later, but each
        // run deletes this task's own generatedResFile, so the effect is one delete before the
        // rewrite. A missing file is not an error for deleteIfExists.
        androidExtension
                .getApplicationVariants()
                .all(
                        applicationVariant -> {
                            try {
                                logger.debug(String.format(
                                        "About to delete previous config file for variant=%s and path=%s",
                                        applicationVariant.getName(), generatedResFile));
                                Files.deleteIfExists(Paths.get(generatedResFile));
                                logger.debug("Successfully deleted");
                            } catch (IOException e) {
                                logger.debug("Previous ndk symbol files not found.");
                            }
                        });

        File buildInfoFile = new File(generatedResFile);
        // The values folder may not exist yet on a clean build, and PrintWriter would fail without
        // it.
        buildInfoFile.getParentFile().mkdirs();
        try (PrintWriter writer =
                new PrintWriter(buildInfoFile, StandardCharsets.UTF_8.toString())) {
            writer.println(buildSymbolResourcesFile());
            logger.debug("Symbols successfully added as resources.");
        }
    }

    /**
     * Builds a resources document that holds a generated-at comment and one string resource whose
     * text is the Base64 of the JSON form of NdkSymbolsResource, then serializes it indented in
     * UTF-8. Example payload before encoding: {"symbols":{"x86":{"libunity.so":"ab12"}}}.
     */
    private String buildSymbolResourcesFile()
            throws TaskException, ParserConfigurationException, TransformerException {
        logger.debug("About to build symbol resources file");

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("resources");
        doc.appendChild(root);

        Comment comment =
                doc.createComment(
                        String.format(
                                "This file is automatically generated by Embrace at %s",
                                FileUtils.formatTimestampForEmbraceFile()));
        root.appendChild(comment);

        // Architectures with empty maps are dropped here, and the file names are mapped to their
        // runtime library names.
        NdkSymbolsResource symbolsResource = new NdkSymbolsResource(deobfuscatedHashedObjects);

        String symbols = gson.toJson(symbolsResource);

        if (symbols == null || symbols.isEmpty()) {
            logger.debug("Symbols is null or empty");
        } else {
            logger.debug(String.format("Symbols raw=\n%s", symbols));
            // The JSON is Base64-encoded as UTF-8 bytes, so its quotes and braces appear in the
            // resource text as plain Base64 characters, not as XML escapes.
            String encodedSymbols =
                    new String(Base64.getEncoder().encode(symbols.getBytes(StandardCharsets.UTF_8)));
            logger.debug(String.format("Symbols after encoding=%s", encodedSymbols));
            Element element = doc.createElement("string");
            element.setAttribute("name", KEY_NDK_SYMBOLS);
            element.setTextContent(encodedSymbols);
            root.appendChild(element);
        }

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        doc.setXmlVersion("1.0");

        Properties properties = new Properties();
        properties.setProperty(OutputKeys.ENCODING, "UTF-8");
        properties.setProperty(OutputKeys.INDENT, "yes");
        properties.setProperty(OutputKeys.STANDALONE, "no");
        transformer.setOutputProperties(properties);
        // Only the root element is transformed; the result is returned as a string and written by
        // injectSymbolsAsResources.
        transformer.transform(new DOMSource(doc.getDocumentElement()), result);

        String output = writer.toString();
        logger.debug(String.format("Symbols output file to be written=\n%s", output));
        return output;
    }

    static class NdkSymbolsResource {

        @SerializedName("symbols")
        private Map<String, Map<String, String>> symbols;

        NdkSymbolsResource(Map<String, Map<String, String>> symbols) {
            Map<String, Map<String, String>> resourceSymbols = new HashMap<>();

            symbols.forEach(
                    (arch, archSymbols) -> {
                        // An architecture where every file failed is omitted rather than written
                        // as an empty object.
                        if (archSymbols.isEmpty()) {
                            return;
                        }
                        Map<String, String> archObjects = new HashMap<>();
                        archSymbols.forEach(
                                (name, sha) -> {
                                    String finalName = name;
                                    // Only exact names in unityFilenameMapping are renamed; any
                                    // other name, such as a NATIVE library, passes through
                                    // unchanged.
                                    if (unityFilenameMapping.containsKey(name)) {
                                        finalName = unityFilenameMapping.get(name);
                                    }
                                    archObjects.put(finalName, sha);
                                });
                        resourceSymbols.put(arch, archObjects);
                    });

            this.symbols = resourceSymbols;
        }
    }

    /**
     * JSON body of the handshake; Gson writes the fields under the names app, token, variant,
     * build_id and archs, where archs is the arch to (file name to hash) map.
     */
    static class NdkSymbolsRequest {
        @SerializedName("app")
        private String app;

        @SerializedName("token")
        private String apiToken;

        @SerializedName("variant")
        private String variant;

        @SerializedName("build_id")
        private String buildId;

        @SerializedName("archs")
        private Map<String, Map<String, String>> archSymbols;

        NdkSymbolsRequest(
                String app,
                String apiToken,
                String variant,
                String buildId,
                Map<String, Map<String, String>> archSymbols) {
            this.app = app;
            this.apiToken = apiToken;
            this.variant = variant;
            this.buildId = buildId;
            this.archSymbols = archSymbols;
        }
    }

    /**
     * Handshake reply read by Gson: the archs key holds, per architecture, the list of file names
     * the server still needs.
     */
    static class NdkSymbolsResponse {

        @SerializedName("archs")
        private Map<String, List<String>> symbols;

        NdkSymbolsResponse(Map<String, List<String>> symbols) {
            this.symbols = symbols;
        }

        Map<String, List<String>> getSymbols() {
            return symbols;
        }
    }

    /**
     * UNDEFINED is the starting state of every task and causes onRun to stop early.
     */
    public enum NdkType {
        NATIVE,
        UNITY,
        UNDEFINED;

        /**
         * Display name used only in the setNdkType log; UNDEFINED falls into the default branch
         * and yields No.
         */
        String getNdkTypeName() {
            switch (this) {
                case NATIVE:
                    return "Native";
                case UNITY:
                    return "Unity";
                default:
                    return "No";
            }
        }
    }
}
