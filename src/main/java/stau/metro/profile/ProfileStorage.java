/*
 * Maps each profile name to "<name>.xml" in one config directory and records in the profile the
 * file it came from, so save, load and delete can follow a rename. loadAll reads every file
 * through MetricsProfileXml and drops invalid names and case-insensitive duplicates. The overloads
 * taking a File do the work, and the others supply the fixed directory.
 */
package stau.metro.profile;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

/// Reads and writes each IDE metrics profile as its own XML file inside a dedicated
/// directory in the IDE config directory.
final class ProfileStorage {

    private static final Logger LOG = Logger.getInstance(ProfileStorage.class);

    /**
     * Resolved once, at class initialisation, from the IDE config path.
     */
    private static final @NonNls String DIRECTORY = PathManager.getConfigPath() + File.separator + "stau-metro-profiles";

    private ProfileStorage() {}

    static File fileFor(String profileName) {
        return fileFor(new File(DIRECTORY), profileName);
    }

    private static File fileFor(File storageDir, String profileName) {
        return new File(storageDir, profileName + ".xml");
    }

    /// Saves *profile* to the file its name maps to and remembers that file in the
    /// profile. If the profile was stored in a different file before (e.g. under an old
    /// name), that file is deleted.
    static void save(MetricsProfile profile) throws IOException {
        save(new File(DIRECTORY), profile);
    }

    static void save(File storageDir, MetricsProfile profile) throws IOException {
        Files.createDirectories(storageDir.toPath());
        File file = fileFor(storageDir, profile.getName());
        // The new file is written before the old one is deleted. A failed write therefore leaves
        // the previous copy and the profile's stored file unchanged.
        MetricsProfileXml.write(profile, file);
        File oldFile = profile.getStoredFile();
        // isSameFile catches a rename that only changes case on a case-insensitive filesystem.
        // There the old and new paths name one file, and deleting the old path would remove the
        // fresh save.
        if (oldFile != null && oldFile.exists() && !Files.isSameFile(oldFile.toPath(), file.toPath())) {
            Files.delete(oldFile.toPath());
        }
        profile.setStoredFile(file);
    }

    /// Loads every stored profile with a valid name, sorted by name. When several files
    /// carry the same name (ignoring case), the first file named after its profile wins,
    /// otherwise the first one in file-name order.
    static List<MetricsProfile> loadAll(MetricRepository repository) {
        return loadAll(new File(DIRECTORY), repository);
    }

    static List<MetricsProfile> loadAll(File storageDir, MetricRepository repository) {
        File[] files = storageDir.listFiles((dir, fileName) -> fileName.endsWith(".xml"));
        List<MetricsProfile> profiles = new ArrayList<>();
        // listFiles returns null when the directory is missing or unreadable, which yields an
        // empty list.
        if (files == null) return profiles;
        // Sorting by file name makes the duplicate resolution below deterministic.
        Arrays.sort(files, Comparator.comparing(File::getName));
        Map<String, MetricsProfile> byName = new LinkedHashMap<>();
        Map<String, File> fileByName = new HashMap<>();
        for (File file : files) {
            MetricsProfile profile = MetricsProfileXml.read(file, repository);
            if (profile == null) continue;
            String name = profile.getName();
            if (!ProfileNames.isValid(name)) {
                LOG.warn("Profile '" + name + "' in " + file + " not loaded: the name is not valid");
                continue;
            }
            // Names are compared lower-cased because file names clash case-insensitively on some
            // filesystems.
            String key = name.toLowerCase(Locale.ROOT);
            File firstFile = fileByName.get(key);
            if (firstFile != null) {
                // A later file replaces the first only when it is named after its profile and the
                // first is not. With A.xml and Demo.xml both holding "Demo", A.xml sorts first;
                // Demo.xml then takes its place and A.xml is reported.
                if (isOwnFile(firstFile, byName.get(key)) || !isOwnFile(file, profile)) {
                    LOG.warn("Profile '" + name + "' in " + file + " not loaded: " + firstFile + " has the same name");
                    continue;
                }
                LOG.warn("Profile '" + byName.get(key).getName() + "' in " + firstFile + " not loaded: " + file + " has the same name");
            }
            byName.put(key, profile);
            fileByName.put(key, file);

            profile.setStoredFile(file);
        }
        profiles.addAll(byName.values());
        // The final order uses String.compareTo on the names, so uppercase sorts before lowercase.
        profiles.sort(Comparator.comparing(MetricsProfile::getName));

        return profiles;
    }

    /// Whether *file* is named after *owner*.
    private static boolean isOwnFile(File file, MetricsProfile owner) {
        return file.getName().equals(owner.getName() + ".xml");
    }

    /// Re-reads *profile* from the file it was stored in, or from the file its name maps
    /// to if it has none; `null` if that file cannot be read as a profile.
    static @Nullable MetricsProfile load(MetricsProfile profile, MetricRepository repository) {
        // Returns a fresh profile rather than updating the argument; the argument is only used to
        // locate the file.
        File file = profile.getStoredFile();
        if (file == null) file = fileFor(profile.getName());
        MetricsProfile loaded = MetricsProfileXml.read(file, repository);
        if (loaded != null) loaded.setStoredFile(file);
        return loaded;
    }

    /// Deletes both the file the profile was stored in and the file its name maps to, so
    /// the deleted profile does not reappear on the next [#loadAll].
    static void delete(MetricsProfile profile) throws IOException {
        delete(new File(DIRECTORY), profile);
    }

    static void delete(File storageDir, MetricsProfile profile) throws IOException {
        File file = profile.getStoredFile();
        // If deleting the stored file throws, the second deletion is skipped.
        if (file != null) Files.deleteIfExists(file.toPath());
        Files.deleteIfExists(fileFor(storageDir, profile.getName()).toPath());
    }
}
