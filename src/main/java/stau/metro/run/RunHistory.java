/*
 * Keeps one snapshot file per saved run in a per-project directory, naming each file from the
 * run's UTC moment to the millisecond and reading the list back by parsing those names. save
 * writes under a lock, moving the moment forward a millisecond at a time on a name clash, then
 * prunes the oldest files beyond the limit; saveInBackground moves that work onto a pooled thread.
 * seriesOf and previousOf filter the listing by reading each file's header and matching it against
 * a copy of the run that holds only its profile and scope. The switch and the limit are read
 * through suppliers on every call, so changed settings apply without a new instance.
 */
package stau.metro.run;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.settings.StauMetroConfig;

/**
 * The runs of one project, kept in the IDE's system directory rather than in the project.
 *
 * <p>One file per run, named by the moment the run was taken, so the newest sorts last and a
 * listing is already in order.
 */
@Service(Service.Level.PROJECT)
public final class RunHistory {

    private static final Logger LOG = Logger.getInstance(RunHistory.class);

    /**
     * Also cut off the name before parsing it in entryOf, so it must match the suffix in
     * FILE_NAME.
     */
    @NonNls
    private static final String EXTENSION = ".met";
    /** The time a run was taken, to the millisecond, reversible so a file reads back into its moment. */
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS", Locale.ROOT);
    /** The names of the files this keeps; anything else in the directory is ignored. */
    private static final Pattern FILE_NAME = Pattern.compile("\\d{8}-\\d{6}-\\d{3}\\.met");

    private final Path directory;
    /**
     * Read on every save, so turning the history off takes effect for the next run.
     */
    private final BooleanSupplier enabled;
    /**
     * Read on every prune; values below 1 are treated as 1 there.
     */
    private final IntSupplier limit;
    /**
     * A run is written and pruned in two steps, and runs are saved on pooled threads, so two
     * saves must not do that at the same time, or one overwrites the other.
     */
    private final Object lock = new Object();

    /** One stored run. */
    public record Entry(@NotNull Path file, @NotNull Instant moment) {
    }

    public RunHistory(@NotNull Project project) {
        // The config is looked up inside the suppliers on each call, so this store follows later
        // changes to the settings.
        this(directoryOf(project), () -> StauMetroConfig.getInstance().isSaveHistory(),
                () -> StauMetroConfig.getInstance().getHistoryLimit());
    }

    private RunHistory(@NotNull Path directory, @NotNull BooleanSupplier enabled, @NotNull IntSupplier limit) {
        this.directory = directory;
        this.enabled = enabled;
        this.limit = limit;
    }

    /**
     * A store over a directory of its own, with its own switch and retention instead of the
     * IDE's settings.
     */
    public static @NotNull RunHistory inDirectory(@NotNull Path directory, @NotNull BooleanSupplier enabled,
                                                  @NotNull IntSupplier limit) {
        return new RunHistory(directory, enabled, limit);
    }

    public static @NotNull RunHistory getInstance(@NotNull Project project) {
        return project.getService(RunHistory.class);
    }

    /**
     * Where a project's runs go: under the system directory, with the hash of the project
     * keeping two projects apart.
     */
    static @NotNull Path directoryOf(@NotNull Project project) {
        return PathManager.getSystemDir()
                .resolve("stau-metro")
                .resolve("history")
                .resolve(project.getLocationHash());
    }

    /** Where this project's runs are kept. */
    public @NotNull Path getDirectory() {
        return directory;
    }

