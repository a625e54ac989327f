/*
 * The process exit codes of the headless command, in the order the usage text lists them.
 */
package stau.metro.cli;

/**
 * How a run of the headless command ended, with the code the process exits with.
 */
public enum ExitCode {
    /** Every value is within the thresholds. */
    OK(0),
    /** At least one value exceeds a threshold. */
    THRESHOLD_EXCEEDED(1),
    /** At least one value is worse than in the baseline snapshot. */
    WORSE_THAN_BASELINE(2),
    /** The command could not run: bad arguments, a missing project or a failed calculation. */
    ERROR(3);

    private final int code;

    ExitCode(int code) {
        this.code = code;
    }

    /** The process exit code. */
    public int code() {
        return code;
    }
}
