package crawler.emit.impl;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.emit.Emitter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.LBHttpSolrClient;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends Content as Solr documents, using a separate client per calling thread.
 */
public class SolrEmitter implements Emitter {

    private static final Logger LOG = LoggerFactory.getLogger(SolrEmitter.class);

    @Property(type = Property.Type.STRING, desc = "Solr URL")
    public static final String SOLR_URL_PROP = "solrURL";
    @Property(type = Property.Type.INTEGER, defaultValue = "300000"/* 5 minutes */,
              desc = "Commit within (ms)")
    public static final String SOLR_COMMIT_WITHIN_PROP = "commitWithin";
    @Property(type = Property.Type.BOOLEAN, defaultValue = "false",
              desc = "Call commit after each chunk?")
    public static final String SOLR_COMMIT_PROP = "commit";
    @Property(type = Property.Type.BOOLEAN, defaultValue = "true",
              desc = "Call commit when shutdown() is called?")
    public static final String SOLR_COMMIT_ON_SHUTDOWN_PROP = "commitOnShutdown";
    /**
     * The first %s matches the exact id; the second matches ids starting with "<id>#".
     */
    public static final String DELETE_BY_QUERY = "_query_:{!field f='id' v='%s'} OR _query_:{!prefix f='id' v='%s#'}";
    protected String solrURL;
    protected int solrCommitWithin;
    protected boolean solrCallCommit;
    protected boolean solrCallCommitOnShutdown;
    protected Map<Long, SolrClient> solrServers;

    @Override
    public void init(CrawlConfig.View config) {
        // initialize the Solr connection info
        this.solrURL = config.getString(SOLR_URL_PROP);
        this.solrCommitWithin = config.getInteger(SOLR_COMMIT_WITHIN_PROP);
        this.solrCallCommit = config.getBoolean(SOLR_COMMIT_PROP);
        this.solrCallCommitOnShutdown = config.getBoolean(SOLR_COMMIT_ON_SHUTDOWN_PROP);
        this.solrServers = new ConcurrentHashMap<>();

    }

    @Override
    public void emit(List<Content> contentList)
            throws IOException, SolrServerException {
        // get the server to use
        SolrClient solrServer = getSolrServer();

        Collection<SolrInputDocument> solrDocs = new ArrayList<>();
        for (Content content : contentList) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Adding: {}", content.getFirstFieldValue("id"));
            }

            // create the Solr input document
            solrDocs.add(makeSolrInputDocument(content));
        }
        // add the Solr docs to the index
        if (-1 != this.solrCommitWithin) {
            solrServer.add(solrDocs, this.solrCommitWithin);
        } else {
            solrServer.add(solrDocs);
        }
        if (this.solrCallCommit) {
            solrServer.commit();
        }
    }

    @Override
    public void delete(List<String> deletes)
            throws IOException, SolrServerException {
        StringBuilder dbq = new StringBuilder();

        for (int i = 0; i < deletes.size(); i++) {
            // Escaping keeps characters in the ID from altering the query syntax. For ["a","b"]
            // the query is the pattern for "a", " OR ", then the pattern for "b".
            // escapeQueryChars leaves ' alone, which would end v='...' early.
            String escapedDelete = ClientUtils.escapeQueryChars(deletes.get(i)).replace("'", "\\'");
            dbq.append(String.format(DELETE_BY_QUERY, escapedDelete, escapedDelete));
            if (i < deletes.size() - 1) {
                dbq.append(" OR ");
            }
        }

        // Same -1 convention as emit.
        if (-1 != this.solrCommitWithin) {
            getSolrServer().deleteByQuery(dbq.toString(),
                                          this.solrCommitWithin);
        } else {
            getSolrServer().deleteByQuery(dbq.toString());
        }
        if (this.solrCallCommit) {
            getSolrServer().commit();
        }
    }

    @Override
    public void shutdown() {
        // Commits through the first client only; later clients are just shut down. A failed commit
        // is logged and shutdown continues.
        boolean callCommit = this.solrCallCommitOnShutdown;
        for (SolrClient solrServer : this.solrServers.values()) {
            if (callCommit) {
                try {
                    solrServer.commit();
                } catch (SolrServerException | IOException e) {
                    LOG.warn("Solr commit() on shutdown failed", e);
                }
                callCommit = false;
            }
            solrServer.shutdown();
        }
    }

    protected SolrClient getSolrServer() throws MalformedURLException {
        // Clients are keyed by thread id and created on first use, so each thread reuses its own
        // client; the map is concurrent, since emit threads add their clients at the same time.
        if (!this.solrServers.containsKey(Thread.currentThread().getId())) {
            this.solrServers.put(Thread.currentThread().getId(),
                                 new LBHttpSolrClient(this.solrURL));
        }
        return this.solrServers.get(Thread.currentThread().getId());
    }

    protected SolrInputDocument makeSolrInputDocument(Content content) {
        // create a new Solr input document
        SolrInputDocument sid = new SolrInputDocument();
        // add the fields from the Content instance to the document
        for (Content.Field<?> f : content.getFields()) {
            // add the field and all of its values
            sid.addField(f.getName(), f.getValues());
        }
        return sid;
    }

    @Override
    public void validateConfig(CrawlConfig.View testConfig)
            throws CrawlConfigException {
        try {
            // Building and closing a client does not check the URL; parsing it does.
            new LBHttpSolrClient(testConfig.getString(SOLR_URL_PROP)).shutdown();
            new URL(testConfig.getString(SOLR_URL_PROP));
        } catch (MalformedURLException e) {
            throw new CrawlConfigException(SOLR_URL_PROP,
                                           "Malformed Solr URL", e);
        }
    }
}
