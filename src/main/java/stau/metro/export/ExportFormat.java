/*
 * Maps each export format to its file extension and save-dialog file type, detects the format from
 * a file name's ending, and builds the matching Exporter. The methods of, withExtension and
 * filterExtensions all rely on the same case-insensitive ending test in isExtensionOf. Names with
 * no known ending fall back to CSV.
 */
package stau.metro.export;

import com.intellij.openapi.util.text.StringUtil;

import java.util.Arrays;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import stau.metro.profile.MetricsProfile;
import stau.metro.run.MetricsRun;

/**
 * Ein Exportformat; mit Dateiendung und Dateityp für den Dialog.
 */
public enum ExportFormat {
	/** Tabelle mit den Metrikwerten. */
	CSV("csv", "CSV"),

	/** XML-Export. */
	XML("xml", "XML"),

	/** HTML-Report. */
	HTML("html", "HTML"),

	/** JSON-Report. */
	JSON("json", "JSON"),

	/** SARIF-Befundliste. */
	SARIF("sarif", "SARIF"),

	/** SonarQube-Befundliste als JSON. */
	SONAR("sonar.json", "JSON");

    @NonNls @NotNull
    private final String extension;

    @NonNls @NotNull
    private final String fileType;

    ExportFormat(@NonNls @NotNull String extension, @NonNls @NotNull String fileType) {
        this.extension = extension;
        this.fileType = fileType;
    }

    /** Dateiendung ohne Punkt. */
    public @NonNls @NotNull String extension() {
        return extension;
    }

    /** Bezeichnung des Dateityps im Speichern-Dialog. */
    public @NonNls @NotNull String fileType() {
        return fileType;
    }

    /** Ob der Export eine Befundliste ist (SARIF, SONAR). */
	public boolean isIssues() {
		return this == SARIF || this == SONAR;
	}

	/** Ob der Export JSON liefert (JSON, SONAR). */
	public boolean isJson() {
		return this == JSON || this == SONAR;
	}

	/**
	 * Das Exportformat einer Dateiendung; Fallback CSV. Bei kollidierenden Endungen
	 * ({@code sonar.json} und {@code json}) gewinnt die spezifischere.
	 */
	public static @NotNull ExportFormat of(@NotNull String fileName) {
		ExportFormat result = CSV;
		// best holds the length of the longest extension matched so far, so the more specific
		// compound ending wins. For "a.sonar.json", JSON matches first with length 4, then SONAR
		// replaces it with length 10. The strict comparison keeps the earlier constant when two
		// extensions have equal length.
		int best = 0;
		for (ExportFormat format : values()) {
			if (format.extension.length() > best && format.isExtensionOf(fileName)) {
				result = format;
				best = format.extension.length();
			}
		}
		return result;
	}

	/** Der Name unverändert, wenn er eine bekannte Endung trägt; sonst mit `.csv`. */
	public static @NotNull String withExtension(@NotNull String fileName) {
		for (ExportFormat format : values()) {
			// Any known ending, including "sonar.json", leaves the name unchanged, and "a.JSON"
			// also passes because the test ignores case; "report" becomes "report.csv".
			if (format.isExtensionOf(fileName)) return fileName;
		}
		return fileName + "." + CSV.extension;
	}

	/** Die Dateifiltererweiterungen für den Dialog; zusammengesetzte Endungen auf den letzten Teil gekürzt. */
	public static @NonNls String @NotNull [] filterExtensions() {
		// The prefixed dot makes sure substringAfterLast finds a dot even for single-part
		// extensions. "sonar.json" yields "json", which distinct() merges with JSON's entry, so
		// the six formats give five filters.
		return Arrays.stream(values())
				.map(format -> StringUtil.substringAfterLast("." + format.extension, "."))
				.distinct()
				.toArray(String[]::new);
	}

	private boolean isExtensionOf(@NotNull String fileName) {
		// The leading dot stops "fooxml" from counting as an XML file name.
		return StringUtil.endsWithIgnoreCase(fileName, "." + extension);
	}

	/**
	 * Der Exporter des Ergebnisses.
	 *
	 * @param locator Befundorte (nur {@link #isIssues()})
	 */
	public @NotNull Exporter exporter(@NotNull MetricsRun run, @NotNull MetricsProfile profile,
									  @NotNull ExportContent content, @NotNull CsvOptions csvOptions,
									  @NotNull SourceLocator locator) {
		// Only the two issue formats receive the locator and only CSV receives csvOptions; SARIF
		// and SONAR ignore content.
		return switch (this) {
			case CSV -> new CSVExporter(run, csvOptions, content, profile);
			case XML -> new XMLExporter(run, content, profile);
			case HTML -> new HtmlExporter(run, profile, content);
			case JSON -> new JsonExporter(run, profile, content);
			case SARIF -> new SarifExporter(run, profile, locator);
			case SONAR -> new SonarIssuesExporter(run, profile, locator);
		};
	}
}
