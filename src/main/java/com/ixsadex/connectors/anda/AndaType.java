package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaType;

import crawler.Crawler;
import crawler.common.config.PropertyException;
import crawler.common.config.PropertyUtil;
import crawler.common.config.annotations.Property;
import crawler.fetch.Fetcher;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A data-source type of the anda connector: which fetcher it crawls with, and which properties a
 * data source of this type has. Global crawler properties keep their names, fetcher properties
 * get the prefix "f." (FS properties "f.fs."), and "crawlDBType" and "indexCrawlDBToSolr" belong
 * to the data source itself. Static properties are fixed by the type and are not editable.
 */
public abstract class AndaType {

    public static final String CRAWL_DB_TYPE = "crawlDBType";
    public static final String INDEX_CRAWL_DB_TO_SOLR = "indexCrawlDBToSolr";

    public enum CrawlDBType {
        IN_MEMORY("in-memory"), ON_DISK("on-disk");

        private final String type;

        CrawlDBType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    private final String category;
    private final String typeDescription;
    private final String title;

    protected AndaType(String category, String typeDescription) {
        this(category, typeDescription, category);
    }

    protected AndaType(String category, String typeDescription, String title) {
        this.category = category;
        this.typeDescription = typeDescription;
        this.title = title;
    }

    public String getCategory() {
        return category;
    }

    public String getTypeDescription() {
        return typeDescription;
    }

    public String getTitle() {
        return title;
    }

    public abstract Class<? extends Fetcher> getFetcherClass();

    /**
     * @return the fetcher's property names, without the "f." prefix
     */
    public abstract String[] getFetcherProperties();

    public Map<String, String[]> getFetcherPropertyGroups() {
        return Collections.emptyMap();
    }

    public Map<String, Object> getGlobalStaticProperties() {
        return Collections.emptyMap();
    }

    public Map<String, Object> getGlobalOverriddenPropertyDefaults() {
        return Collections.emptyMap();
    }

    public Map<String, Object> getFetcherStaticProperties() {
        return Collections.emptyMap();
    }

    public Map<String, Object> getFetcherOverriddenPropertyDefaults() {
        return Collections.emptyMap();
    }

    /**
     * @return the editable property names of a data source of this type
     */
    public Collection<String> getAndaPropertyNames() {
        return getSchemaProperties().keySet();
    }

    /**
     * @return an object type whose "properties" entry maps each editable property name to its
     *         schema type (an ArrayType for array properties) and default
     */
    public ObjectType getSchema() {
        ObjectType properties = new ObjectType();
        properties.getProperties().putAll(getSchemaProperties());
        ObjectType schema = new ObjectType();
        schema.getProperties().put("properties", properties);
        return schema;
    }

    private Map<String, SchemaType> getSchemaProperties() {
        Map<String, SchemaType> props = new LinkedHashMap<>();
        try {
            addProperties(props, "", Crawler.class, getGlobalOverriddenPropertyDefaults(), getGlobalStaticProperties().keySet(), null);
            Set<String> fetcherProps = new LinkedHashSet<>();
            Collections.addAll(fetcherProps, getFetcherProperties());
            fetcherProps.removeAll(getFetcherStaticProperties().keySet());
            addProperties(props, "f.", getFetcherClass(), getFetcherOverriddenPropertyDefaults(), Collections.<String>emptySet(), fetcherProps);
        } catch (PropertyException e) {
            throw new RuntimeException("Failed to read the properties of " + getClass().getName(), e);
        }
        SchemaType crawlDBType = new SchemaType("string");
        crawlDBType.setDefault(CrawlDBType.IN_MEMORY.getType());
        props.put(CRAWL_DB_TYPE, crawlDBType);
        SchemaType indexCrawlDBToSolr = new SchemaType("boolean");
        indexCrawlDBToSolr.setDefault(false);
        props.put(INDEX_CRAWL_DB_TO_SOLR, indexCrawlDBToSolr);
        return props;
    }

    /**
     * Adds the properties of a component class under a prefix; names = null takes every property
     * of the class, else just these names (those the class does not declare are strings).
     */
    private static void addProperties(Map<String, SchemaType> props, String prefix, Class<?> clazz,
                                      Map<String, Object> overriddenDefaults, Set<String> staticNames,
                                      Collection<String> names) throws PropertyException {
        Map<String, Property> declared = PropertyUtil.getAllProperties(clazz);
        Map<String, Object> defaults = new LinkedHashMap<>(PropertyUtil.getAllPropertyDefaults(clazz));
        defaults.putAll(overriddenDefaults);
        for (String name : (null == names) ? declared.keySet() : names) {
            if (staticNames.contains(name)) {
                continue;
            }
            Property p = declared.get(name);
            SchemaType type = (null == p) ? new SchemaType("string") : toSchemaType(p.type());
            Object def = defaults.get(name);
            type.setDefault(Property.EMPTY.equals(def) ? null : def);
            props.put(prefix + name, type);
        }
    }

    private static SchemaType toSchemaType(Property.Type type) {
        switch (type) {
            case STRING_ARRAY:
                return new ArrayType();
            case BOOLEAN:
                return new SchemaType("boolean");
            case INTEGER:
            case LONG:
                return new SchemaType("integer");
            case FLOAT:
                return new SchemaType("number");
            default:
                return new SchemaType("string");
        }
    }
}
