package crawler.transform;

import crawler.common.Component;
import crawler.common.Content;

/**
 * Changes content between parsing and emitting.
 */
public interface Transformer extends Component<Transformer> {
    void transform(Content content) throws Exception;
}
