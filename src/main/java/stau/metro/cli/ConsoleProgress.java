/*
 * Reports progress to a print stream as one log line per newly reached ten-percent step.
 */
package stau.metro.cli;

import com.intellij.openapi.progress.EmptyProgressIndicator;

import java.io.PrintStream;

import org.jetbrains.annotations.NotNull;

import stau.metro.i18n.MetroBundle;

/**
 * Writes a plain log line every 10 percent of progress.
 */
final class ConsoleProgress extends EmptyProgressIndicator {
    private final @NotNull PrintStream log;
    private int printed = -1;

    ConsoleProgress(@NotNull PrintStream log) {
        this.log = log;
    }

    @Override
    public void setFraction(double fraction) {
        super.setFraction(fraction);
        // Clamped, then floored: 0.37 gives decile 3 and prints 30. Since printed starts at -1,
        // the first call always prints, and later fractions at or below the last decile print
        // nothing.
        int decile = (int) Math.floor(Math.max(0.0, Math.min(1.0, fraction)) * 10);
        if (decile > printed) {
            printed = decile;
            log.println(MetroBundle.message("cli.progress.percent", decile * 10));
        }
    }
}
