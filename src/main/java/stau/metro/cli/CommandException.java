/*
 * Unchecked exception for command-line failures, carrying a localizable message and optionally a
 * cause; getMessage only re-declares the inherited message as @Nls and @NotNull.
 */
package stau.metro.cli;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class CommandException extends RuntimeException {
    public CommandException(@Nls @NotNull String message) {
        super(message);
    }

    public CommandException(@Nls @NotNull String message, @NotNull Throwable cause) {
        super(message, cause);
    }

    @Override
    public @Nls @NotNull String getMessage() {
        //noinspection DialogTitleCapitalization,HardCodedStringLiteral
        return super.getMessage();
    }
}
