/*
 * Writes a run's export either to an output stream or atomically to a file. export(String) goes
 * through exportToFile, which takes a temporary path from AtomicFileWrite and passes it to
 * export(Exporter, OutputStream). That method wraps the stream in a FailureKeepingStream and a
 * UTF-8 PrintWriter, then throws any failure the wrapper recorded.
 */
package stau.metro.export;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

import stau.metro.i18n.MetroBundle;
import stau.metro.profile.AtomicFileWrite;

/**
 * Erzeugt eine exportierte Darstellung des Ergebnislaufs auf einem Zeichenstrom.
 */
public interface Exporter {

	/** Speichert atomar den exportierten Bericht in die angegebene Datei. */
	default void export(String fileName) throws IOException {
		exportToFile(this, fileName);
	}

	/** Schreibt den Export auf den angegebenen Writer. */
	void export(PrintWriter writer) throws IOException;

	/**
	 * Exportiert UTF-8-kodiert in den Ausgabestrom; ein Schreibfehler des Stroms
	 * wird als IOException weitergegeben.
	 */
	static void export(@NotNull Exporter exporter, @NotNull OutputStream out) throws IOException {
		final FailureKeepingStream keeping = new FailureKeepingStream(out);
		final PrintWriter writer = new PrintWriter(new OutputStreamWriter(keeping, StandardCharsets.UTF_8));
		try {
			exporter.export(writer);
			// Flushing pushes the buffered characters down to the stream before failure() is
			// consulted, so an error in writing them is seen below.
			writer.flush();
		} catch (IOException e) {
			throw keeping.failure() != null ? keeping.failure() : e; // der Schreibfehler des Stroms hat Vorrang
		}
		if (keeping.failure() != null) {
			throw keeping.failure(); // PrintWriter verschluckt Schreibfehler
		}
	}

	/** Einen Export atomar in eine Datei schreiben. */
	static void exportToFile(@NotNull Exporter exporter, @NotNull String fileName) throws IOException {
		AtomicFileWrite.writeAtomically(Path.of(fileName).toAbsolutePath(), temp -> {
			// try-with-resources closes the temporary file's stream whether the export returns or
			// throws.
			try (OutputStream out = Files.newOutputStream(temp)) {
				export(exporter, out);
			}
		});
	}

	/**
	 * Prüft, ob alles auf dem Ziel angekommen ist; bei einem Schreibfehler wird geworfen:
	 * ein unvollständiger Bericht darf nicht als Erfolg erscheinen.
	 */
	static void checkWritten(@NotNull PrintWriter writer) throws IOException {
		// checkError flushes the writer and reports any earlier error, because PrintWriter methods
		// themselves never throw IOException.
		if (writer.checkError()) throw new IOException(MetroBundle.message("export.incomplete"));
	}
}
