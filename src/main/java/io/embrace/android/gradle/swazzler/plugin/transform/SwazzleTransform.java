package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.internal.pipeline.TransformManager;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Validate;

/**
 * Swazzles the classes of the whole app through AGP's Transform API. Its name makes AGP's task
 * transformClassesWithSwazzleFor&lt;Variant&gt;.
 */
public class SwazzleTransform extends Transform {

    private static final String NAME = "Swazzle";
    private static final Logger logger = Logger.newLogger(SwazzleTransform.class);

    private final Context context;
    private final AppExtension androidExtension;

    public SwazzleTransform(final Context context, final AppExtension androidExtension) {
        Validate.notNull(context, "Context is null.");
        Validate.notNull(androidExtension, "Android extension is null.");
        this.context = context;
        this.androidExtension = androidExtension;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<? super QualifiedContent.Scope> getScopes() {
        return TransformManager.SCOPE_FULL_PROJECT;
    }

    @Override
    public boolean isIncremental() {
        return true;
    }

    /**
     * Writes every input to its output, swazzling the classes a rule matches. An incremental
     * invocation handles each input, and each file of a folder input, by its status, unless
     * forceIncrementalOverwrite asks for every output to be written again.
     */
    @Override
    public void transform(final TransformInvocation invocation) throws IOException {
        final String variantName = invocation.getContext().getVariantName();
        final SwazzlerConfiguration config = context.getSwazzlerConfiguration();
        final SmartSwazzlingManager smartSwazzlingManager = context.getSmartSwazzlingManager();
        // An incremental AGP invocation is treated as a full one when forceIncrementalOverwrite is
        // set, so every output is deleted and written again.
        final boolean incremental = invocation.isIncremental() && !config.isForceIncrementalOverwrite();
        final boolean swazzlingDisabled = config.isSwazzlingDisabledForVariant(variantName);
        // With stored rules, only the inputs they name are swazzled; the rest are copied.
        final Set<String> rules = swazzlingDisabled ? null : smartSwazzlingManager.getRules(variantName);
        logger.info(String.format("Swazzle transform started: {variant=%s, incremental=%s, swazzlingDisabled=%s, rules=%s}.",
            variantName, incremental, swazzlingDisabled, rules));

        final TransformOutputProvider outputProvider = invocation.getOutputProvider();
        if (!incremental) {
            // A full run starts from empty outputs, because outputs of inputs that are gone would
            // otherwise stay in the build.
            outputProvider.deleteAll();
            // Only a full run without stored rules calls startLearning. In that run rules is null,
            // so every input goes through the swazzler and each input that had a class swazzled is
            // reported through onInputSwazzled.
            if (!swazzlingDisabled && rules == null) {
                smartSwazzlingManager.startLearning(variantName);
            }
        }

        // With swazzling disabled for the variant there is no swazzler. Every input is then copied
        // as it is, and nothing is reported as swazzled.
        final ClassSwazzler swazzler = swazzlingDisabled ? null
            : new ClassSwazzler(context.getSwazzleManifest(), config, invocation.getInputs(), androidExtension);
        for (final TransformInput input : invocation.getInputs()) {
            for (final DirectoryInput directoryInput : input.getDirectoryInputs()) {
                // The jar skip list applies only to jar inputs. A folder input is swazzled
                // whenever the rules allow it.
                final boolean swazzle = swazzler != null
                    && (rules == null || rules.contains(directoryInput.getName()));
                final File output = outputProvider.getContentLocation(directoryInput.getName(),
                    directoryInput.getContentTypes(), directoryInput.getScopes(), Format.DIRECTORY);
                if (transformDirectory(directoryInput, output, incremental, swazzle ? swazzler : null)) {
                    smartSwazzlingManager.onInputSwazzled(variantName, directoryInput.getName());
                }
            }
            for (final JarInput jarInput : input.getJarInputs()) {
                final boolean swazzle = swazzler != null
                    && (rules == null || rules.contains(jarInput.getName()))
                    && !config.shouldSkipSwazzlingJar(jarInput.getFile().getPath());
                final File output = outputProvider.getContentLocation(jarInput.getName(),
                    jarInput.getContentTypes(), jarInput.getScopes(), Format.JAR);
                // A full run writes every jar as if it were new.
                final Status status = incremental ? jarInput.getStatus() : Status.ADDED;
                // REMOVED deletes the output. NOTCHANGED leaves the output of the earlier run
                // where it is.
                if (status == Status.REMOVED) {
                    FileUtils.deleteQuietly(output);
                } else if (status != Status.NOTCHANGED && transformJar(jarInput, output,
                    invocation.getContext().getTemporaryDir(), config.shouldEncodeFileNames(),
                    swazzle ? swazzler : null)) {
                    smartSwazzlingManager.onInputSwazzled(variantName, jarInput.getName());
                }
            }
        }
        logger.info(String.format("Swazzle transform finished for variant %s.", variantName));
    }

    /**
     * Writes the folder's files that changed (all of them when not incremental) to the output
     * folder, and deletes the outputs of removed files. Returns whether a class was swazzled.
     */
    private boolean transformDirectory(final DirectoryInput input, final File output,
        final boolean incremental, final ClassSwazzler swazzler) throws IOException {
        final File inputDir = input.getFile();
        final Map<File, Status> changedFiles;
        if (incremental) {
            changedFiles = input.getChangedFiles();
        } else {
            changedFiles = new HashMap<>();
            // A missing input folder gives no files, so nothing is written for it.
            if (inputDir.isDirectory()) {
                try (Stream<java.nio.file.Path> files = Files.walk(inputDir.toPath())) {
                    files.filter(Files::isRegularFile).forEach(file -> changedFiles.put(file.toFile(), Status.ADDED));
                }
            }
        }
        boolean swazzled = false;
        for (final Map.Entry<File, Status> entry : changedFiles.entrySet()) {
            // The output keeps the input's layout, so inputDir/a/B.class is written to
            // output/a/B.class.
            final String path = inputDir.toPath().relativize(entry.getKey().toPath()).toString();
            final File outputFile = new File(output, path);
            if (entry.getValue() == Status.REMOVED) {
                FileUtils.deleteQuietly(outputFile);
            } else if (entry.getValue() != Status.NOTCHANGED) {
                // Separators become '/' so the path has the form of a jar entry name, such as
                // "a/B.class", on every platform.
                swazzled |= writeFile(entry.getKey(), outputFile, path.replace(File.separatorChar, '/'), swazzler);
            }
        }
        return swazzled;
    }

    /**
     * Writes the jar to its output. A jar to swazzle is extracted to a folder of the transform,
     * its classes swazzled there, and packed again with its entries in their order. With
     * encodeExtractedFileNames, an extracted file is named by the hash of its entry's name, so
     * that names that differ only in case (m.class and M.class) don't meet on a file system that
     * ignores case. Returns whether a class was swazzled.
     */
    private boolean transformJar(final JarInput input, final File output, final File temporaryDir,
        final boolean encodeFileNames, final ClassSwazzler swazzler) throws IOException {
        // A jar that is not swazzled is copied byte for byte, not repacked.
        if (swazzler == null) {
            FileUtils.copyFile(input.getFile(), output);
            return false;
        }
        // The folder is named after the output, so two jars don't share it. It is emptied first so
        // files left from an earlier run don't join the repacked jar.
        final File extractedDir = new File(temporaryDir, output.getName() + "-extracted");
        FileUtils.deleteDirectory(extractedDir);
        // Each entry with the file it is extracted to; none for a folder.
        final Map<ZipEntry, File> entries = new LinkedHashMap<>();
        try (ZipFile jar = new ZipFile(input.getFile())) {
            final Enumeration<? extends ZipEntry> jarEntries = jar.entries();
            while (jarEntries.hasMoreElements()) {
                final ZipEntry entry = jarEntries.nextElement();
                final File file = entry.isDirectory() ? null : extractedFile(extractedDir, entry.getName(), encodeFileNames);
                entries.put(entry, file);
                if (file != null) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        FileUtils.copyInputStreamToFile(in, file);
                    }
                }
            }
        }
        boolean swazzled = false;
        for (final Map.Entry<ZipEntry, File> entry : entries.entrySet()) {
            if (entry.getValue() != null) {
                // File and output are the same here. A swazzled class is written over its
                // extracted file, and any other file stays where it is.
                swazzled |= writeFile(entry.getValue(), entry.getValue(), entry.getKey().getName(), swazzler);
            }
        }
        output.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(output))) {
            for (final Map.Entry<ZipEntry, File> entry : entries.entrySet()) {
                // A fresh entry takes only the name and time of the old one, so the old size and
                // checksum aren't written for bytes that swazzling changed.
                final ZipEntry outEntry = new ZipEntry(entry.getKey().getName());
                outEntry.setTime(entry.getKey().getTime());
                out.putNextEntry(outEntry);
                // A folder entry has no file and is written empty.
                if (entry.getValue() != null) {
                    Files.copy(entry.getValue().toPath(), out);
                }
                out.closeEntry();
            }
        }
        FileUtils.deleteDirectory(extractedDir);
        return swazzled;
    }

    private static File extractedFile(final File extractedDir, final String entryName, final boolean encode)
        throws IOException {
        // sha1Hex gives 40 hex characters with no separator, so every encoded file sits directly
        // in extractedDir.
        final File file = new File(extractedDir, encode ? DigestUtils.sha1Hex(entryName) : entryName);
        // An entry name with .. or an absolute path would resolve outside extractedDir, so it is
        // refused. The appended separator keeps a sibling folder whose name merely starts with the
        // same text from passing.
        if (!file.getCanonicalPath().startsWith(extractedDir.getCanonicalPath() + File.separator)) {
            throw new IOException("Jar entry outside of the jar: " + entryName);
        }
        return file;
    }

    /**
     * Writes the file to the output, swazzled when it is a class a rule matches and the class skip
     * list does not hold. Returns whether it was swazzled.
     */
    private boolean writeFile(final File file, final File output, final String path,
        final ClassSwazzler swazzler) throws IOException {
        // Only paths ending with the class suffix go to the swazzler. A null result means the
        // class is left as it is and its bytes are copied.
        final byte[] swazzled = swazzler != null && path.endsWith(ClassSwazzler.CLASS_FILE_SUFFIX)
            ? swazzler.swazzle(Files.readAllBytes(file.toPath()))
            : null;
        if (swazzled != null) {
            FileUtils.writeByteArrayToFile(output, swazzled);
        } else if (!file.equals(output)) {
            FileUtils.copyFile(file, output);
        }
        return swazzled != null;
    }
}