    /**
     * Writes the run off the caller, on a pooled thread, when the history is on and the run
     * has a timestamp and results. A failure is logged, not thrown.
     */
    public void saveInBackground(@NotNull MetricsRun run) {
        // Runs without results are filtered out only here; a direct call to save stores them too.
        if (!enabled.getAsBoolean() || run.getTimestamp() == null || !run.hasResults()) {
            return;
        }
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                save(run);
            } catch (ProcessCanceledException e) {
                throw e;
            } catch (IOException | RuntimeException e) {
                LOG.warn("The run could not be saved in the history " + directory, e);
            }
        });
    }

    /**
     * Stores the run, and drops the oldest ones beyond the retention. Does nothing when the
     * history is off or the run has no timestamp.
     *
     * @return the stored file, {@code null} when nothing was stored
     */
    public @Nullable Path save(@NotNull MetricsRun run) throws IOException {
        TimeStamp timestamp = run.getTimestamp();
        if (!enabled.getAsBoolean() || timestamp == null) {
            return null;
        }
        synchronized (lock) {
            Files.createDirectories(directory);
            Instant moment = momentOf(timestamp);
            Path file = directory.resolve(nameOf(moment));
            // Two runs in the same millisecond would share a name, so the later one moves forward
            // until a name is free: with ...-123456-789.met taken, it becomes ...-123456-790.met.
            // The file's moment then differs from the run's own by those milliseconds.
            while (Files.exists(file)) {
                moment = moment.plusMillis(1);
                file = directory.resolve(nameOf(moment));
            }
            SnapshotFile.write(run, file.toString());
            // Pruning after the write counts the new file, so with a limit of 3 and three files
            // already there, the oldest is deleted and three remain.
            prune();
            return file;
        }
    }

    /** Drops the oldest runs beyond the configured retention. */
    private void prune() throws IOException {
        List<Entry> entries = entries();
        // Entries are oldest first, so the first excess ones are the oldest: 7 files with a limit
        // of 5 give excess 2 and delete indices 0 and 1. A limit of 0 or less is clamped to 1,
        // which keeps the file just written. A negative excess skips the loop.
        int excess = entries.size() - Math.max(1, limit.getAsInt());
        for (int i = 0; i < excess; i++) {
            Files.deleteIfExists(entries.get(i).file());
        }
    }

    /** The runs on record, oldest first, so the newest is last. */
    public @NotNull List<Entry> entries() {
        // A directory that does not exist yet means nothing was saved; this returns empty without
        // logging.
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(directory)) {
            // Files that do not match the name pattern or do not parse into a moment are dropped;
            // sorting by the parsed moment puts the rest in time order.
            return files.map(RunHistory::entryOf)
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparing(Entry::moment))
                    .toList();
        } catch (IOException e) {
            LOG.warn("Cannot list the history " + directory, e);
            return List.of();
        }
    }

    /**
     * The runs of the series the given one belongs to, oldest first. Compared by the profile
     * and scope of the run, read from the header of each stored file.
     */
    public @NotNull List<Entry> seriesOf(@NotNull MetricsRun run) {
        MetricsRun origin = originOf(run);
        List<Entry> series = new ArrayList<>();
        for (Entry entry : entries()) {
            // Each entry costs one header read; a null header leaves the entry out rather than
            // failing the whole series.
            MetricsRun header = SnapshotFile.readHeader(entry.file());
            if (header != null && header.sameSeriesAs(origin)) {
                series.add(entry);
            }
        }
        return series;
    }

    /**
     * The run taken right before the given one for the same series, {@code null} when there
     * is none on record.
     */
    public @Nullable Entry previousOf(@NotNull MetricsRun run) {
        TimeStamp timestamp = run.getTimestamp();
        if (timestamp == null) {
            return null;
        }
        Instant moment = momentOf(timestamp);
        MetricsRun origin = originOf(run);
        List<Entry> entries = entries();
        // Walks from newest to oldest and returns the first earlier match, so only headers newer
        // than the hit are read.
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            // Entries at or after the run's own moment are skipped, and with them the run's own
            // file.
            if (!entry.moment().isBefore(moment)) {
                continue;
            }
            MetricsRun header = SnapshotFile.readHeader(entry.file());
            if (header != null && header.sameSeriesAs(origin)) {
                return entry;
            }
        }
        return null;
    }

    /** Whether the given entry is the on-disk snapshot of the given run. */
    public static boolean isEntryOf(@NotNull Entry entry, @NotNull MetricsRun run) {
        TimeStamp timestamp = run.getTimestamp();
        // Exact equality on the millisecond moment, so a file whose name was moved forward on a
        // clash does not match its run.
        return timestamp != null && entry.moment().equals(momentOf(timestamp));
    }

    public static @NotNull Instant momentOf(@NotNull TimeStamp timestamp) {
        // Truncated to the millisecond because that is what the file name keeps of it, so a
        // run and its file yield the same moment.
        return timestamp.moment().toInstant().truncatedTo(ChronoUnit.MILLIS);
    }

    /**
     * Copies only profile and scope name and key into a fresh run, so sameSeriesAs sees no other
     * data of the given run.
     */
    private static MetricsRun originOf(MetricsRun run) {
        MetricsRun origin = new MetricsRun();
        origin.setProfileName(run.getProfileName());
        origin.setProfileKey(run.getProfileKey());
        origin.setScopeName(run.getScopeName());
        origin.setScopeKey(run.getScopeKey());
        return origin;
    }

    static @NotNull String nameOf(@NotNull Instant moment) {
        // Formatted in UTC, as entryOf parses it, so the name does not depend on the default zone:
        // 12:34:56.789 UTC becomes a name ending in -123456-789.met.
        return NAME.format(LocalDateTime.ofInstant(moment, ZoneOffset.UTC)) + EXTENSION;
    }

    private static @Nullable Entry entryOf(Path file) {
        String name = file.getFileName().toString();
        if (!FILE_NAME.matcher(name).matches()) {
            return null;
        }
        try {
            // The pattern only ensures digits; an out-of-range field such as month 13 still fails
            // here, and the file is skipped.
            LocalDateTime moment = LocalDateTime.parse(name.substring(0, name.length() - EXTENSION.length()), NAME);
            return new Entry(file, moment.toInstant(ZoneOffset.UTC));
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
