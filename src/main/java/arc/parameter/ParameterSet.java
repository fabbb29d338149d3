package arc.parameter;

import arc.dtype.IntegerType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Parameter values given to an operation, such as the creation of an archive.
 */
public class ParameterSet {

    private List<ParameterValue> _values;

    public ParameterSet(Collection<ParameterValue> values) {
        _values = new ArrayList<ParameterValue>(values);
    }

    List<ParameterValue> values() {
        return _values;
    }

    /**
     * @return the first value with that name, or null.
     */
    String value(String name) {
        for (ParameterValue v : _values) {
            if (v.name().equals(name)) {
                return v.value();
            }
        }
        return null;
    }

    /**
     * @return the named value as an integer, or the default if there is no such value.
     */
    public int intValue(String name, int def) {
        return IntegerType.intValue(value(name), def);
    }
}
