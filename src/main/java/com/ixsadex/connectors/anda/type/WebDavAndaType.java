/*
 * Anda type for WebDAV storage, backed by WebDavFS, which exposes username and password as
 * fs.username and fs.password. Its fixed global settings disable CSV splitting, archive splitting
 * and security trimming.
 */
package com.ixsadex.connectors.anda.type;

import crawler.common.filesystem.FS;
import crawler.common.filesystem.impl.WebDavFS;

import java.util.HashMap;
import java.util.Map;

public class WebDavAndaType extends FSAndaType {

    protected WebDavAndaType() {
        super("Filesystem", "WebDAV storage","WebDAV");
    }

    @Override
    public Class<? extends FS> getFSClass() {
        return WebDavFS.class;
    }

    @Override
    public String[] getFSProperties() {
        return new String[]{
                "username",
                "password"
        };
    }

    @Override
    public Map<String, Object> getGlobalStaticProperties() {
        return new HashMap<String,Object>() {{
            put("splitCSV", false);
            // AndaUtils.initConfig skips these null static values. Because static values win, a
            // data-source value for any of these names is ignored too.
            put("csvFormat", null);
            put("csvWithHeader", false);
            put("csvDelimeterOverride", null);
            put("csvCommentOverride", null);
            put("csvCharacterSetOverride", null);
            put("splitArchives", false);
            put("enable_security_trimming", false);
        }};
    }
}
