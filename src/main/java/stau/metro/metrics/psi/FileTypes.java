/*
 * Maps a name to a FileType through FileTypeManager and substitutes one shared placeholder when
 * the name is unknown, so callers never handle null.
 */
package stau.metro.metrics.psi;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Resolves a file type from its name, always succeeding: a name of a non-existing type resolves
 * to a placeholder file type whose every property answers defaults.
 */
public final class FileTypes {

    private FileTypes() {}

    /**
     * The placeholder has a fixed name, an empty description and extension, no icon, and counts as
     * a text type. It is a single instance, so identity comparison tells it apart from real types.
     */
    private static final FileType NO_FILE_TYPE = new FileType() {
        @Override
        public @NotNull String getName() {
            return "stau.metro.NoFileType";
        }

        @Override
        public @NotNull String getDescription() {
            return "";
        }

        @Override
        public @NotNull String getDefaultExtension() {
            return "";
        }

        @Override
        public Icon getIcon() {
            return null;
        }

        @Override
        public boolean isBinary() {
            return false;
        }
    };

    /**
     * Returns the file type with the given name, or the placeholder one when no such type exists.
     *
     * @param name the file type name
     * @return the file type, never null
     */
    public static @NotNull FileType byName(@NotNull String name) {
        FileType type = FileTypeManager.getInstance().findFileTypeByName(name);
        return type != null ? type : NO_FILE_TYPE;
    }
}
