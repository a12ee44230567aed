/*
 * Stores a crawl's resources through a ZKResources handle, resolving relative paths under the home
 * path and config ID with "/" as the fixed separator. Each operation opens the handle, delegates
 * one call and closes it in a finally block, and the methods are synchronized on this container so
 * these sequences do not overlap.
 */
package crawler.common.container.impl;

import crawler.common.config.CrawlConfig;
import crawler.common.container.CrawlerContainer;
import crawler.common.zk.ZKResources;

import java.io.IOException;

public class ZKCrawlerContainer extends CrawlerContainer {

    private final ZKResources zkResources;

    public ZKCrawlerContainer(ZKResources zkResources, CrawlConfig config, String andaHome) {
        super(config, andaHome);
        this.zkResources = zkResources;
    }

    /**
     * Delegates straight to the wrapped ZKResources without calling open() first.
     */
    public String getZKConnectString() {
        return zkResources.getZKConnectString();
    }

    @Override
    public synchronized boolean resourceExists(String resourcePath) throws IOException {
        boolean resourceExists = false;
        try {
            zkResources.open();
            resourceExists = zkResources.exists(makeResourcePath(resourcePath));
        } finally {
            zkResources.close();
        }
        return resourceExists;
    }

    @Override
    public synchronized byte[] readResource(String resourcePath) throws IOException {
        byte[] resource = null;
        try {
            zkResources.open();
            resource = zkResources.read(makeResourcePath(resourcePath));
        } finally {
            zkResources.close();
        }
        return resource;
    }

    @Override
    public synchronized void writeResource(String resourcePath, byte[] resource) throws IOException {
        // Unlike the file-system container, no parent path is created here before the write.
        try {
            zkResources.open();
            zkResources.write(makeResourcePath(resourcePath), resource);
        } finally {
            zkResources.close();
        }
    }

    @Override
    public synchronized String[] listAllResources(boolean recurse) {
        throw new UnsupportedOperationException("Not implemented yet...");
    }

    /**
     * Same rule as the file-system container: "conf/a" with home "/h" and ID "c1" becomes
     * "/h/c1/conf/a", while paths starting with "/" pass through unchanged.
     */
    private String makeResourcePath(String resourcePath) {
        if (!resourcePath.startsWith("/")) {
            return getAndaHome() + "/" + getConfig().getID() + "/" + resourcePath;
        }
        return resourcePath;
    }
}
