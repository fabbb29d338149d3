package arc.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters an operation accepts.
 */
public class ParameterSetDefinition {

    private Map<String, ParameterDefinition> _defns = new LinkedHashMap<String, ParameterDefinition>();

    public void add(ParameterDefinition defn) {
        _defns.put(defn.name(), defn);
    }

    /**
     * Checks that each value is defined and valid for its type, and that each required parameter
     * is given. A null set holds no values.
     */
    public static void validate(ParameterSetDefinition defn, ParameterSet pset) throws Throwable {
        if (pset != null) {
            for (ParameterValue v : pset.values()) {
                ParameterDefinition pd = defn._defns.get(v.name());
                if (pd == null) {
                    throw new Exception("Unknown parameter '" + v.name() + "'");
                }
                if (!pd.type().valid(v.value())) {
                    throw new Exception("Invalid value '" + v.value() + "' for parameter '" + v.name() + "'");
                }
            }
        }
        for (ParameterDefinition pd : defn._defns.values()) {
            if (pd.required() && (pset == null || pset.value(pd.name()) == null)) {
                throw new Exception("Missing parameter '" + pd.name() + "'");
            }
        }
    }
}
