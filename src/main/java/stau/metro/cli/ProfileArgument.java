/*
 * Turns the text of the profile option into a MetricsProfile by trying, in a fixed order, a file
 * path, a pre-built id, a saved profile name and then a pre-built name in English or Spanish, all
 * through the given repository. resolve drives the chain and returns the first hit. isPath decides
 * whether the argument is treated as a file at all, and readFile and prebuiltNamed are the lookups
 * that take more than one step. Every miss ends in a CommandException with a bundled message.
 */
package stau.metro.cli;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.PrebuiltMetricProfile;
import stau.metro.i18n.MetroBundle;
import stau.metro.i18n.StauLocale;
import stau.metro.profile.MetricsProfile;
import stau.metro.profile.MetricsProfileRepository;

final class ProfileArgument {
    private ProfileArgument() {}

    /**
     * Resolve the {@code --profile} argument into a profile. Accepts, in order: the path to a
     * profile XML file, the id of a pre-built profile, the name of a saved profile, or the name of
     * a pre-built one in English or Spanish. Anything else is an error listing the pre-built ids.
     */
    static @NotNull MetricsProfile resolve(@NotNull String argument, @NotNull MetricsProfileRepository repository) {
        // Once an argument looks like a path it is never tried as an id or name, so a saved
        // profile whose name contains a slash or ends in .xml can only be reached as a file.
        if (isPath(argument)) {
            // The path is made absolute and normalized, so error messages name the real file:
            // "a/../p.xml" is reported as the working directory plus "/p.xml".
            return readFile(Path.of(argument).toAbsolutePath().normalize(), repository);
        }
        MetricsProfile prebuilt = repository.getPrebuiltProfile(argument);
        if (prebuilt != null) {
            return prebuilt;
        }
        MetricsProfile user = repository.getProfileByName(argument);
        if (user != null) {
            return user;
        }
        MetricsProfile named = prebuiltNamed(argument, repository);
        if (named != null) {
            return named;
        }
        // Profiles without a pre-built id are dropped, so the message lists only the ids the
        // repository really holds, joined as "a, b".
        String ids = Arrays.stream(repository.getProfiles())
                .map(MetricsProfile::getPrebuiltId)
                .filter(Objects::nonNull)
                .collect(Collectors.joining(", "));
        throw new CommandException(MetroBundle.message("cli.error.unknown-profile", argument, ids));
    }

    private static boolean isPath(@NotNull String argument) {
        // Lowercasing with the root locale makes ".XML" count as well and keeps locale rules from
        // changing letters.
        return argument.toLowerCase(Locale.ROOT).endsWith(".xml")
                || argument.indexOf('/') >= 0
                || argument.indexOf('\\') >= 0
                || argument.indexOf(File.separatorChar) >= 0;
    }

    private static @NotNull MetricsProfile readFile(@NotNull Path file, @NotNull MetricsProfileRepository repository) {
        // A directory or missing path fails here, before the repository is asked to parse
        // anything.
        if (!Files.isRegularFile(file)) {
            throw new CommandException(MetroBundle.message("cli.error.profile-file-missing", file));
        }
        MetricsProfile profile = repository.readProfile(file.toFile());
        if (profile == null) {
            throw new CommandException(MetroBundle.message("cli.error.profile-file-unreadable", file));
        }
        return profile;
    }

    private static @Nullable MetricsProfile prebuiltNamed(@NotNull String name, @NotNull MetricsProfileRepository repository) {
        for (MetricsProfile profile : repository.getProfiles()) {
            String id = profile.getPrebuiltId();
            if (id == null) {
                continue;
            }
            // Both languages are tried whatever the current locale, ignoring case; the first match
            // in repository order wins.
            if (name.equalsIgnoreCase(PrebuiltMetricProfile.nameFor(id, Locale.ENGLISH))
                    || name.equalsIgnoreCase(PrebuiltMetricProfile.nameFor(id, StauLocale.SPANISH))) {
                return profile;
            }
        }
        return null;
    }
}
