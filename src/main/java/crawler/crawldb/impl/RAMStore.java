/*
 * Holds each crawl DB map in memory as a ConcurrentSkipListMap and, when a directory is
 * configured, saves all of them as one Java-serialized file through a writeable filesystem. init
 * opens the filesystem and loads any saved file, commit rewrites the whole file from a snapshot of
 * every map, and shutdown closes the filesystem. When the directory setting is null, fs stays
 * null, so commit and shutdown do nothing and the data lasts only as long as the process.
 */
package crawler.crawldb.impl;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.common.config.annotations.PropertyMap;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.FSFactory;
import crawler.common.filesystem.WriteableFS;
import crawler.crawldb.Store;
import crawler.crawldb.StoreException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the maps in memory; with a directory, they are loaded from and saved to a file there
 * through the FS of its "fs" map.
 */
public class RAMStore implements Store {

    private static final Logger LOG = LoggerFactory.getLogger(RAMStore.class);

    private static final String FILE_NAME = "crawldb.ser";

    @PropertyMap(desc = "Filesystem")
    public static final String FS_PROP = "fs";

    @Property(type = Property.Type.STRING, defaultValue = Property.EMPTY, desc = "Directory to persist to (none: memory only)")
    public static final String DIRECTORY_PROP = "directory";

    /**
     * Values are the same map objects callers get from getMap, so changes made through them are
     * what commit saves.
     */
    private final Map<String, Map<Object, Object>> maps = new ConcurrentHashMap<>();
    /**
     * fs and file stay null when no directory is configured; commit and shutdown test fs to decide
     * whether anything is persisted.
     */
    private WriteableFS fs;
    private String file;

    @Override
    @SuppressWarnings("unchecked")
    public void init(CrawlConfig.View<Store> config) throws ComponentInitException {
        String directory = config.getString(DIRECTORY_PROP);
        if (null == directory) {
            return;
        }
        FS fsInstance = FSFactory.getFS(config, FS_PROP);
        // Saving needs write access, so a filesystem without it is rejected here instead of at the
        // first commit.
        if (!(fsInstance instanceof WriteableFS)) {
            throw new ComponentInitException(fsInstance.getClass().getName() + " does not implement WriteableFS");
        }
        fs = (WriteableFS) fsInstance;
        // The path uses the filesystem's own separator, e.g. directory data/c1 with separator /
        // gives data/c1/crawldb.ser.
        file = directory + fs.getFileSeparator() + FILE_NAME;
        try {
            fs.open();
            if (fs.exists(file)) {
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(fs.read(file)))) {
                    for (Map.Entry<String, Map<Object, Object>> e : ((Map<String, Map<Object, Object>>) in.readObject()).entrySet()) {
                        // Each loaded map is copied into a ConcurrentSkipListMap because commit
                        // saves plain HashMaps, which are neither sorted nor meant for concurrent
                        // use.
                        maps.put(e.getKey(), new ConcurrentSkipListMap<>(e.getValue()));
                    }
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new ComponentInitException("Failed to load " + file, e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> getMap(String name) {
        // computeIfAbsent on the ConcurrentHashMap is atomic, so concurrent first requests for one
        // name get the same map.
        return (Map<K, V>) maps.computeIfAbsent(name, n -> new ConcurrentSkipListMap<>());
    }

    @Override
    public Set<String> getMapNames() {
        return maps.keySet();
    }

    @Override
    public void commit() throws StoreException {
        if (null != fs) {
            try {
                // Creates the parent folder when it is missing, as on the first commit into a new
                // directory.
                if (!fs.exists(fs.getParent(file))) {
                    fs.makeDirectory(fs.getParent(file));
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                    // Snapshot into HashMaps so the stream holds standard serializable types; init
                    // turns them back into skip-list maps on load.
                    Map<String, Map<Object, Object>> copy = new HashMap<>();
                    for (Map.Entry<String, Map<Object, Object>> e : maps.entrySet()) {
                        copy.put(e.getKey(), new HashMap<>(e.getValue()));
                    }
                    out.writeObject(copy);
                }
                fs.write(file, bytes.toByteArray(), true);
            } catch (IOException e) {
                throw new StoreException("Failed to save " + file, e);
            }
        }
    }

    @Override
    public void shutdown() {
        if (null != fs) {
            try {
                fs.close();
            } catch (FSException e) {
                // A close failure is only logged, so shutdown never throws.
                LOG.error("Failed to close the filesystem", e);
            }
        }
    }

    @Override
    public void validateConfig(CrawlConfig.View<Store> testConfig) throws CrawlConfigException {
    }
}
