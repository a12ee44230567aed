/*
 * Persists the crawl DB maps in one MapDB file inside a configured directory. init must run first:
 * it creates the directory if needed and opens the DB, which getMap, getMapNames and commit then
 * share. Maps are tree maps created on first request, with values stored by Java serialization,
 * and changes are made durable through commit. shutdown closes the DB and can be called even if
 * init failed.
 */
package crawler.crawldb.impl;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.crawldb.Store;
import crawler.crawldb.StoreException;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;

/**
 * Keeps the maps in a MapDB file DB in a directory; values are stored with Java serialization.
 */
public class MapDBStore implements Store {

    private static final String FILE_NAME = "crawldb";

    @Property(type = Property.Type.STRING, desc = "Directory of the DB files")
    public static final String DIRECTORY_PROP = "directory";

    private DB db;

    @Override
    public void init(CrawlConfig.View<Store> config) throws ComponentInitException {
        File directory = new File(config.getString(DIRECTORY_PROP));
        // Throws only when the path is not already a directory and mkdirs cannot create it, so an
        // existing directory is reused.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new ComponentInitException("Cannot create " + directory);
        }
        try {
            // closeOnJvmShutdown registers a JVM hook, so the file is also closed when the process
            // exits without shutdown.
            db = DBMaker.newFileDB(new File(directory, FILE_NAME)).closeOnJvmShutdown().make();
        } catch (RuntimeException e) {
            throw new ComponentInitException("Failed to open the DB in " + directory, e);
        }
    }

    @Override
    public synchronized <K, V> Map<K, V> getMap(String name) throws StoreException {
        // getMap is synchronized so that two callers asking for the same new name cannot both pass
        // the exists check and both reach createTreeMap.
        try {
            // The value serializer only applies when a map is created; an existing map is reopened
            // by name with the settings it was stored with.
            return db.exists(name) ? db.<K, V>getTreeMap(name)
                    : db.createTreeMap(name).valueSerializer(Serializer.JAVA).<K, V>make();
        } catch (RuntimeException e) {
            throw new StoreException("Failed to open map " + name, e);
        }
    }

    @Override
    public Set<String> getMapNames() {
        return db.getAll().keySet();
    }

    @Override
    public void commit() throws StoreException {
        try {
            db.commit();
        } catch (RuntimeException e) {
            throw new StoreException("Failed to commit", e);
        }
    }

    @Override
    public void shutdown() {
        // The null and isClosed checks let shutdown run after a failed init, or a second time,
        // without error.
        if (null != db && !db.isClosed()) {
            db.close();
        }
    }

    @Override
    public void validateConfig(CrawlConfig.View<Store> testConfig) throws CrawlConfigException {
        // Only presence is checked here; whether the directory can actually be created is found
        // out in init.
        if (null == testConfig.getString(DIRECTORY_PROP)) {
            throw new CrawlConfigException(DIRECTORY_PROP, "A directory is required");
        }
    }
}
