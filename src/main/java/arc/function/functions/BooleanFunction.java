/*
 * Wraps a single argument function and casts its result to a boolean with
 * CastFunction.castToBoolean. When binding, an argument that is a NamedFunction and offers its own
 * boolean form replaces this wrapper. The static helpers isTrue and isFalse evaluate a function
 * directly instead of going through a cast.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class BooleanFunction extends NamedFunction {
    public static final String NAME = "boolean";

    public static final FunctionFactory FACTORY = new FunctionFactory() {
        @Override
        public Function create(List<Function> args) throws Throwable {
            return new BooleanFunction(args);
        }

        @Override
        public String name() {
            return NAME;
        }

        @Override
        public String description() {
            return "Casts the input to a boolean value. Example: boolean(value)";
        }
    };

    public BooleanFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        // The list constructor requires exactly one argument. The single-function constructor
        // below skips the check because it always passes exactly one.
        checkNumberOfArgs(1, 1);
    }

    public BooleanFunction(Function f) {
        super(FACTORY, ListUtil.list(new Function[] { f }));
    }

    @Override
    protected Function bind() throws Throwable {
        // Returns the argument's own boolean function when it supplies one, so evaluation skips
        // the cast. Otherwise it returns this wrapper.
        Function f = function(0);
        if (f instanceof NamedFunction) {
            NamedFunction nf = (NamedFunction) f;
            Function bf = nf.booleanFunction();
            if (bf != null) {
                return bf;
            }
        }
        return this;
    }

    @Override
    public Object execute() throws Throwable {
        return CastFunction.castToBoolean(argument(0));
    }

    /**
     * Null counts as false and a Boolean gives its own value. Any other non-null value, such as
     * the string "false" or the number 0, counts as true.
     */
    public static boolean isTrue(Function f) throws Throwable {
        Object v = f.execute();
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue();
        }
        return true;
    }

    public static boolean isFalse(Function f) throws Throwable {
        return !isTrue(f);
    }
}
