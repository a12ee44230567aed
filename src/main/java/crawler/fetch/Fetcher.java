package crawler.fetch;

import crawler.common.Component;
import crawler.common.Content;

/**
 * Fetch content and metadata, for a given id.
 * 
 * Initialization parameters - whatever is needed to fetch content 
 */
public interface Fetcher extends Component<Fetcher> {
  /** 
   * Fetch the content of a URI item (or container) along with metadata.
   * Content here can be binary or it can contain valid text.
   * @param id unique identifier for the item of content
   * @param previousLastModified the epoch timestamp of the last update of the document at URI
   * @param previousSignature signature for the previously fetched content
   * @return the object containing the content and metadata for the item at URI
   * @throws Exception if the item cannot be fetched
   */
  public Content fetch(String id, long previousLastModified, String previousSignature) throws Exception;
}
