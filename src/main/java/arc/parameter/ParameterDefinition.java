package arc.parameter;

import arc.dtype.IntegerType;

/**
 * Names a parameter, the type of its value and whether it must be given.
 */
public class ParameterDefinition {

    private String _name;
    private IntegerType _type;
    private String _description;
    private boolean _required;

    public ParameterDefinition(String name, IntegerType type, String description, boolean required) {
        _name = name;
        _type = type;
        _description = description;
        _required = required;
    }

    public String name() {
        return _name;
    }

    public IntegerType type() {
        return _type;
    }

    public boolean required() {
        return _required;
    }
}
