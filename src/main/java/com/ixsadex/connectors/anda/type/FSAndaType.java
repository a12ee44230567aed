/*
 * Base for Anda types that crawl through the filesystem fetcher. A subclass names an FS class and
 * the FS properties it exposes. Exposed names appear in the fetcher property list with an fs.
 * prefix, the FS class is supplied as the static fetcher property fs.class, and the FS class's own
 * defaults are reported for the exposed names. Each derived method first checks that both hooks
 * return non-null.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.connectors.anda.AndaType;

import crawler.common.config.PropertyException;
import crawler.common.config.PropertyUtil;
import crawler.common.filesystem.FS;
import crawler.fetch.Fetcher;
import crawler.fetch.impl.fs.FSFetcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

abstract public class FSAndaType extends AndaType {

    protected FSAndaType(String category, String typeDescription, String title) {
        super(category, typeDescription, title);
    }

    abstract public Class<? extends FS> getFSClass();

    /**
     * Empty by default, which leaves only the three fixed fetcher properties.
     */
    public String[] getFSProperties() {
        return new String[]{};
    }

    @Override
    public Class<? extends Fetcher> getFetcherClass() {
        return FSFetcher.class;
    }

    @Override
    public String[] getFetcherProperties() {
        ensureNonNullReturnValues();

        String[] fsProps = getFSProperties();
        // Three slots are added for the fixed properties; WebDAV yields fs.username, fs.password,
        // maxSizeBytes, minSizeBytes and addFileMetadata.
        String[] fetcherProps = new String[fsProps.length+3];
        int i = 0;
        for(; i<fsProps.length; i++) {
            fetcherProps[i] = "fs."+fsProps[i];
        }
        fetcherProps[i] = "maxSizeBytes"; i++;
        fetcherProps[i] = "minSizeBytes"; i++;
        fetcherProps[i] = "addFileMetadata";
        return fetcherProps;
    }

    @Override
    public final Map<String, Object> getFetcherStaticProperties() {
        ensureNonNullReturnValues();
        // AndaUtils.initConfig prefixes this key with f., so it reaches the fetcher's fs map as
        // class.
        return Collections.singletonMap("fs.class", getFSClass().getName());
    }

    @Override
    public final Map<String, Object> getFetcherOverriddenPropertyDefaults() {
        ensureNonNullReturnValues();
        Map<String,Object> fsPropDefaults = new HashMap<>();
        try {
            // Defaults are keyed by bare FS property name; a name with no default maps to null.
            Map<String,Object> allFSPropDefaults = PropertyUtil.getAllPropertyDefaults(getFSClass());        
            for(String propKey : getFSProperties()) {
                fsPropDefaults.put("fs."+propKey, allFSPropDefaults.get(propKey));
            }
            return fsPropDefaults;
        }
        catch (PropertyException e) {
            throw new RuntimeException("Failed to retrieve configuration properties or property defaults", e);
        }
    }

    /**
     * The hooks are called again after this check, so they must return non-null on every call.
     */
    private void ensureNonNullReturnValues() {
        if (null == getFSClass()) {
            throw new RuntimeException("Null FS class");
        } else if (null == getFSProperties()) {
            throw new RuntimeException("Null FS properties");
        }
    }
}
