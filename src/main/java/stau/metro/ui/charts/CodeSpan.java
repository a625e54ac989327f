/*
 * Records where one measured unit lies: its package, file path, offsets and physical line count.
 */
package stau.metro.ui.charts;

import org.jetbrains.annotations.NotNull;

/**
 * The package, file and text range of a unit, with its physical line count.
 */
record CodeSpan(@NotNull String packageName, @NotNull String path,
                int start, int end, int lines) {
    CodeSpan {
    }

    /** The simple file name. */
    @NotNull String fileName() {
        // Keeps the text after the last '/', so "a/b/C.java" gives "C.java", and a path without
        // '/' is returned whole.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The package of the unit. */
    public @NotNull String packageName() {
        return packageName;
    }

    /** The path of the file holding the unit. */
    public @NotNull String path() {
        return path;
    }
}
