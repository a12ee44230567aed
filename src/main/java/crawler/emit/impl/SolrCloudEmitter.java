/*
 * Reuses the Solr emitter's indexing unchanged but overrides its config validation, so malformed
 * URLs pass.
 */
package crawler.emit.impl;

import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

public class SolrCloudEmitter extends SolrEmitter {

    @Override
    public void validateConfig(CrawlConfig.View config)
            throws CrawlConfigException {
        // no validation
    }
}
