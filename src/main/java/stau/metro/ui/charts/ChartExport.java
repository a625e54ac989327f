/*
 * Turns a plot specification into an export that is written as SVG text or PNG bytes, with the
 * format picked from the target file name. PlotExport keeps the spec and hands both renderings to
 * PlotRenderer at a fixed plot size, and write chooses between them.
 */
package stau.metro.ui.charts;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Export of a view to a PNG or SVG file — chosen by the file ending. Built from the same
 * specification as the screen display ({@link PlotRenderer}).
 */
interface ChartExport {

    /** Supported target format, identified by its file extension. */
    enum Format {
        PNG, SVG;

        String extension() {
            // The lowercase constant name serves as the extension, so PNG gives png and SVG gives
            // svg.
            return name().toLowerCase(Locale.ROOT);
        }

        /** Format of a file name by extension; without a matching extension it is a PNG. */
        static @NotNull Format of(@NotNull String fileName) {
            // The check ignores case: report.SVG is SVG, while report.jpg or a name without an
            // extension falls back to PNG.
            return fileName.toLowerCase(Locale.ROOT).endsWith("." + SVG.extension()) ? SVG : PNG;
        }

        /** The file name with a matching extension — appending it if necessary. */
        static @NotNull String withExtension(@NotNull String fileName) {
            String lower = fileName.toLowerCase(Locale.ROOT);
            // Names already ending in .png or .svg in any case are kept as given; anything else
            // gets .png appended, so report.jpg becomes report.jpg.png.
            return (lower.endsWith("." + PNG.extension()) || lower.endsWith("." + SVG.extension()))
                    ? fileName : fileName + "." + PNG.extension();
        }
    }

    /** The export as SVG text. */
    @NotNull String svg() throws IOException;

    /** Rendered PNG bytes. */
    byte @NotNull [] png() throws IOException;

    /** Writes the target format matching the file ending to disk. */
    default void write(@NotNull Path file) throws IOException {
        // Only the last path element is inspected, so a directory named x.svg does not affect the
        // choice.
        if (Format.of(file.getFileName().toString()) == Format.SVG) {
            // The SVG text is encoded as UTF-8 before writing, and Files.write creates the file or
            // overwrites an existing one.
            Files.write(file, svg().getBytes(StandardCharsets.UTF_8));
        } else {
            Files.write(file, png());
        }
    }

    /** A plot specification as an export. */
    static @NotNull ChartExport plot(@NotNull Map<String, Object> spec) {
        return new PlotExport(spec);
    }

    /** A plot, filled with data, as an export. */
    record PlotExport(@NotNull Map<String, Object> spec) implements ChartExport {

        /** Plot area size. */
        private static final double WIDTH = 900, HEIGHT = 600;

        /** PNGs are rendered at twice the size. */
        private static final int PNG_SCALE = 2;

        @Override
        public @NotNull String svg() throws IOException {
            return PlotRenderer.svg(spec, WIDTH, HEIGHT);
        }

        @Override
        public byte @NotNull [] png() throws IOException {
            return PlotRenderer.png(spec, WIDTH, HEIGHT, PNG_SCALE);
        }
    }
}
