/*
 * Passes crawl output to a host Pipeline taken from the component config. init keeps the object
 * under "pipeline", emit adds one document per content, and delete forwards each ID. Both init and
 * validateConfig reject a config whose "pipeline" entry is not a Pipeline. emit and delete use the
 * field that init sets, so init must run before either of them.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.Pipeline;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.emit.Emitter;

import java.util.List;
import java.util.Map;

/**
 * Hands each content to the host pipeline of the job as a document of its fields (and its raw
 * content), and hands deleted IDs on to it.
 */
public class ConnectorsEmitter implements Emitter {

    /**
     * emit stores the raw bytes under this key, and HostExample removes it before printing a
     * document.
     */
    public static final String RAW_CONTENT_FIELD = "rawContent";

    @Property(type = Property.Type.OBJECT, desc = "The job's pipeline")
    public static final String PIPELINE_PROP = "pipeline";

    @Property(type = Property.Type.OBJECT, desc = "The job's pipeline context")
    public static final String CONTEXT_PROP = "context";

    private Pipeline pipeline;

    @Override
    public void init(CrawlConfig.View<Emitter> config) throws ComponentInitException {
        // instanceof is false for null, so a missing entry fails here just as one of the wrong
        // type does.
        if (!(config.get(PIPELINE_PROP) instanceof Pipeline)) {
            throw new ComponentInitException("No pipeline to emit to");
        }
        this.pipeline = (Pipeline) config.get(PIPELINE_PROP);
    }

    @Override
    public void emit(List<Content> contentList) {
        for (Content content : contentList) {
            Map<String, Object> document = content.toSimpleMap();
            // A content without raw bytes yields only its fields. toSimpleMap returns a new map,
            // so adding this key leaves the content's own fields alone.
            if (content.hasRawContent()) {
                document.put(RAW_CONTENT_FIELD, content.getRawContent());
            }
            pipeline.addDocument(document);
        }
    }

    @Override
    public void delete(List<String> ids) {
        for (String id : ids) {
            pipeline.delete(id);
        }
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void validateConfig(CrawlConfig.View<Emitter> testConfig) throws CrawlConfigException {
        if (!(testConfig.get(PIPELINE_PROP) instanceof Pipeline)) {
            throw new CrawlConfigException(PIPELINE_PROP, "No pipeline to emit to");
        }
    }
}
