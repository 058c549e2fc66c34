package io.embrace.android.gradle.swazzler.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.lang3.Validate;

/**
 * File helpers: the plugin's own resources, whether it runs from a jar or from a classes folder,
 * and files of the project.
 */
public final class FileUtils {

    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private FileUtils() {
    }

    /**
     * Lists the files of a resource folder, as paths from the resources' root such as
     * "swazzle/rules.yaml", sorted by name.
     */
    public static List<String> getResourceFiles(final String dir) throws IOException {
        Validate.notBlank(dir, "Resource dir is null or blank.");
        // The leading slash resolves dir from the classpath root, not from this class's package.
        final URL url = FileUtils.class.getResource("/" + dir);
        final List<String> paths = new ArrayList<>();
        // A missing folder gives an empty list, not an error.
        if (url == null) {
            return paths;
        }
        if ("jar".equals(url.getProtocol())) {
            // This scans every entry of the jar holding the resource. Unlike the folder branch, it
            // also lists files in subfolders of dir.
            final JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
            final Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                final JarEntry entry = entries.nextElement();
                if (!entry.isDirectory() && entry.getName().startsWith(dir + "/")) {
                    paths.add(entry.getName());
                }
            }
        } else {
            final File[] files;
            try {
                // listFiles gives null when the path is not a readable folder, and that is taken
                // as no files.
                files = new File(url.toURI()).listFiles(File::isFile);
            } catch (URISyntaxException e) {
                throw new IOException("Invalid resource folder " + url, e);
            }
            if (files != null) {
                for (final File file : files) {
                    paths.add(dir + "/" + file.getName());
                }
            }
        }
        // Neither jar order nor listFiles order is defined, so sorting gives callers the same
        // order from both branches.
        Collections.sort(paths);
        return paths;
    }

    /**
     * Reads a resource of the plugin, such as "/swazzle/rules.yaml", as UTF-8 text.
     */
    public static String readFileFromResources(final String path) throws IOException {
        try (InputStream stream = FileUtils.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new IOException("Resource not found: " + path);
            }
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns the file at the path, or null when there is none.
     */
    public static File getFileAtPath(final String path) {
        final File file = new File(path);
        return file.exists() ? file : null;
    }

    public static String formatTimestampForEmbraceFile() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // time is in the JVM's default zone.
        return new SimpleDateFormat(TIMESTAMP_FORMAT).format(new Date());
    }
}
