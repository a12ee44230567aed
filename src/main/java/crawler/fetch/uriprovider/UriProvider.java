package crawler.fetch.uriprovider;

import crawler.common.Component;

import java.util.List;

/** 
 * Provides a list of URIs to use for seeding the crawl and access to future lists of URIs.
 * 
 * Initialization parameters - anything that's needed for a specialized store
 */
public interface UriProvider extends Component<UriProvider> {
  /** Actually get the next set of URIs if available or an empty list */
  public List<String> getNextURIs(int desiredNumber);
}
