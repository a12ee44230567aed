/*
 * Anda type for server-mounted local filesystems, backed by LocalFS and exposing no extra FS
 * properties. Its fixed global settings disable the restrict-to-tree options and security
 * trimming, and allow every URI scheme.
 */
package com.ixsadex.connectors.anda.type;

import crawler.common.filesystem.FS;
import crawler.common.filesystem.impl.LocalFS;

import java.util.HashMap;
import java.util.Map;

public class FileAndaType extends FSAndaType {

    protected FileAndaType() {
        super("Filesystem", "Standard server-mounted filesystems","Local");
    }
    @Override
    public Class<? extends FS> getFSClass() {
        return LocalFS.class;
    }

    @Override
    public Map<String, Object> getGlobalStaticProperties() {
        return new HashMap<String,Object>() {{
            put("restrictToTreeAllowSubdomains", false);
            put("restrictToTreeUseHostAndPath", false);
            // AndaUtils.initConfig skips null static values, so this name is never set.
            put("restrictToTreeIgnoredHostPrefixes", null);
            put("legalURISchemes", new String[]{"*"});
            put("enable_security_trimming", false);
        }};
    }
}
