/*
 * Carries an arbitrary argument array for a script call and accepts any result, since every cast
 * to Object succeeds; it performs no argument checks.
 */
package crawler.common.script;

public class BasicArgsAndReturnType extends ArgsAndReturnType<Object> {
    private final Object[] args;
    
    public BasicArgsAndReturnType(Object... args) {
        this.args = args;
    }
    
    @Override
    public Class<Object> getReturnType() {
        return Object.class;
    }

    @Override
    public Object[] getArgs() {
        return this.args;
    }

    @Override
    public void validateArgs() {
    }
}
