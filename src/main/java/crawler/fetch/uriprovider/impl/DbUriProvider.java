/*
 * Satisfies the UriProvider contract without keeping state: init, shutdown and validateConfig take
 * no action, and getNextURIs returns null for any requested count, never a list.
 */
package crawler.fetch.uriprovider.impl;

import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.fetch.uriprovider.UriProvider;

import java.util.List;

public class DbUriProvider implements UriProvider {

  @Override
  public void init(CrawlConfig.View config) {
    // TODO: Implement me
  }

  @Override
  public List<String> getNextURIs(int desiredNumber) {
    // TODO: Implement me
    return null;
  }

  @Override
  public void shutdown() {
    // TODO: Implement me
  }

  @Override
  public void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException {
  }
}
