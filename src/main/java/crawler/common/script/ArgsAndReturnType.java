package crawler.common.script;

import java.util.Arrays;

/**
 * The arguments of one script-function call and the type it must return. Instances are keys of
 * ScriptRunner's result cache, so two instances with equal arguments (compared deeply) are equal.
 */
public abstract class ArgsAndReturnType<T> {

    public abstract Class<T> getReturnType();

    public abstract Object[] getArgs();

    public abstract void validateArgs() throws ScriptRunnerException;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (null == o || getClass() != o.getClass())
            return false;
        return Arrays.deepEquals(getArgs(), ((ArgsAndReturnType<?>) o).getArgs());
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(getArgs());
    }
}
