/*
 * Turns the raw argument list into an immutable options record, with nested Scope and Output
 * records for what to analyse and where results go. parse reads the tokens once, collecting the
 * single project path, the repeatable output files and at most one value per other option.
 * Defaults, scope text and output formats are resolved only after the loop, and every malformed
 * input ends in a UsageException with a localized message.
 */
package stau.metro.cli;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.i18n.MetroBundle;

/**
 * Parsed command line options for the {@value #COMMAND} command.
 * <p>
 * {@link #parse(List)} takes the single argument that does not start with {@code -} as the project path.
 * All value options may be written separately ({@code --scope project}) or joined
 * ({@code --scope=project}); flags take no value.
 */
public record CommandOptions(
        @NotNull String project,
        @NotNull String profile,
        @NotNull Scope scope,
        @NotNull List<Output> outputs,
        @Nullable String baseline,
        boolean failOnWarnings,
        boolean help
) {
    @NonNls
    public static final String COMMAND = "stau-metro";

    @NonNls
    public static final String DEFAULT_PROFILE = "quick-health-check";

    @NonNls
    private static final String PROFILE = "--profile";
    @NonNls
    private static final String SCOPE = "--scope";
    @NonNls
    private static final String OUTPUT = "--output";
    @NonNls
    private static final String FORMAT = "--format";
    @NonNls
    private static final String BASELINE = "--baseline";
    @NonNls
    private static final String FAIL_ON_WARNINGS = "--fail-on-warnings";

    /**
     * Copies the outputs so the record stays unmodifiable even if the caller later changes its own
     * list.
     */
    public CommandOptions {
        outputs = List.copyOf(outputs);
    }

    /**
     * @throws UsageException on any malformed command line
     */
    public static @NotNull CommandOptions parse(@NotNull List<String> args) {
        // Help is checked before any validation, so even a command line with no project or with
        // bad options yields a help record whose project is empty.
        if (args.contains("-h") || args.contains("--help")) {
            return new CommandOptions("", DEFAULT_PROFILE, Scope.PROJECT, List.of(), null, false, true);
        }

        String project = null;
        String profile = null;
        String scope = null;
        String format = null;
        String baseline = null;
        boolean failOnWarnings = false;
        List<String> outputFiles = new ArrayList<>();

        for (int i = 0; i < args.size(); i++) {
            String token = args.get(i);
            // Any token not starting with a dash is the project path; a second such token is
            // rejected instead of replacing the first.
            if (!token.startsWith("-")) {
                if (project != null) {
                    throw new UsageException(MetroBundle.message("cli.error.extra-argument", token));
                }
                project = token;
                continue;
            }

            // Splits at the first equals sign, so --baseline=a=b gives the option --baseline with
            // the value a=b.
            int equals = token.indexOf('=');
            String option = equals < 0 ? token : token.substring(0, equals);
            // The flag is checked before the value options and may not use the joined form, so
            // --fail-on-warnings=true is an error.
            if (option.equals(FAIL_ON_WARNINGS)) {
                if (equals >= 0) {
                    throw new UsageException(MetroBundle.message("cli.error.no-value-taken", option));
                }
                failOnWarnings = true;
                continue;
            }
            if (!List.of(PROFILE, SCOPE, OUTPUT, FORMAT, BASELINE).contains(option)) {
                throw new UsageException(MetroBundle.message("cli.error.unknown-option", option));
            }

            String value;
            // A joined value is taken as is; otherwise the next token is consumed unless it starts
            // with a double dash, so --profile -x takes -x, while --profile --scope or a trailing
            // --profile gives an empty value.
            if (equals >= 0) {
                value = token.substring(equals + 1);
            }
            else if (i + 1 < args.size() && !args.get(i + 1).startsWith("--")) {
                value = args.get(++i);
            }
            else {
                value = "";
            }
            if (value.isEmpty()) {
                throw new UsageException(MetroBundle.message("cli.error.missing-value", option));
            }

            // Only --output may repeat, appending in order; the other options go through once, so
            // a second occurrence fails. Unknown options were rejected above.
            switch (option) {
                case PROFILE -> profile = once(option, profile, value);
                case SCOPE -> scope = once(option, scope, value);
                case OUTPUT -> outputFiles.add(value);
                case FORMAT -> format = once(option, format, value);
                case BASELINE -> baseline = once(option, baseline, value);
                default -> throw new IllegalStateException(option);
            }
        }

        // Checked after the loop so the project path may appear anywhere among the options.
        if (project == null) {
            throw new UsageException(MetroBundle.message("cli.error.no-project"));
        }
        return new CommandOptions(
                project,
                profile == null ? DEFAULT_PROFILE : profile,
                scope == null ? Scope.PROJECT : Scope.parse(scope),
                outputs(outputFiles, format),
                baseline,
                failOnWarnings,
                false
        );
    }

    private static @NotNull String once(@NotNull String option, @Nullable String previous, @NotNull String value) {
        if (previous != null) {
            throw new UsageException(MetroBundle.message("cli.error.repeated-option", option));
        }
        return value;
    }

    /**
     * Without {@code --format}, outputs are chosen by their file extension.
     */
    private static @NotNull List<Output> outputs(@NotNull List<String> files, @Nullable String format) {
        // An explicit format applies to exactly one file, so zero or several --output options are
        // an error, and that file's extension is ignored.
        if (format != null) {
            OutputFormat fixed = OutputFormat.named(format);
            if (fixed == null) {
                throw new UsageException(MetroBundle.message("cli.error.bad-format", format));
            }
            if (files.size() != 1) {
                throw new UsageException(MetroBundle.message("cli.error.format-needs-one-output"));
            }
            return List.of(new Output(files.get(0), fixed));
        }

        // With no --output this returns an empty list; otherwise every file must map to a format
        // through forFileName or the whole parse fails.
        List<Output> outputs = new ArrayList<>(files.size());
        for (String file : files) {
            OutputFormat byExtension = OutputFormat.forFileName(file);
            if (byExtension == null) {
                throw new UsageException(MetroBundle.message("cli.error.unknown-extension", file));
            }
            outputs.add(new Output(file, byExtension));
        }
        return outputs;
    }

    /**
     * {@code project}, {@code module:<name>} or {@code directory:<path>}.
     */
    public record Scope(@NotNull Kind kind, @Nullable String value) {
        public static final Scope PROJECT = new Scope(Kind.PROJECT, null);

        static @NotNull Scope parse(@NotNull String text) {
            if (text.equals("project")) return PROJECT;

            int colon = text.indexOf(':');
            // The colon needs text on both sides and splits at its first occurrence, so
            // directory:C:/src gives DIRECTORY with value C:/src, while module:, :x or any other
            // prefix reach the error.
            if (colon > 0 && colon < text.length() - 1) {
                String value = text.substring(colon + 1);
                switch (text.substring(0, colon)) {
                    case "module" -> {
                        return new Scope(Kind.MODULE, value);
                    }
                    case "directory" -> {
                        return new Scope(Kind.DIRECTORY, value);
                    }
                }
            }
            throw new UsageException(MetroBundle.message("cli.error.bad-scope", text));
        }

        public enum Kind {
            PROJECT, MODULE, DIRECTORY
        }
    }

    public record Output(@NotNull String file, @NotNull OutputFormat format) {
    }
}
