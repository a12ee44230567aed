/*
 * Runs functions of one JavaScript source through javax.script, giving each thread its own engine
 * with the script already evaluated. Results can be memoised per function name in bounded LRU maps
 * keyed by the ArgsAndReturnType object. A repeat call therefore hits the cache only when its
 * argument object equals an earlier one.
 */
package crawler.common.script;

import crawler.common.util.LRUCache;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * It is safe to use this class from multiple threads.
 * 
 * 1. Incoming data is treated as immutable.
 * 2. ScriptRunner creates a ScriptEngine per thread.
 * 3. Cache-puts are synchronized.
 */
public class ScriptRunner {
    private final ScriptEngineManager manager; // shared across threads
    private final ThreadLocal<Invocable> engine; // per-thread engine, invocable after init
    
    private final boolean hasCache;
    private final int cacheSize;
    private final ConcurrentHashMap<String, Map> cache;
    
    public ScriptRunner(final String jsScript) throws ScriptRunnerException {
        this(jsScript, 10000); 
    }
    
    public ScriptRunner(final String jsScript, final int cacheSize) throws ScriptRunnerException {
        AtomicReference<ScriptException> initError = new AtomicReference<ScriptException>();
        this.manager = new ScriptEngineManager();
        this.engine = new ThreadLocal<Invocable>() {
            @Override
            public synchronized Invocable initialValue() {
                Invocable inv=null;
                try {
                    ScriptEngine engine = manager.getEngineByName("js");
                    engine.eval(jsScript);
                    inv = (Invocable)engine;
                } catch (ScriptException e) {
                    initError.set(e);
                }
                return inv;
            }
        };
        // Forces evaluation on the constructing thread, so a script that fails to evaluate is
        // reported right here as ScriptRunnerException.
        this.engine.get(); // this is a mandatory init()
        
        if(null!=initError.get()) {
            throw new ScriptRunnerException("Failed to initialize the script engine", initError.get());
        }
        
        // configure cache
        this.cacheSize = cacheSize;
        // A size of zero or below disables caching and leaves cache null, so every call goes to
        // the engine.
        this.hasCache = this.cacheSize>0;
        this.cache = this.hasCache ? new ConcurrentHashMap<>() : null;
    }
    
    public boolean hasFunction(String function, ArgsAndReturnType a) {
        try {
            this.engine.get().invokeFunction(function, a.getArgs());
        } catch (NoSuchMethodException e) {
            // Only an unknown function name counts as absent; the probe actually runs the
            // function.
            return false;
        } catch (ScriptException e) {
            // ignore, we are only testing if the function exists...
        }
        return true;
    }
    
    @SuppressWarnings("unchecked")
    public <T> T runFuntion(String f, ArgsAndReturnType<T> a) throws ScriptRunnerException {
        a.validateArgs();
        try {
            final T t;
            Map m;
            Object o;
            // A stored null looks the same as a miss, so a function returning null is invoked
            // again each time.
            if(hasCache && null!=(m=this.cache.get(f))  && null!=(o=m.get(a))) {
                t = a.getReturnType().cast(o);
            } else {
                t = a.getReturnType().cast(this.engine.get().invokeFunction(f, a.getArgs()));
                if(hasCache) {
                    // The check is repeated under the lock so that concurrent first calls for one
                    // function create a single LRU map and none replaces another's entries.
                    if(!this.cache.containsKey(f)) {
                        synchronized(cache) {
                            if(!this.cache.containsKey(f)) {
                                // for each function, a thread-safe, fixed-size LRU cache
                                this.cache.put(f, Collections.synchronizedMap(new LRUCache(this.cacheSize)));
                            }
                        }
                    }
                    this.cache.get(f).put(a, t);
                }
            }
            return t;
        } catch (ScriptException | NoSuchMethodException e) {
            throw new ScriptRunnerException("Failed to execute script function '"+f+"'", e);
        } catch (ClassCastException e) {
            // Reached when the script returns a value of another type, e.g. a string where
            // Boolean.class is expected.
            throw new ScriptRunnerException("Illegal type returned by script function '"+f+"', expected "+a.getReturnType().getName(), e);
        }
    }
}
