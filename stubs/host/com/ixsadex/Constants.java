// Stands in for the host search platform: only the constant the anda plug-in reads.
package com.ixsadex;

public final class Constants {

    /** Set with -Dconnectors.data.dir=...; read once, when this class is first loaded. */
    public static final String DATA_DIR_PROPERTY = "connectors.data.dir";

    /** Root folder for the connectors' crawl DBs and containers; a relative path resolves against the CWD. */
    public static final String CONNECTORS_DATA_DIR = System.getProperty(DATA_DIR_PROPERTY, "data");

    private Constants() {
    }
}
