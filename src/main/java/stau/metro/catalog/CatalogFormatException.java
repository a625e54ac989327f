/*
 * The checked failure of loading the metrics catalog: the document cannot be parsed, or it breaks
 * a rule of the catalog format. It is no IOException, so callers tell a missing resource from a
 * malformed one.
 */
package stau.metro.catalog;

import org.jetbrains.annotations.NotNull;

/**
 * The metrics catalog is malformed.
 */
public class CatalogFormatException extends Exception {

    public CatalogFormatException(@NotNull String message) {
        super(message);
    }

    public CatalogFormatException(@NotNull String message, @NotNull Throwable cause) {
        super(message, cause);
    }
}
