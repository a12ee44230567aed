/*
 * Builds a crawler CrawlConfig for a connector data source and derives its on-disk locations. The
 * job-level initConfig delegates to the DataSource-level one, attaches the job's pipeline and
 * context to the first emitter, and then validates the result, wrapping crawler exceptions in
 * ConnectorException. The DataSource-level initConfig chooses the container, controller, crawl-db
 * store, fetcher and emitter. It then routes each static or data-source property by its prefix
 * into fetcher settings, the fetcher's nested fs map or the global settings. All paths sit under
 * Constants.CONNECTORS_DATA_DIR, split by purpose, connector and data-source id.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.Constants;
import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.connectors.ConnectorException;
import com.ixsadex.connectors.ConnectorJob;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.container.impl.FSCrawlerContainer;
import crawler.common.filesystem.FSFactory;
import crawler.common.filesystem.impl.LocalFS;
import crawler.control.impl.local.LocalCrawlController;
import crawler.crawldb.impl.MapDBStore;
import crawler.crawldb.impl.RAMStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndaUtils {

    private static final Logger LOG = LoggerFactory.getLogger(AndaUtils.class);
    private static final String SOLR_CRAWLDB_COLLECTION_PREFIX = "crawldb_";

    public static CrawlConfig initConfig(ConnectorJob job) throws ConnectorException {

        CrawlConfig config;

        try {

            // The cast expects the connector's type map to hold an AndaType for this data source's
            // type; any other value throws ClassCastException, which is not caught here.
            config = initConfig(job.getDataSource(), (AndaType)job.getConnector().getDataSourceTypes().get(job.getDataSource().getType()));
            // initConfig registers a single emitter class, so index 0 addresses that emitter.
            config.set(config.getEmitterConfigKeys().get(0), "pipeline", job.getPipeline());
            config.set(config.getEmitterConfigKeys().get(0), "context", job.getPipelineContext());

        } catch (CrawlConfigException|ComponentInitException e) {
            throw new ConnectorException("Failed to initialize configuration", e);
        }

        try {
            config.validateAllConfig();
            return config;
        }
        catch (CrawlConfigException e) {
            throw new ConnectorException("Configuration validation failure", e);
        }
    }

    public static CrawlConfig initConfig(DataSource ds, AndaType type) throws CrawlConfigException, ComponentInitException {

        CrawlConfig config = new CrawlConfig(ds.getId());

        // The container root is the parent of the container path,
        // CONNECTORS_DATA_DIR/container/<connector>, so data sources of one connector share it.
        config.setContainer(new FSCrawlerContainer(FSFactory.getFS(LocalFS.class.getName(), null), config, getContainerPath(ds).getParentFile().getAbsolutePath()));
        config.setCrawlController(LocalCrawlController.class.getName());
        String crawlDBType = (String)ds.getProperty("crawlDBType");

        // A missing crawlDBType, or the in-memory type, selects RAMStore; any other value selects
        // MapDBStore. Both use the same per-data-source directory, and RAMStore also gets a local
        // fs class in its fs map.
        if (null!=crawlDBType && !crawlDBType.equals(AndaType.CrawlDBType.IN_MEMORY.getType())) {
            config.setCrawlDBStore(MapDBStore.class.getName());
            config.set(config.getCrawlDBStoreConfigKey(), "directory", getCrawlDBPath(ds).getAbsolutePath());
        } else {
            config.setCrawlDBStore(RAMStore.class.getName());
            config.setMap(config.getCrawlDBStoreConfigKey(), "fs", Collections.singletonMap("class", LocalFS.class.getName()));
            config.set(config.getCrawlDBStoreConfigKey(), "directory", getCrawlDBPath(ds).getAbsolutePath());
        }

        config.setFetcher(type.getFetcherClass().getName());
        config.setEmitters(ConnectorsEmitter.class.getName());

        // The properties to process are the type's declared names plus every static key. Static
        // fetcher keys gain an f. prefix so they route like user fetcher properties; for example,
        // fs.class becomes f.fs.class.
        Set<String> propNames = new HashSet<>(type.getAndaPropertyNames());
        Map<String,Object> staticProps = new HashMap<>(type.getGlobalStaticProperties());
        for (Map.Entry<String,Object> fsp : type.getFetcherStaticProperties().entrySet()) {
            staticProps.put("f."+fsp.getKey(), fsp.getValue());
        }
        propNames.addAll(staticProps.keySet());
        Map<String,Object> fsConfigMap = new HashMap<>();
        ObjectType schema = (ObjectType)type.getSchema().getProperties().get("properties");

        for(String propName : propNames) {

            // A static value wins over a data-source value of the same name. A null value,
            // including a static null, skips the property entirely.
            Object o = (staticProps.containsKey(propName)) ? staticProps.get(propName) : ds.getProperty(propName);
            if (null==o) {
                continue;
            }

            if (schema.getProperties().get(propName) instanceof ArrayType) {
                o = convert(o);
            }

            // Routing example: f.fs.username is stored as username in the fs map, f.maxSizeBytes
            // becomes the fetcher setting maxSizeBytes, and other names become global settings.
            // The exceptions are crawlDBType and indexCrawlDBToSolr, which are handled by this
            // method and by hasSolrCrawlDB.
            if (propName.startsWith("f.fs.")) {
                propName=propName.substring("f.fs.".length());
                fsConfigMap.put(propName, o);
            } else if (propName.startsWith("f.")) {
                propName=propName.substring("f.".length());
                config.set(config.getFetcherConfigKey(), propName, o);
            } else if (!propName.equals("crawlDBType") && !propName.equals("indexCrawlDBToSolr")) {
                config.set(config.getGlobalConfigKey(), propName, o);
            }
        }

        // The fs map is set once, after all of its entries are collected; without any f.fs.
        // values, the fetcher gets no fs map.
        if (!fsConfigMap.isEmpty()) {
            config.setMap(config.getFetcherConfigKey(), "fs", fsConfigMap);
        }

        return config;
    }

    public static boolean hasSolrCrawlDB(DataSource ds) {
        // The cast expects a Boolean under indexCrawlDBToSolr; false is passed as the default.
        return (Boolean)ds.getProperty("indexCrawlDBToSolr", false);
    }

    public static String getSolrCrawlDBCollectionName(DataSource ds) {
        return SOLR_CRAWLDB_COLLECTION_PREFIX+ds.getId();
    }

    public static File getCrawlDBPath(DataSource ds) {
        // For example, connector c and id 42 give CONNECTORS_DATA_DIR/crawldb/c/42.
        return new File(getBasePath(ds, "crawldb").getAbsolutePath()+ File.separator+ds.getId());
    }

    public static File getContainerPath(DataSource ds) {
        return new File(getBasePath(ds, "container").getAbsolutePath()+ File.separator+ds.getId());
    }

    public static File getBasePath(DataSource ds, String parent) {
        return new File(Constants.CONNECTORS_DATA_DIR+File.separator+parent+File.separator+ds.getConnector());
    }

    /**
     * Turns a List, an Object array, a multi-line String or a single value into a String[] of
     * String.valueOf results, dropping nulls. A string with at least two lines, split on LF or
     * CRLF, becomes its trimmed non-blank lines: "a\r\n\n b " gives [a, b]. A one-line string is
     * kept untrimmed.
     */
    private static String[] convert(Object value) {

        List<Object> list;

        if (value instanceof List) {
            list = (List<Object>)value;
        } else if  (value.getClass().isArray()) {
            list = new ArrayList<>(Arrays.asList((Object[])value));
        } else {
            list = new ArrayList<>();
            if (value instanceof String && value.toString().split("\\r?\\n")!=null && value.toString().split("\\r?\\n").length>1) {
                String[] lines = value.toString().split("\\r?\\n");
                for(String line : lines) {
                    if (!line.trim().isEmpty()) {
                        list.add(line.trim());
                    }
                }
            } else {
                list.add(value);
            }
        }

        List<Object> result = new ArrayList<>();
        for(Object val : list) {
            if (val==null) {
                continue;
            }
            result.add(String.valueOf(val));
        }

        return result.toArray(new String[result.size()]);
    }
}
