/*
 * Outcome levels of an assessment; only WARNING and ERROR count as problems.
 */
package stau.metro.thresholds;

public enum Severity {
    NONE, OK, WARNING, ERROR;

    public boolean isProblem() {
        return this == WARNING || this == ERROR;
    }
}
