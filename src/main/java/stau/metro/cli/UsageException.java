/*
 * Marks a malformed command-line invocation as a CommandException carrying the given localized
 * message.
 */
package stau.metro.cli;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * A usage error — the invocation was malformed.
 */
public class UsageException extends CommandException {
    public UsageException(@NotNull @Nls String message) {
        super(message);
    }
}
