/*
 * Abstract base for a per-crawl resource store: it holds the crawl config and home path that
 * subclasses combine into resource locations, and declares the existence, read, write and listing
 * operations that each backing store implements.
 */
package crawler.common.container;

import crawler.common.config.CrawlConfig;
import crawler.common.container.impl.ZKCrawlerContainer;

import java.io.IOException;

public abstract class CrawlerContainer {
    private CrawlConfig config;
    private String andaHome;

    public CrawlerContainer(CrawlConfig config, String andaHome) {
        this.config = config;
        this.andaHome = andaHome;
    }

    public CrawlConfig getConfig() {
        return config;
    }

    public String getAndaHome() {
        return andaHome;
    }

    /**
     * True only for ZKCrawlerContainer instances, including any subclass of it; FSCrawlerContainer
     * returns false.
     */
    public boolean isZkAware() {
        return this instanceof ZKCrawlerContainer;
    }

    public abstract boolean resourceExists(String resourcePath) throws IOException;

    public abstract byte[] readResource(String resourcePath) throws IOException;

    public abstract void writeResource(String resourcePath, byte[] resource) throws IOException;

    public abstract String[] listAllResources(boolean recurse) throws IOException;
}
