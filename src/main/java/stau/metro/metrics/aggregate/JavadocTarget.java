package stau.metro.metrics.aggregate;

/** Which member kind a Javadoc percentage metric counts. */
public enum JavadocTarget {
    /** Classes other than anonymous and local ones. */
    CLASSES,
    /** Fields of counted classes. */
    FIELDS,
    /** Methods of counted classes. */
    METHODS
}
