package io.embrace.android.gradle.swazzler.compile.swazzler;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A skip list from the swazzler {} block. A class is skipped when its name, with dots, starts with
 * an entry (a package, or one class); a jar is skipped when its file name contains an entry.
 */
public class SwazzleFilter implements Serializable {

    /**
     * What the skip list holds.
     */
    public enum Kind {
        CLASS,
        JAR
    }

    private final List<String> entries;
    private final Kind kind;

    public SwazzleFilter(final List<String> entries, final Kind kind) {
        // Copied, so later changes to the caller's list don't reach the filter; a null list skips
        // nothing.
        this.entries = entries != null ? new ArrayList<>(entries) : new ArrayList<>();
        this.kind = kind;
    }

    /**
     * Takes a class name in binary (a.b.C) or internal (a/b/C) form, or a jar's path.
     */
    public boolean shouldSkip(final String name) {
        if (name == null) {
            return false;
        }
        // A jar entry is matched against the file name only, so directories in the path never
        // match.
        final String target = kind == Kind.CLASS ? name.replace('/', '.') : new File(name).getName();
        for (final String entry : entries) {
            // Blank entries are ignored.
            if (entry == null || entry.trim().isEmpty()) {
                continue;
            }
            final boolean matches = kind == Kind.CLASS
                ? target.startsWith(entry.trim())
                : target.contains(entry.trim());
            if (matches) {
                return true;
            }
        }
        return false;
    }
}
