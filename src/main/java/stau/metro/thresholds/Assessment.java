/*
 * Outcome of checking one value: its severity, the deciding limit or null, and all limits
 * considered.
 */
package stau.metro.thresholds;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record Assessment(@NotNull Severity severity, @Nullable Limit crossed, @NotNull List<Limit> limits) {

    public static final Assessment NONE = new Assessment(Severity.NONE, null, List.of());
}
