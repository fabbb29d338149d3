package arc.parameter;

/**
 * A named value, held as a string.
 */
public class ParameterValue {

    private String _name;
    private String _value;

    public ParameterValue(String name, String value) {
        _name = name;
        _value = value;
    }

    public String name() {
        return _name;
    }

    public String value() {
        return _value;
    }
}
