/*
 * Names the two grades a crossed threshold can map to.
 */
package stau.metro.profile;

/**
 * The grading a crossed threshold maps to.
 */
public enum ThresholdLevel {
    WARNING, ERROR
}
