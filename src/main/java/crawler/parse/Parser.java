package crawler.parse;

import crawler.common.Component;
import crawler.common.Content;

/**
 * A parsing component. Parses content and adds parsed fields to the original 
 * {@link Content} passed to the parsing method.
 */
public interface Parser extends Component<Parser> {
  /** 
   * Parses the unparsed content within document and sets the newly parsed fields back in the same
   * document
   */
  public void parse(Content content) throws Exception;
}
