package arc.dtype;

/**
 * The boolean data type. Only its text form is here.
 */
public class BooleanType {

    public static String toString(boolean v) {
        return v ? "true" : "false";
    }
}
