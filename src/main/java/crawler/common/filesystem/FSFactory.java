/*
 * Builds a configured but unopened FS by class name. It loads the class, lays the configured map
 * over the class's property defaults, drops the class key, turns empty markers into null, and then
 * calls the no-argument constructor and configure once. The public View overload reads the named
 * map and the global start links, while the other overload passes null start links. Any failure
 * becomes a ComponentInitException naming the class.
 */
package crawler.common.filesystem;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.PropertyUtil;
import crawler.common.config.annotations.Property;
import crawler.common.filesystem.impl.LocalFS;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates an unopened FS from a property map whose "class" entry names the FS class (LocalFS when
 * absent); the other entries become the FS's properties.
 */
public class FSFactory {

    private static final String CLASS_KEY = "class";

    public static FS getFS(CrawlConfig.View<?> config, String propertyMapName) throws ComponentInitException {
        Map<String, Object> cfg = config.getMap(propertyMapName);
        String className = (null == cfg) ? null : (String) cfg.get(CLASS_KEY);
        return getFS(className, cfg, config.getGlobalStringArray("startLinks"));
    }

    public static FS getFS(String fsClassName, Map<String, Object> cfg) throws ComponentInitException {
        return getFS(fsClassName, cfg, null);
    }

    private static FS getFS(String fsClassName, Map<String, Object> cfg, String[] startLinks) throws ComponentInitException {
        if (null == fsClassName) {
            fsClassName = LocalFS.class.getName();
        }
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // The thread's context loader is tried first, falling back to this class's loader;
            // asSubclass throws for a class that does not implement FS.
            Class<? extends FS> fsClass = Class.forName(fsClassName, true,
                    null != cl ? cl : FSFactory.class.getClassLoader()).asSubclass(FS.class);

            Map<String, Object> props = new HashMap<>(PropertyUtil.getAllPropertyDefaults(fsClass));
            if (null != cfg) {
                props.putAll(cfg);
            }
            // The class entry only selects the implementation and is not passed on as a property.
            props.remove(CLASS_KEY);
            // Values equal to Property.EMPTY become null, so configure sees null for unset
            // properties; WebDavFS relies on this to tell that no username is given.
            props.replaceAll((k, v) -> Property.EMPTY.equals(v) ? null : v);

            FS fs = fsClass.getConstructor().newInstance();
            fs.configure(props, startLinks);
            return fs;
        } catch (Exception e) {
            throw new ComponentInitException("Failed to create FS " + fsClassName, e);
        }
    }
}
