/*
 * isValid rejects a name in two stages. A blank name, a trailing dot or space, or any forbidden
 * character fails at once; otherwise the part before the first dot must not be a reserved device
 * name. nextFree probes a caller-supplied existence test with growing suffixes.
 */
package stau.metro.profile;

import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/// Hygiene for project-profile names: a name becomes the file name of a profile, so it
/// must not contain characters forbidden by common filesystems, nor be blank, end in a
/// dot or a space, or be one of the Windows device names.
public final class ProfileNames {

    /// Path separators and Windows-forbidden characters, plus control characters.
    private static final Pattern FORBIDDEN = Pattern.compile("[/\\\\:*?\"<>|\\p{Cntrl}]");

    /// Windows-reserved device names, matched — like the filesystem — on the whole segment
    /// that precedes the first dot (`con.` names the reserved device `CON`).
    private static final Pattern RESERVED = Pattern.compile("(?i)(CON|PRN|AUX|NUL|COM[0-9]|LPT[0-9])");

    private ProfileNames() {}

    /// Whether *name* is usable as a profile name.
    public static boolean isValid(@NotNull String name) {
        if (name.isBlank() || name.endsWith(".") || name.endsWith(" ") || FORBIDDEN.matcher(name).find()) {
            return false;
        }
        int dot = name.indexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        // matches() needs the whole base, so "con.txt" is rejected via "CON" but "console" passes.
        // Locale.ROOT keeps the upper-casing independent of the default locale.
        return !RESERVED.matcher(base.toUpperCase(Locale.ROOT)).matches();
    }

    /// The first free candidate of *baseName* according to *exists*, appending a
    /// staircase suffix on collision ("x", "x (2)", "x (3)", ...).
    static String nextFree(@NotNull String baseName, @NotNull Predicate<String> exists) {
        if (!exists.test(baseName)) return baseName;
        // Suffixes start at 2: if "x" and "x (2)" exist, "x (3)" is returned.
        for (int suffix = 2;; suffix++) {
            String candidate = baseName + " (" + suffix + ")";
            if (!exists.test(candidate)) return candidate;
        }
    }
}
