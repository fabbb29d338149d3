package arc.dtype;

/**
 * A boolean that may also be unknown.
 */
public enum Fuzzy {
    NO, MAYBE, YES
}
