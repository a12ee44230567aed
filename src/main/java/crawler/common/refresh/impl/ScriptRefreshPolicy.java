/*
 * Decides refreshes by calling a shouldRefresh function in a user-supplied script through
 * ScriptRunner. The constructor evaluates the script and probes for that function, turning any
 * failure into ComponentInitException. Each shouldRefresh call then packs the item's fields into
 * positional arguments and expects a Boolean back.
 */
package crawler.common.refresh.impl;

import crawler.common.ComponentInitException;
import crawler.common.CrawlItem;
import crawler.common.refresh.RefreshPolicy;
import crawler.common.script.ArgsAndReturnType;
import crawler.common.script.ScriptRunner;
import crawler.common.script.ScriptRunnerException;

public class ScriptRefreshPolicy implements RefreshPolicy {
    
    public static final String SHOULD_REFRESH_FUNCTION = "shouldRefresh";

    private ScriptRunner runner;
    
    public ScriptRefreshPolicy(String script) throws ComponentInitException {
        try {
            this.runner = new ScriptRunner(script);
            // hasFunction really invokes the function with arguments built from a freshly made
            // CrawlItem. Only a missing function fails this check; a script error during that call
            // still counts as present.
            if(!this.runner.hasFunction(SHOULD_REFRESH_FUNCTION, new ShouldRefreshArgsAndReturnType(new CrawlItem("foo","bar")))) {
                throw new ComponentInitException("Missing '"+SHOULD_REFRESH_FUNCTION+"' in refresh-policy script");
            }
        } catch (ScriptRunnerException e) {
            throw new ComponentInitException("Failed to initialize the refresh-policy script-runner", e);
        }
    }

    @Override
    public boolean shouldRefresh(CrawlItem ci) {
        // mimic the method-signature in the script
        try {
            return this.runner.runFuntion(SHOULD_REFRESH_FUNCTION, new ShouldRefreshArgsAndReturnType(ci));
        } catch (ScriptRunnerException e) {
            // The interface method cannot throw checked exceptions, so script failures, including
            // a non-Boolean result, reach the caller as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * This class encapsulates the arguments and the return-type of the shouldRefresh() function in the refresh-policy JS.
     */
    private static final class ShouldRefreshArgsAndReturnType extends ArgsAndReturnType<Boolean> {
        private final Object[] args;
        
        private ShouldRefreshArgsAndReturnType(CrawlItem ci) {
            // The script function receives these six values positionally in this order, so its
            // parameter list must follow it.
            this.args = new Object[] { 
                    ci.getID(), 
                    ci.getDepth(), 
                    ci.getLastModified(),
                    ci.getFetchedDate(),
                    ci.getEmittedDate(),
                    ci.getError()
            };
        }

        @Override
        public Class<Boolean> getReturnType() {
            return Boolean.class;
        }

        @Override
        public Object[] getArgs() {
            return this.args;
        }

        @Override
        public void validateArgs() {
        }
    }
}
