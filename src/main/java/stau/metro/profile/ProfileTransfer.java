/*
 * Export builds the compact element and stamps it with formatVersion 1 before writing atomically.
 * Import loads the XML, checks formatVersion, then parses with MetricsProfileXml and hands the
 * result to the repository. Every import failure becomes an ImportException whose Reason tells
 * which stage rejected the file.
 */
package stau.metro.profile;

import com.intellij.openapi.util.JDOMUtil;

import java.io.IOException;
import java.nio.file.Path;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NotNull;

/// Exports metrics profiles to a single XML file that can be imported on another IDE.
/// The file uses the same attribute vocabulary as the on-disk profile store and carries
/// a format version (currently `1`); a newer format is rejected on import.
public final class ProfileTransfer {

    /// Why a file could not be imported, so front ends can render their own message.
    public enum Reason {
        /// Not readable XML at all.
        UNREADABLE,

        /// Readable XML that is not a metrics profile, or whose format version is not a
        /// positive number.
        NOT_A_PROFILE,

        /// A format newer than the one this version reads.
        NEWER_FORMAT
    }

    /// A typed import failure; [#version()] accompanies [Reason#NEWER_FORMAT] — the format
    /// the file carries.
    public static final class ImportException extends Exception {

        private final Reason reason;
        private final int version;

        ImportException(@NotNull Reason reason, int version, Throwable cause) {
            // The message is the reason plus the version when positive, e.g. "NEWER_FORMAT 3", or
            // just "UNREADABLE".
            super(reason + (version > 0 ? " " + version : ""), cause);
            this.reason = reason;
            this.version = version;
        }

        public @NotNull Reason reason() {
            return reason;
        }

        /// The format version of the rejected file, or `0` for any other [reason][#reason()].
        public int version() {
            return version;
        }
    }

    private ProfileTransfer() {}

    /// Writes *profile* under its name, metrics still at the defaults omitted. Written
    /// atomically, so a failed export cannot leave an existing *file* truncated.
    public static void export(@NotNull MetricsProfile profile, @NotNull Path file) throws IOException {
        // The display name goes into the file, unlike the stored name used by the profile store.
        Element root = MetricsProfileXml.compactElement(profile, profile.getName());
        root.setAttribute("formatVersion", String.valueOf(1));
        AtomicFileWrite.writeAtomically(file, temp -> JDOMUtil.write(root, temp));
    }

    /// Parses *file* against the metrics *repository* and lets the repository
    /// [complete][MetricsProfileRepository#complete] the profile, or throws an
    /// [ImportException]: for an unreadable file, one that is no profile, or one written
    /// with a newer format. A missing format version is accepted.
    public static @NotNull MetricsProfile read(@NotNull Path file, @NotNull MetricsProfileRepository repository) throws ImportException {
        Element root;
        try {
            root = JDOMUtil.load(file);
        } catch (JDOMException | IOException e) {
            throw new ImportException(Reason.UNREADABLE, 0, e);
        }
        String version = root.getAttributeValue("formatVersion");
        // An absent attribute is read as format 1. "0", "-2" or "abc" give NOT_A_PROFILE, "2"
        // gives NEWER_FORMAT with version 2, and " 1 " passes after trimming.
        if (version != null) {
            int v = parseVersion(version);
            if (v <= 0) {
                throw new ImportException(Reason.NOT_A_PROFILE, 0, null);
            } else if (v > 1) {
                throw new ImportException(Reason.NEWER_FORMAT, v, null);
            }
        }
        // The version check runs first, so a newer file is reported as newer even if its content
        // would not parse. The root name and profile name are checked only here.
        MetricsProfile profile = MetricsProfileXml.read(root, repository);
        if (profile == null) {
            throw new ImportException(Reason.NOT_A_PROFILE, 0, null);
        }
        // complete is reached only for a successfully parsed profile; unknown metrics are kept as
        // leftovers, not treated as errors.
        repository.complete(profile);
        return profile;
    }

    /// The positive version of *value*, or `-1` when it is not a positive number.
    static int parseVersion(@NotNull String value) {
        try {
            int version = Integer.parseInt(value.trim());
            return version > 0 ? version : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
