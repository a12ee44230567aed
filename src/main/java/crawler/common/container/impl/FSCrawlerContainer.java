/*
 * Stores a crawl's resources in a file system, resolving relative resource paths under the home
 * path and config ID. Every operation opens the shared fs, does its work and closes it in a
 * finally block, so the fs is closed even when the work throws. Writing needs the fs to be a
 * WriteableFS, and listing can walk sub-directories level by level.
 */
package crawler.common.container.impl;

import crawler.common.config.CrawlConfig;
import crawler.common.container.CrawlerContainer;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.WriteableFS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FSCrawlerContainer extends CrawlerContainer {

    /**
     * Shared by all calls; the methods are synchronized so each open/use/close sequence on it runs
     * for one call at a time on this container.
     */
    private final FS fs;

    public FSCrawlerContainer(FS fs, CrawlConfig config, String andaHome) {
        super(config, andaHome);
        this.fs = fs;
    }

    @Override
    public synchronized boolean resourceExists(String resourcePath) throws FSException {
        boolean resourceExists = false;
        try {
            fs.open();
            resourceExists = fs.exists(makeResourcePath(resourcePath));
        } finally {
            fs.close();
        }
        return resourceExists;
    }

    @Override
    public synchronized byte[] readResource(String resourcePath) throws FSException {
        byte[] resource = null;
        try {
            fs.open();
            resource = fs.read(makeResourcePath(resourcePath));
        } finally {
            fs.close();
        }
        return resource;
    }

    @Override
    public synchronized void writeResource(String resourcePath, byte[] resource) throws FSException {
        // Checked before open(), so an fs that cannot write fails without ever being opened or
        // closed.
        if (!(fs instanceof WriteableFS)) {
            throw new FSException("write() is unsupported, " + fs.getClass() + " is not a WriteableFS");
        }
        try {
            fs.open();
            WriteableFS wFS = (WriteableFS) fs;
            String parent = wFS.getParent(makeResourcePath(resourcePath)); // So creating file x/y/z/name.txt will also create all directories below x, i.e. wfs.mkdir(x/y/z).
            if (!wFS.exists(parent)) {
                wFS.makeDirectory(parent);
            }
            wFS.write(makeResourcePath(resourcePath), resource, true);
        } finally {
            fs.close();
        }
    }

    /**
     * Lists all non-directory resources of this container, descending into sub-directories if recurse is set.
     * Note that since resources are read synchronized, any concurrency issues with subsequently reading the resources could occur.
     */
    @Override
    public synchronized String[] listAllResources(boolean recurse) throws IOException {
        List<String> resources = null;
        try {
            fs.open();
            // An empty name resolves to the container's own directory, home + separator + ID +
            // separator.
            resources = new ArrayList<String>(Arrays.asList(fs.getDirectoryListing(makeResourcePath("")))); // get absolute paths

            List<String> directories = new ArrayList<String>();

            // First remove all directories from list
            for (String resource: resources) {
                if (fs.isDirectory(resource)) {
                    directories.add(resource);
                }
            }
            // Removed in a second loop because removing from resources while iterating over it
            // would throw ConcurrentModificationException.
            for (String dir: directories) {
                resources.remove(dir);
            }
            if (recurse) { // do possible further recursion
                // Breadth-first: each pass lists the current level of directories, keeps plain
                // files and collects sub-directories for the next pass, ending once a level yields
                // no sub-directories. For a/b/f.txt under the root, pass one lists a and finds b,
                // and pass two lists b and adds f.txt.
                while (!directories.isEmpty()) {
                    List<String> newDirectories = new ArrayList<String>();
                    for (String dir: directories) {
                        String[] newResources = fs.getDirectoryListing(dir);
                        for (String newRes: newResources) {
                            if (fs.isDirectory(newRes)) {
                                newDirectories.add(newRes);
                            } else {
                                resources.add(newRes);
                            }
                        }
                    }
                    directories.clear();
                    directories.addAll(newDirectories);
                }
            }
        } finally {
            fs.close();
        }
        // resources can only be null here if open() or the first listing threw, and then the
        // exception has already left the method.
        return resources.toArray(new String[resources.size()]);
    }

    /**
     * Paths starting with the fs separator pass through unchanged; relative ones go under home and
     * config ID, e.g. home "/data", ID "c1" and "conf/a.txt" give "/data/c1/conf/a.txt" when the
     * separator is "/".
     */
    private String makeResourcePath(String resourcePath) {
        String fileSeparator = fs.getFileSeparator();
        if (!resourcePath.startsWith(fileSeparator)) {
            return getAndaHome() + fileSeparator + getConfig().getID() + fileSeparator + resourcePath;
        }
        return resourcePath;
    }

}
