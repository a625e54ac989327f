/*
 * Unchecked exception carrying a user-facing message, with an optional cause, raised when a
 * changed-files scope cannot be resolved. ChangedFilesScope.resolve throws it when no version
 * control provider answers.
 */
package stau.metro.scope;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * A changed-files scope could not be resolved.
 */
public final class ChangedFilesException extends RuntimeException
{
    /**
     * Create a new exception carrying a user-facing message.
     *
     * @param message the message to show the user.
     */
    public ChangedFilesException(@NotNull @Nls final String message)
    {
        super(message);
    }

    /**
     * Create a new exception carrying a user-facing message and its cause.
     *
     * @param message the message to show the user.
     * @param cause   the cause.
     */
    public ChangedFilesException(@NotNull @Nls final String message, @NotNull final Throwable cause)
    {
        super(message, cause);
    }
}
