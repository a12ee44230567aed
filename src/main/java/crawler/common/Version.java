package crawler.common;

/**
 * Version of the crawler; the major version is the serialVersionUID of persisted items.
 */
public enum Version {

    CURRENT(1, 0);

    private final int majorVersion;
    private final int minorVersion;

    Version(int majorVersion, int minorVersion) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }
}
