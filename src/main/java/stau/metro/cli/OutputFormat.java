/*
 * Ties each export format to the exporter that writes it and to the name and extensions that
 * select it. named compares format names case-insensitively. forFileName strips the directory
 * part, lower-cases the rest and picks the format with the longest matching extension. write hands
 * the run to the exporter for the constant, passing the profile and source locator only to
 * exporters that take them.
 */
package stau.metro.cli;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.export.CSVExporter;
import stau.metro.export.HtmlExporter;
import stau.metro.export.SarifExporter;
import stau.metro.export.SonarIssuesExporter;
import stau.metro.export.SourceLocator;
import stau.metro.export.XMLExporter;
import stau.metro.profile.MetricsProfile;
import stau.metro.run.MetricsRun;
import stau.metro.run.SnapshotFile;

/**
 * The export formats the headless command can write, each with the file extensions it is
 * recognized by.
 */
public enum OutputFormat {
    CSV("csv", List.of("csv")),
    XML("xml", List.of("xml")),
    HTML("html", List.of("html", "htm")),
    SARIF("sarif", List.of("sarif")),
    /**
     * Matched only as the suffix .sonar.json, so a plain .json file name maps to no format.
     */
    SONAR("sonar", List.of("sonar.json")),
    /**
     * Snapshots are written through SnapshotFile rather than an exporter class.
     */
    SNAPSHOT("snapshot", List.of("met"));

    @NonNls
    private final String formatName;
    private final List<String> extensions;

    OutputFormat(@NonNls String formatName, List<String> extensions) {
        this.formatName = formatName;
        this.extensions = extensions;
    }

    /** The name that selects this format. */
    public @NotNull @NonNls String formatName() {
        return formatName;
    }

    /**
     * Looks up a format by its name, ignoring case.
     *
     * @return the format, or null if {@code name} is not a known format.
     */
    public static @Nullable OutputFormat named(@NotNull String name) {
        for (OutputFormat format : values()) {
            // Returns the first match in declaration order.
            if (format.formatName.equalsIgnoreCase(name)) {
                return format;
            }
        }
        return null;
    }

    /**
     * Infers the format from an output file name's extension; the longest matching extension
     * wins, so {@code out.sonar.json} is SONAR.
     *
     * @return the format, or null if the extension is unknown.
     */
    public static @Nullable OutputFormat forFileName(@NotNull String fileName) {
        // Drops everything up to the last slash or backslash, so a dot in a directory name is
        // ignored. With neither separator, max(-1, -1) + 1 = 0 keeps the whole name. For example,
        // C:\out\Report.HTM becomes report.htm, which matches htm.
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1)
                .toLowerCase(Locale.ROOT);
        OutputFormat best = null;
        int bestLength = 0;
        for (OutputFormat format : values()) {
            for (String extension : format.extensions) {
                // The leading dot is required, so a file named just html has no extension. Only a
                // strictly longer extension replaces the best, so on equal length the earlier
                // constant stays.
                if (extension.length() > bestLength && name.endsWith("." + extension)) {
                    best = format;
                    bestLength = extension.length();
                }
            }
        }
        return best;
    }

    /**
     * Writes the export of {@code run} in this format to {@code file}.
     */
    public void write(@NotNull MetricsRun run, @NotNull MetricsProfile profile, @NotNull SourceLocator locator,
            @NotNull Path file) throws IOException {
        // Every exporter takes the target path as a string.
        String fileName = file.toString();
        switch (this) {
            case CSV -> new CSVExporter(run).export(fileName);
            case XML -> new XMLExporter(run).export(fileName);
            case HTML -> new HtmlExporter(run, profile).export(fileName);
            case SARIF -> new SarifExporter(run, profile, locator).export(fileName);
            case SONAR -> new SonarIssuesExporter(run, profile, locator).export(fileName);
            case SNAPSHOT -> SnapshotFile.write(run, fileName);
        }
    }
}
